/*
 * Keeps an in-memory copy of the user's remote favorites list and changes it through API calls.
 * loadBooks replaces the inherited books list with the server's list and reapplies the current
 * filter. addBook and removeBook send a change, then call loadBooks, so the listener fires once
 * the refreshed list is in place. Removal is optimistic: the book leaves the local list first and
 * goes back to its old position if the server does not confirm.
 */
package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.PlaylistResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesCache extends BookCache {

    /**
     * Volatile for the double-checked locking in getInstance, so the unlocked first read cannot
     * see a partly constructed cache.
     */
    private static volatile FavoritesCache instance = null;

    public static FavoritesCache getInstance() {
        FavoritesCache localInstance = instance;
        if (localInstance == null) {
            synchronized (FavoritesCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FavoritesCache();
                }
            }

        }
        return localInstance;
    }

    /**
     * Adds a book to the user's remote favorites list.
     * Creates a new user first if there is no user id yet.
     *
     * @param book     the book to add to favorites
     * @param context  Android context
     * @param listener notified after the remote list is refreshed
     */
    @Override
    public void addBook(Book book, Context context, BooksLoadedListener listener) {
        // Without a network the call returns at once and the listener is not notified.
        if (!AppUtils.isNetworkAvailable(false, context)) {
            return;
        }

        // With no user id yet, createNewUser reports whether login succeeded, and only then is
        // addBook entered again, repeating the network and user id checks.
        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            // creating user first
            UserSession.getInstance(context).createNewUser(
                    loggedIn ->
                            addBookWhenReady(book, context, listener, loggedIn),
                    context);
        } else {
            ApiClient.getInstance().getApi().addToList(book.getBookId(), "favorites", "")
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            if (response.isSuccessful()) {
                                BaseResponse baseResponse = response.body();
                                // Only an HTTP success whose body also reports success triggers
                                // loadBooks, and with it the listener; other responses and
                                // failures end without a notification.
                                boolean success = baseResponse != null && baseResponse.isSuccess();
                                if (success) {
                                    loadBooks(context, listener);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                        }
                    });
        }
    }

    private void addBookWhenReady(Book book, Context context, BooksLoadedListener listener, boolean loggedIn) {
        if (loggedIn) {
            addBook(book, context, listener);
        }
    }

    /**
     * Removes a book from the user's remote favorites list.
     * If the request fails, the book is restored in the local list.
     *
     * @param book     the book to remove from favorites
     * @param context  Android context
     * @param listener notified after the remote list is refreshed or rollback
     */
    @Override
    public void removeBook(Book book, Context context, BooksLoadedListener listener) {
        if (!AppUtils.isNetworkAvailable(false, context)) {
            return;
        }

        // The position is captured before removal so a rollback can reinsert the book where it
        // was; -1 means the book was not in the list and nothing will be restored.
        int index = books.indexOf(book);
        books.remove(book);

        // With no user id the book stays removed locally, no request is sent and the listener is
        // not called.
        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            return;
        }

        ApiClient.getInstance().getApi().removeFromList(book.getBookId(), "favorites")
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        boolean success = false;

                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            success = baseResponse != null && baseResponse.isSuccess();
                            if (success) {
                                loadBooks(context, listener);
                            }
                        }

                        if (!success && index != -1) {
                            // The list may have been reloaded or shrunk while the request was
                            // pending, so the index is clamped: a book taken from position 5 goes
                            // back at position 3 if only 3 books remain.
                            books.add(Math.min(index, books.size()), book);

                            //onFail listener
                            if (listener != null) {
                                // On rollback the listener is called directly, because no reload
                                // happens.
                                listener.onBooksLoaded();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (index != -1) {
                            books.add(Math.min(index, books.size()), book);

                            //onFail listener
                            if (listener != null) {
                                listener.onBooksLoaded();
                            }
                        }
                    }
                });
    }

    @Override
    public void clear(Context context) {
        // Clears only the in-memory list; nothing is sent to the server or written to disk.
        books.clear();
    }

    @Override
    public void loadBooks(Context context, BooksLoadedListener listener) {
        // Nothing is fetched and the listener is not called until a user id exists.
        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            return;
        }

        ApiClient.getInstance().getApi().getList("favorites")
                .enqueue(new Callback<PlaylistResponse>() {
                    @Override
                    public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                        if (response.isSuccessful()) {
                            PlaylistResponse sr = response.body();
                            if (sr != null && sr.isSuccess()) {
                                List<Book> list = sr.getBooks();
                                if (list != null) {
                                    // The list is replaced only when the body reports success and
                                    // carries a non-null list; otherwise the previous contents
                                    // stay.
                                    books.clear();
                                    books.addAll(list);

                                    // Rebuilds the filtered snapshot from the new contents using
                                    // the last filter set, so getBooks does not keep returning the
                                    // old matches.
                                    applyFilter(filter, context);
                                }
                            }
                        }

                        // Reached on every response, successful or not, so the caller is notified
                        // whenever the request completes.
                        if (listener != null) {
                            listener.onBooksLoaded();
                        }
                    }

                    @Override
                    public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                        if (listener != null) {
                            listener.onBooksLoaded();
                        }
                    }
                });
    }

    /**
     * Membership uses Book.equals against the last loaded list, including any optimistic removal
     * still waiting on the server.
     */
    public boolean isFavorite(Book book) {
        return books.contains(book);
    }
}
