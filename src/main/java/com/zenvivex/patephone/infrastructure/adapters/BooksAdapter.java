/*
 * Shows a list of books in a RecyclerView, one item_book row per book. The row holder type is
 * picked by the source mode given at construction. setBooks replaces the whole list and notifies,
 * onBindViewHolder hands each Book to its holder, and every holder gets the same click listener.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.mybooks.MyBooksFragment;
import com.zenvivex.patephone.ui.holders.BookViewHolder;
import com.zenvivex.patephone.ui.holders.ProgressViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BooksAdapter extends RecyclerView.Adapter<BookViewHolder> {

    private MyBooksFragment.Source mode;
    private final List<Book> books = new ArrayList<>();
    private final LayoutInflater inflater;
    private final BookClickListener listener;

    public BooksAdapter(
            Context context,
            MyBooksFragment.Source mode,
            BookClickListener bookClickListener)
    {
        this.inflater = LayoutInflater.from(context);
        this.listener = bookClickListener;
        this.mode = mode;
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_book, parent, false);
        BookViewHolder vh;
        // VIEWED rows use the plain holder and every other source uses ProgressViewHolder, which
        // is a BookViewHolder subtype since it is stored in vh.
        if (mode == MyBooksFragment.Source.VIEWED) {
            vh = new BookViewHolder(v);
        }
        else {
            vh = new ProgressViewHolder(v);
        }
        vh.setClickListener(listener);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, final int position) {
        holder.bind(books.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The book id serves as the RecyclerView item id, so two books with the same id report the
        // same item id.
        return books.get(position).getBookId();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void setBooks(List<Book> list) {
        // The list is emptied and notified before the new items go in, so passing null leaves the
        // adapter empty rather than keeping the old books.
        books.clear();
        notifyDataSetChanged();
        if (list != null) {
            books.addAll(list);
            notifyDataSetChanged();
        }
    }
}
