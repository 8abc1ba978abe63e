/*
 * Pages books under a header supplied by the caller. setBooks replaces the whole list along with
 * the hasMore flag. getItemViewType maps positions to header, book or progress rows, and binding
 * the progress row calls BookListCallback.onLoadMore to fetch more.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.holders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Book list with a fixed header at position 0, books from position 1 and, while more pages are
 * due, one progress row after the last book.
 */
public class HeaderBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final LayoutInflater inflater;
  private final List<Book> books;
  private final View headerView;
  private boolean hasMore = false;
  /**
   * Receives both book clicks and load-more requests.
   */
  private BookListCallback callback;

  public HeaderBookListAdapter(AppCompatActivity activity, View headerView, BookListCallback callback) {
    inflater = LayoutInflater.from(activity);
    books = new ArrayList<>();
    this.headerView = headerView;
    this.callback = callback;
  }

  public int getBookCount() {
    return books.size();
  }

  @Override
  public int getItemCount() {
    if (hasMore) {
      // Books are shifted by one for the header, and the progress row follows the last book.
      return books.size() + 2;  // header + books + progress
    }
    return books.size() + 1;  // header + books
  }

  public void setBooks(List<Book> bookList, boolean hasMore) {
    books.clear();
    if (bookList != null) {
      books.addAll(bookList);
    }
    this.hasMore = hasMore;
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    // View types are 0 header, 1 book and 2 progress. The click listener is attached once per
    // created holder, so binding only changes the book shown.
    if (type == 1) {
      View view = inflater.inflate(R.layout.item_book, parent, false);
      final BookViewHolder vh = new BookViewHolder(view);
      vh.setClickListener(new BookClickListener() {
        @Override public void onBookClick(Book book) {
          callback.onBookClick(book);
        }
        @Override
        public void onBookLongClick(Book book) {}
      });
      return vh;
    } else  if (type == 0) {
      // The same headerView instance is wrapped each time a header holder is created.
      return new RecyclerView.ViewHolder(headerView) {};
    }
    View view = inflater.inflate(R.layout.item_progress, parent, false);
    return new RecyclerView.ViewHolder(view) {};
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder.getItemViewType() == 1) {
      ((BookViewHolder) holder).bind(books.get(position - 1));
    } else if (holder.getItemViewType() == 2) {
      // Book rows are shifted by one for the header, so position 1 shows the first book.
      callback.onLoadMore();
    }
  }

  @Override public int getItemViewType(int position) {
    if (position == 0) {
      return 0;
    } else if (position == books.size() + 1) {
      return 2;
    }
    return 1;
  }

  public interface BookListCallback {
    void onLoadMore();

    void onBookClick(Book book);
  }
}
