package com.zenvivex.patephone.infrastructure.cache;

/**
 * Listener notified when loading or changing a book list has finished,
 * whether or not it succeeded.
 */
public interface BooksLoadedListener {
    /**
     * Called when the operation has finished.
     */
    void onBooksLoaded();
}
