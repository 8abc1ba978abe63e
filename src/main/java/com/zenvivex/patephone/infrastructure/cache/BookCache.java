package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.infrastructure.model.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the in-memory book lists; subclasses supply loading and changes, and this class handles
 * text filtering and lookup.
 */
public class BookCache {

    final List<Book> books = new ArrayList<>();
    String filter = null;
    /**
     * Null means no filter is active; otherwise it holds the matching books from readBooks at the
     * time the filter was applied.
     */
    private List<Book> filtered = null;

    BookCache() {
    }

    /**
     * Loads books into the in-memory cache.
     * Behavior varies by subclass:
     * - LocalBookCache: reads local JSON file synchronously
     * - FavoritesCache / ListenedBookCache: fetches from API, calls listener on completion
     *
     * @param context  Android context
     * @param listener notified after async load completes (may be null for local-only impl)
     */
    public void loadBooks(Context context, BooksLoadedListener listener) {
        // Subclasses must override each operation; calling the base version throws.
        throw new RuntimeException("Stub");
    }

    /**
     * Adds a book to this category (local or remote depending on subclass).
     *
     * @param book     the book to add
     * @param context  Android context
     * @param listener notified after remote operations complete (may be null for local-only impl)
     */
    public void addBook(Book book, Context context, BooksLoadedListener listener) {
        throw new RuntimeException("Stub");
    }

    /**
     * Removes a book from this category (local or remote depending on subclass).
     * Implementations may restore the book in the in-memory list if the remote call fails.
     *
     * @param book     the book to remove
     * @param context  Android context
     * @param listener notified after remote operations complete (may be null for local-only impl)
     */
    public void removeBook(Book book, Context context, BooksLoadedListener listener) {
        throw new RuntimeException("Stub");
    }

    /**
     * Clears in-memory books (and optionally persisted data) for this category.
     *
     * @param context Android context
     */
    public void clear(Context context) {
        throw new RuntimeException("Stub");
    }

    /**
     * Returns the books for this category, applying the current text filter.
     * Returns all books if no filter is active.
     *
     * @param context Android context (used by subclasses when filtering requires context)
     * @return filtered or full list of books
     */
    public List<Book> getBooks(Context context) {
        // A non-null filtered list is a snapshot, so it becomes stale after books change until
        // applyFilter runs again.
        return filtered != null ? filtered : readBooks(context);
    }

    /**
     * Returns all books in this category without applying the text filter.
     * Subclasses may override to apply additional filtering.
     *
     * @param context Android context
     * @return list of books
     */
    public List<Book> readBooks(Context context) {
        return books;
    }

    /**
     * Finds a book by its numeric ID across the current (filtered) list.
     *
     * @param id      book ID to search for
     * @param context Android context
     * @return matching book, or {@code null} if not found
     */
    public Book findById(int id, Context context) {
        for (Book book : getBooks(context)) {
            if (book.getBookId() == id) {
                return book;
            }
        }
        return null;
    }

    /**
     * Finds a book whose title contains the given query (case-insensitive).
     *
     * @param title title or partial title to search for
     * @return first matching book, or {@code null} if not found
     */
    public Book findByTitle(String title) {
        // Searches the raw books list, ignoring both the filter and subclass filtering in
        // readBooks.
        title = title.toLowerCase();

        for (Book book : books) {
            if (book.getTitle().toLowerCase().contains(title)) {
                return book;
            }
        }

        return null;
    }

    /**
     * Finds a book whose author list contains a name matching the query (case-insensitive).
     *
     * @param name author name or partial name to search for
     * @return first matching book, or {@code null} if not found
     */
    public Book findByAuthor(String name) {
        name = name.toLowerCase();

        for (Book book : books) {
            for (Author author : book.getAuthors()) {
                if (author.getFullName().toLowerCase().contains(name)) {
                    return book;
                }

            }
        }

        return null;
    }

    /**
     * Sets a text filter applied by {@link #getBooks}.
     * Matches against the lower-cased book title and author names (contains).
     * Pass {@code null} or an empty string to clear the filter and show all books.
     *
     * @param filter  free-text query or {@code null} to show all books
     * @param context Android context
     */
    public void applyFilter(String filter, Context context) {
        this.filter = filter;

        // Clears the previous filtered list in place, which also empties any reference a caller
        // still holds.
        if (this.filtered != null) {
            this.filtered.clear();
        }

        this.filtered = null;

        if (!TextUtils.isEmpty(this.filter)) {
            this.filtered = new ArrayList<>();

            for (Book book : readBooks(context)) {
                if (book.getTitle().toLowerCase().contains(this.filter.toLowerCase())) {
                    this.filtered.add(book);
                } else {
                    for (Author author : book.getAuthors()) {
                        if (author.getFullName().toLowerCase().contains(this.filter.toLowerCase())) {
                            this.filtered.add(book);
                            break;
                        }
                    }
                }
            }
        }
    }
}
