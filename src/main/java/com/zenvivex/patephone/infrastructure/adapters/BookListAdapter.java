/*
 * Lists books in a RecyclerView and opens a book's deep link when its row is tapped. setBooks
 * replaces the backing list and reports the new size through the ItemCountListener inherited from
 * BaseRecyclerAdapter. Every row is a BookViewHolder whose click listener is set when the row is
 * created.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.holders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseRecyclerAdapter {

    private final AppCompatActivity activity;
    private final LayoutInflater inflater;
    private final List<Book> books;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createBookViewHolder returns only BookViewHolder rows.
        bindBookViewHolder((BookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBookViewHolder(parent, viewType);
    }

    public BookListAdapter(AppCompatActivity activity) {
        inflater = LayoutInflater.from(activity);
        books = new ArrayList<>();
        this.activity = activity;
    }

    public BookViewHolder createBookViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.item_book, parent, false);
        BookViewHolder holder = new BookViewHolder(root);
        holder.setClickListener(new BookClickListener() {
            @Override
            public void onBookClick(Book book) {
                // For book 17 the link is "book/17", opened with the book's title.
                String id = "book/" + book.getBookId();
                DeepLinks.openDeepLink(id, activity, book.getTitle());
            }

            // Long presses reach here but do nothing.
            @Override
            public void onBookLongClick(Book book) {

            }
        });
        return holder;
    }

    public void bindBookViewHolder(BookViewHolder holder, int position) {
        holder.bind(books.get(position));
    }

    @Override
    public long getItemId(int position) {
        return books.get(position).getBookId();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * A null list empties the adapter and reports 0. Otherwise the books are copied into the
     * adapter's own list, so later changes to the caller's list do not show until setBooks is
     * called again.
     */
    public void setBooks(List<Book> books) {
        this.books.clear();
        notifyDataSetChanged();

        if (books != null) {
            this.books.addAll(books);
            notifyDataSetChanged();
        }

        if (listener != null) {
            listener.onItemCountChanged(this.books.size());
        }
    }
}
