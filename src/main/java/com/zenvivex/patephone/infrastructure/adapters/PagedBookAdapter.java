/*
 * Loads an author's books page by page through the LoaderManager and shows them in a RecyclerView
 * with a trailing progress row. onCreateLoader builds an AuthorBooksLoader for the page after
 * currentPage. onLoadFinished appends that page's books and updates paging, or passes an error to
 * LoadMoreCallback. While endReached is false the progress row is the last position, and binding
 * it calls onLoadMore, which leaves requesting the next page to the callback.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loader.AuthorBooksLoader;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;
import com.zenvivex.patephone.infrastructure.model.Paging;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.holders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements paged loading of books through a loader.
 */
public class PagedBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoaderManager.LoaderCallbacks<BooksResponse> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_PROGRESS = 1;

    public interface LoadMoreCallback {
        void onLoadMore();
        void onError(String message);
    }

    private final AppCompatActivity activity;
    private final LayoutInflater inflater;
    private final LoadMoreCallback callback;

    /**
     * -1 means no page is loaded yet, so the first loader asks for page 0.
     */
    private int currentPage = -1;
    /**
     * Once true, appendBooks ignores further pages and the progress row disappears.
     */
    private boolean endReached = false;

    private final List<Book> books;
    /**
     * Passed unchanged to every AuthorBooksLoader.
     */
    private final int sourceId;

    public PagedBookAdapter(AppCompatActivity activity, LoadMoreCallback callback, int sourceId) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        books = new ArrayList<>();
        this.callback = callback;
        this.sourceId = sourceId;
    }

    private Book getBook(int position) {
        // Books start at position 0; the progress position returns null.
        return getItemViewType(position) == VIEW_TYPE_ITEM ? books.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == VIEW_TYPE_PROGRESS ? -1 : books.get(position).getBookId();
    }

    @Override
    public int getItemCount() {
        // With 10 books and more to come this gives 11, the last row being the progress row.
        return !endReached ? books.size() + 1 : books.size();
    }

    private void appendBooks(List<Book> books) {
        if (endReached) {
            // can't append after the end reached!
            return;
        }

        if (books != null && books.size() > 0) {
            this.books.addAll(books);
            notifyDataSetChanged();
        }
    }

    @Override
    public Loader<BooksResponse> onCreateLoader(int id, Bundle args) {
        // Reads currentPage when the loader is created, so updatePagination must have run for the
        // previous page before the next loader is made.
        return new AuthorBooksLoader(activity, currentPage + 1, sourceId);
    }

    @Override
    public void onLoadFinished(Loader<BooksResponse> loader, BooksResponse response) {
        if (response != null) {
            if (response.isSuccess()) {
                // some items were loaded
                if (response.getPaging().getPage() != currentPage) {
                    appendBooks(response.getBooks());
                    updatePagination(response.getPaging());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                // some error occurred, forward message to the callback
                callback.onError(response.getMessage());
            }
        } else {
            // A null response reaches the callback as an error with a null message.
            callback.onError(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<BooksResponse> loader) {
    }

    /**
     * Example with 25 books in total and 10 per page: after pages 0 and 1 the list holds 20, fewer
     * than 25, so currentPage becomes 1. After page 2 it holds 25, so endReached becomes true and
     * currentPage stays at 1.
     */
    private void updatePagination(Paging paging) {
        int total = paging.getCountAll();
        if (books.size() < total) {
            endReached = false;
            currentPage = paging.getPage();
        } else {
            endReached = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PROGRESS) {
            View progress = inflater.inflate(R.layout.item_progress, parent, false);
            return new RecyclerView.ViewHolder(progress) {};
        } else {
            View root = inflater.inflate(R.layout.item_book, parent, false);
            BookViewHolder holder = new BookViewHolder(root);
            holder.setClickListener(new BookClickListener() {
                @Override
                public void onBookClick(Book book) {
                    String id = "book/" + book.getBookId();
                    DeepLinks.openDeepLink(id, activity, book.getTitle());
                }

                @Override
                public void onBookLongClick(Book book) {

                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();
        if (itemViewType == VIEW_TYPE_ITEM) {
            BookViewHolder itemHolder = (BookViewHolder) holder;
            itemHolder.bind(getBook(position));
        } else if (itemViewType == VIEW_TYPE_PROGRESS) {
            // Fires on every bind of the progress row, including rebinds after
            // notifyDataSetChanged.
            callback.onLoadMore();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItemCount includes position books.size() only while endReached is false, so this
        // branch applies only to that trailing row.
        return position == books.size() ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
    }
}
