package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.PlaylistResponse;
import com.zenvivex.patephone.infrastructure.model.Progress;
import com.zenvivex.patephone.infrastructure.model.ProgressesResponse;
import com.zenvivex.patephone.infrastructure.model.SalesResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton cache combining purchased books and the remote "listened" list, showing only books not
 * downloaded to the device.
 */
public class ListenedBookCache extends BookCache {

    private static volatile ListenedBookCache instance = null;

    public static ListenedBookCache getInstance() {
        ListenedBookCache localInstance = instance;
        if (localInstance == null) {
            synchronized (ListenedBookCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ListenedBookCache();
                }
            }

        }
        return localInstance;
    }

    /**
     * Returns only books that are NOT available locally (downloaded),
     * i.e. books that can only be played via the cloud.
     *
     * @param context Android context
     * @return list of cloud-only books
     */
    @Override
    public List<Book> readBooks(Context context) {
        // The list is copied here, so unlike the local cache this filtering never changes the
        // cache itself.
        List<Book> filteredBooks = new ArrayList<>(super.readBooks(context));
        List<Book> toRemove = new ArrayList<>();
        for (Book book : filteredBooks) {
            // remove books which exist locally
            if (book.isDownloaded(context)) {
                toRemove.add(book);
            }
        }
        filteredBooks.removeAll(toRemove);
        return filteredBooks;
    }

    /**
     * Adds a book to the user's remote "listened" list.
     * Creates a new user first if there is no user id yet.
     *
     * @param book     the book to add to the listened list
     * @param context  Android context
     * @param listener notified after the remote list is refreshed
     */
    @Override
    public void addBook(Book book, Context context, BooksLoadedListener listener) {
        if (!AppUtils.isNetworkAvailable(false, context)) {
            return;
        }

        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            // creating user first
            UserSession.getInstance(context).createNewUser(
                    loggedIn ->
                            addBookWhenReady(book, context, listener, loggedIn),
                    context);
        } else {
            ApiClient.getInstance().getApi().addToList(book.getBookId(), "listened", "")
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            if (response.isSuccessful()) {
                                BaseResponse baseResponse = response.body();
                                boolean success = baseResponse != null && baseResponse.isSuccess();
                                if (success) {
                                    // After a successful add only the listened list is fetched and
                                    // appended; purchases are not fetched again, and duplicates
                                    // are removed there.
                                    fetchListenedBooks(listener, context);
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
     * Removes a book from the user's remote listened list.
     * If the request fails, the book is restored in the local list.
     * On success, local content (files) is deleted from the device.
     *
     * @param book     the book to remove from the listened list
     * @param context  Android context
     * @param listener notified after the remote list is refreshed or rollback
     */
    @Override
    public void removeBook(Book book, Context context, BooksLoadedListener listener) {
        if (!AppUtils.isNetworkAvailable(false, context)) {
            return;
        }

        int index = books.indexOf(book);
        books.remove(book);

        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            return;
        }

        ApiClient.getInstance().getApi().removeFromList(book.getBookId(), "listened")
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        boolean success = false;

                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            success = baseResponse != null && baseResponse.isSuccess();
                            if (success) {
                                fetchListenedBooks(listener, context);
                            }
                        }

                        // Content is deleted only after the server confirms the removal.
                        if (success) {
                            book.deleteContent(context);
                        } else if (index != -1) {
                            books.add(Math.min(index, books.size()), book);

                            if (listener != null) {
                                listener.onBooksLoaded();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (index != -1) {
                            books.add(Math.min(index, books.size()), book);

                            if (listener != null) {
                                listener.onBooksLoaded();
                            }
                        }
                    }
                });
    }

    @Override
    public void clear(Context context) {
        // Only memory is cleared; the server list is left unchanged.
        books.clear();
    }

    @Override
    public void loadBooks(Context context, BooksLoadedListener listener) {
        // Without a user id nothing is fetched and the listener is never called.
        if (!TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            fetchRemoteBooks(listener, context);
        }
    }

    /**
     * Three calls run in a chain: purchases, which replace the list, then the listened list, which
     * is appended, then progress. The listener is called once at the end of the chain or when the
     * listened request fails.
     */
    private void fetchRemoteBooks(BooksLoadedListener listener, Context context) {
        //first request - already sold books
        ApiClient.getInstance().getApi().getSales()
                .enqueue(new Callback<SalesResponse>() {
                    @Override
                    public void onResponse(Call<SalesResponse> call, Response<SalesResponse> response) {
                        if (response.isSuccessful()) {
                            SalesResponse sr = response.body();
                            if (sr != null && sr.isSuccess()) {
                                List<Book> list = sr.getSales();
                                if (list != null) {
                                    // The list is replaced only on a valid purchases response;
                                    // otherwise the old contents stay and the listened books are
                                    // appended to them.
                                    books.clear();
                                    books.addAll(list);
                                }
                            }
                        }

                        //second request immediately - book listened
                        fetchListenedBooks(listener, context);
                    }

                    @Override
                    public void onFailure(Call<SalesResponse> call, Throwable t) {
                        //if failed - second request immediately - book listened
                        fetchListenedBooks(listener, context);
                    }
                });
    }

    private void fetchListenedBooks(BooksLoadedListener listener, Context context) {
        ApiClient.getInstance().getApi().getList("listened")
                .enqueue(new Callback<PlaylistResponse>() {
                    @Override
                    public void onResponse(Call<PlaylistResponse> call, Response<PlaylistResponse> response) {
                        if (response.isSuccessful()) {
                            PlaylistResponse sr = response.body();
                            if (sr != null && sr.isSuccess()) {
                                List<Book> list = sr.getBooks();
                                if (list != null) {
                                    // Appended rather than replaced, so books present in both
                                    // lists are duplicated until removeDuplicates runs.
                                    books.addAll(list);
                                }
                            }
                        }

                        //remove possible duplicates and sort from the latest
                        AppUtils.removeDuplicates(books);
                        AppUtils.sortByDateDesc(books);

                        // The filter is applied before progress arrives, so the list can be used
                        // even if the progress call fails.
                        applyFilter(filter, context);

                        //third request immediately - book progress
                        fetchBookProgress(listener);
                    }

                    @Override
                    public void onFailure(Call<PlaylistResponse> call, Throwable t) {
                        // When the listened request fails, progress is not fetched.
                        if (listener != null) {
                            listener.onBooksLoaded();
                        }
                    }
                });
    }

    private void fetchBookProgress(BooksLoadedListener listener) {
        ApiClient.getInstance().getApi().getProgresses()
                .enqueue(new Callback<ProgressesResponse>() {
                    @Override
                    public void onResponse(Call<ProgressesResponse> call, Response<ProgressesResponse> response) {
                        if (response.isSuccessful()) {
                            ProgressesResponse sr = response.body();
                            if (sr != null && sr.isSuccess()) {
                                ProgressStore ps = ProgressStore.getInstance();

                                // The server timestamp is set to the time of this sync, not to any
                                // time sent by the server.
                                long now = new Date().getTime();

                                List<Progress> progresses = sr.getProgresses();
                                // Assumes getProgresses is not null when the response reports
                                // success.
                                for (Progress p : progresses) {
                                    int bookId = p.getProductId();

                                    long localProgressTs = ps.getLocalTimestamp(bookId);
                                    long cloudProgressTs = ps.getServerTimestamp(bookId);

                                    // Cloud progress is skipped when a local progress exists and
                                    // its timestamp is equal to or newer than the server's, or
                                    // when there is no server timestamp.
                                    int comparison = Long.compare(localProgressTs, cloudProgressTs);

                                    // If local progress is newer then we're not
                                    // requesting the cloud progress

                                    if (!(localProgressTs > 0 && (cloudProgressTs == 0 || comparison > 0 || comparison == 0))) {
                                        // Updating server timestamp

                                        ps.setServerTimestamp(bookId, now);

                                        // Set local progress if there's none

                                        if (localProgressTs == 0) {
                                            // Cloud progress is written only when there is no
                                            // local progress at all; otherwise only the timestamp
                                            // is updated.
                                            ps.setPlayProgress(bookId, (int) p.getProgress());
                                        }
                                    }
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onBooksLoaded();
                        }
                    }

                    @Override
                    public void onFailure(Call<ProgressesResponse> call, Throwable t) {
                        if (listener != null) {
                            listener.onBooksLoaded();
                        }
                    }
                });
    }

    /**
     * Adds the books stored in cloud.json to this cache and, if a user id
     * exists, uploads them to the remote "listened" list and deletes the file.
     *
     * @param context Android context
     */
    public void uploadPending(Context context) {
        // add anonymously viewed/listened books to server
        List<Book> cloud = BookStorage.getInstance().loadCloud(context);
        // Books are added to memory even when no user exists, and cloud.json is kept so they can
        // be uploaded later.
        books.addAll(cloud);
        if (TextUtils.isEmpty(UserSession.getInstance(context).getUserId())) {
            return;
        }

        if (cloud.size() > 0) {
            // Reversed before sending, so requests go out in the opposite order from the file.
            // cloud.json is deleted once every book is added, and kept after a failure.
            Collections.reverse(cloud);
            final List<Book> unsent = new ArrayList<>(cloud);
            for (Book book : cloud) {
                ApiClient.getInstance().getApi().addToList(book.getBookId(), "listened", "")
                        .enqueue(new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                                        && unsent.remove(book) && unsent.isEmpty()) {
                                    BookStorage.getInstance().deleteFile("cloud.json", context);
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                            }
                        });
            }
            return;
        }

        // not needed anymore
        BookStorage.getInstance().deleteFile("cloud.json", context);
    }
}
