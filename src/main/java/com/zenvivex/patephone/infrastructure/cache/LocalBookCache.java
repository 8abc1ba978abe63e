package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Singleton cache of books stored on the device; writes to local.json run one at a time on a
 * single background thread.
 */
public class LocalBookCache extends BookCache {

    private static volatile LocalBookCache instance = null;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static LocalBookCache getInstance() {
        LocalBookCache localInstance = instance;
        if (localInstance == null) {
            synchronized (LocalBookCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Double-checked locking: the volatile field together with the second read
                    // under the lock ensures only one instance is ever created.
                    instance = localInstance = new LocalBookCache();
                }
            }

        }
        return localInstance;
    }

    private LocalBookCache() {
    }

    /**
     * Persists a book into the local cache.
     *
     * @param book     the book to add
     * @param context  Android context
     * @param listener ignored - local operations are synchronous
     */
    @Override
    public void addBook(Book book, Context context, BooksLoadedListener listener) {
        // Removing first keeps a book that is already present from appearing twice; it is then
        // added back and re-sorted by date.
        books.remove(book);

        books.add(book);

        AppUtils.sortByDateDesc(books);

        // The list is saved after every change, so local.json always follows the in-memory state.
        persist(context);
    }

    /**
     * Removes a book from the local cache and cancels any in-flight download.
     *
     * @param book     the book to remove
     * @param context  Android context
     * @param listener ignored - local operations are synchronous
     */
    @Override
    public void removeBook(Book book, Context context, BooksLoadedListener listener) {
        int bookId = book.getBookId();
        books.remove(book);

        // Tells the download manager to stop any transfer for this book before its files are
        // deleted.
        Intent cancel = new Intent("dlmgr.cancel");
        cancel.putExtra("dlmgr.bookid", bookId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(cancel);

        // Files are removed from disk even though the removal is only persisted asynchronously
        // afterwards.
        book.deleteContent(context);

        persist(context);
    }

    /**
     * Clears all books from the local cache and cancels all downloads.
     *
     * @param context Android context
     */
    @Override
    public void clear(Context context) {
        // Cancels each download and deletes each book's content before the list is emptied; the
        // list can only be iterated before it is cleared.
        for (Book book : books) {
            int bookId = book.getBookId();

            Intent cancel = new Intent("dlmgr.cancel");
            cancel.putExtra("dlmgr.bookid", bookId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(cancel);

            book.deleteContent(context);
        }

        books.clear();

        persist(context);
    }

    @Override
    public void loadBooks(Context context, BooksLoadedListener listener) {
        // loadLocal returns an empty list rather than null when the file is missing or unreadable,
        // so a failed read clears the cache.
        List<Book> list = BookStorage.getInstance().loadLocal(context);
        if (list != null) {
            books.clear();
            books.addAll(list);

            AppUtils.sortByDateDesc(books);

            // Reapplies the current filter so the filtered view matches the reloaded list.
            applyFilter(filter, context);

        }

        // The listener is called synchronously, even when nothing was loaded.
        if (listener != null) {
            listener.onBooksLoaded();
        }
    }

    /**
     * Returns only fully downloaded books from the local cache.
     *
     * @param context Android context
     * @return list of downloaded books
     */
    @Override
    public List<Book> readBooks(Context context) {
        // Without a filter this is the backing list itself, not a copy, so removeAll below also
        // drops books that are not fully downloaded from the cache.
        List<Book> filteredBooks = super.readBooks(context);
        List<Book> toRemove = new ArrayList<>();
        for (Book book : filteredBooks) {
            // Only download state 2 counts as downloaded here.
            if (book.getDownloadState(context) != 2) {
                toRemove.add(book);
            }
        }
        filteredBooks.removeAll(toRemove);
        return filteredBooks;
    }

    private void persist(Context context) {
        // The writer receives the live list, not a snapshot, so it serialises whatever the list
        // holds when it runs.
        BookListWriter jw = new BookListWriter(books, "local.json", context);
        try {
            // A rejected task means the save is silently skipped.
            executor.execute(jw);
        } catch (RejectedExecutionException e) {
            // ignoring
        }
    }

}
