/*
 * Keeps the server-side "history" list of books in the inherited books list, with the remote API
 * as the source of truth. addBook and removeBook each send one change and, on success, call
 * loadBooks. loadBooks replaces the whole list with the server's copy, applies the current filter
 * and notifies the listener. removeBook edits the local list first and puts the book back if the
 * request fails. syncLocalHistory merges books stored on the device into the list and uploads them
 * once a user id exists; addBook creates a user when none exists.
 */
package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.PlaylistResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryManager extends BookCache {
    /**
     * volatile so the double-checked getInstance never hands another thread a half-built instance.
     */
    private static volatile HistoryManager instance;

    public static HistoryManager getInstance() {
        if (instance == null) {
            synchronized (HistoryManager.class) {
                if (instance == null) {
                    instance = new HistoryManager();
                }
            }
        }

        return instance;
    }

    @Override
    public void addBook(Book book, Context context, BooksLoadedListener callback) {
        // With no network the call returns without touching the list or the callback.
        if (!AppUtils.isNetworkAvailable(false, context)) return;

        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            // With no user id a new account is created first, and the book is sent only through
            // retryAddEntry once creation reports its result.
            UserSession.getInstance(context).createNewUser(accountCreated -> {
                HistoryManager.this.retryAddEntry(book, context, callback, accountCreated);
            }, context);
        } else {
            ApiClient.getInstance().getApi().addToList(book.getBookId(),
                "history", "").enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()) {
                        BaseResponse body = response.body();
                        if (body != null && body.isSuccess()) {
                            // The server list is reloaded instead of inserting the book locally,
                            // so order and duplicates follow the server; after a failed request
                            // the callback is never called.
                            loadBooks(context, callback);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                }
            });
        }
    }

    private void retryAddEntry(final Book book, final Context context,
                               final BooksLoadedListener callback,
                               final boolean accountCreated) {
        // Calling addBook again repeats the network and user id checks; if account creation
        // failed, the book is not sent.
        if (accountCreated) {
            addBook(book, context, callback);
        }
    }

    @Override
    public void removeBook(final Book book, final Context context, final BooksLoadedListener callback) {
        if (!AppUtils.isNetworkAvailable(false, context)) return;

        // The position is taken before removal so a failed request can put the book back where it
        // was; -1 means the book was not in the list, and then nothing is restored.
        final int index = books.indexOf(book);
        books.remove(book);

        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            // Without a user id the local removal stands and the callback is not called.
            return;
        }

        ApiClient.getInstance().getApi().removeFromList(book.getBookId(), "history")
            .enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    boolean success = false;

                    if (response.isSuccessful()) {
                        BaseResponse baseResponse = response.body();

                        if (baseResponse != null && baseResponse.isSuccess()) {
                            success = true;
                            loadBooks(context, callback);
                        }
                    }

                    if (!success && index != -1) {
                        // Math.min clamps the index because the list may have shrunk meanwhile:
                        // for index 5 and a list now of size 3, the book goes back at position 3,
                        // the end.
                        books.add(Math.min(index, books.size()), book);

                        if (callback != null) {
                            callback.onBooksLoaded();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    if (index != -1) {
                        books.add(Math.min(index, books.size()), book);

                        if (callback != null) {
                            callback.onBooksLoaded();
                        }
                    }
                }
            });
    }

    @Override
    public void clear(Context context) {
        // Only the in-memory list is emptied; nothing is sent to the server.
        books.clear();
    }

    @Override
    public void loadBooks(Context context, final BooksLoadedListener callback) {
        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            return;
        }

        ApiClient.getInstance().getApi().getList("history").enqueue(new Callback<PlaylistResponse>() {
            @Override
            public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                if (response.isSuccessful()) {
                    PlaylistResponse body = response.body();

                    if (body != null && body.isSuccess()) {
                        List<Book> remoteBooks = body.getBooks();

                        // A null book list keeps the current contents, while an empty list clears
                        // them.
                        if (remoteBooks != null) {
                            books.clear();
                            books.addAll(remoteBooks);
                            applyFilter(filter, context);
                        }
                    }
                }

                // The listener fires whether or not the list changed, so callers hear back after
                // any response and after onFailure.
                if (callback != null) {
                    callback.onBooksLoaded();
                }
            }

            @Override
            public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onBooksLoaded();
                }
            }
        });
    }

    public void syncLocalHistory(final Context context) {
        final List<Book> localBooks = BookStorage.getInstance().loadViewed(context);

        // Local entries are added before the user id check, so they show even without an account;
        // they are appended without checking for entries already in the list.
        books.addAll(localBooks);

        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            return;
        }

        if (localBooks.size() > 0) {
            // Reversed before sending, so the last entry in the stored file is added first;
            // viewed.json is deleted once every entry was added, and kept after a failure.
            Collections.reverse(localBooks);
            // unsent tracks which books still await a successful reply; remove returns true only
            // while the book is still in it, and the reply that empties it deletes the file.
            final List<Book> unsent = new ArrayList<>(localBooks);

            for (final Book book : localBooks) {
                ApiClient.getInstance().getApi().addToList(book.getBookId(), "history", "")
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                                    && unsent.remove(book) && unsent.isEmpty()) {
                                BookStorage.getInstance().deleteFile("viewed.json", context);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                        }
                    });
            }
            return;
        }

        // With nothing to upload the file is deleted at once; with no user id this line is
        // skipped and the file is kept.
        BookStorage.getInstance().deleteFile("viewed.json", context);
    }
}
