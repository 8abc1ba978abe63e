package com.zenvivex.patephone.infrastructure.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;
import com.zenvivex.patephone.infrastructure.model.Paging;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Books similar to one book, loaded page by page (pages are 0-based, 20 books each). Every page
 * received publishes the whole list so far; isEndReached is updated before that.
 */
public class CollectionViewModel extends ViewModel {
    private final int bookId;
    private final MutableLiveData<List<Book>> items = new MutableLiveData<>();
    private final List<Book> books = new ArrayList<>();

    /**
     * Last page received; -1 until the first one arrives.
     */
    private int page = -1;
    private boolean endReached = false;
    private Call<BooksResponse> call;

    CollectionViewModel(int bookId) {
        this.bookId = bookId;
    }

    public LiveData<List<Book>> getItems() {
        return items;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Drops the books loaded so far and any request running, so the next page asked for is the
     * first one.
     */
    public void refresh() {
        cancelCall();
        books.clear();
        page = -1;
        endReached = false;
        items.setValue(new ArrayList<>(books));
    }

    /**
     * Asks for the page after the last one received. Does nothing while a request runs or after
     * the last page.
     */
    public void loadNextPage() {
        if (call != null || endReached) {
            return;
        }
        final int nextPage = page + 1;
        final Call<BooksResponse> pageCall =
                ApiClient.getInstance().getApi().getBookRecommendations(bookId, nextPage);
        call = pageCall;
        pageCall.enqueue(new Callback<BooksResponse>() {
            @Override
            public void onResponse(Call<BooksResponse> c, Response<BooksResponse> response) {
                if (c != call) {
                    return;
                }
                call = null;
                BooksResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    List<Book> received = body.getBooks();
                    Paging paging = body.getPaging();
                    page = paging != null ? paging.getPage() : nextPage;
                    if (received != null) {
                        books.addAll(received);
                    }
                    endReached = received == null || received.isEmpty()
                            || paging == null || books.size() >= paging.getCountAll();
                } else {
                    // No error path in the screen: paging stops, the books so far stay.
                    endReached = true;
                }
                items.setValue(new ArrayList<>(books));
            }

            @Override
            public void onFailure(Call<BooksResponse> c, Throwable t) {
                if (c != call) {
                    return;
                }
                call = null;
                endReached = true;
                items.setValue(new ArrayList<>(books));
            }
        });
    }

    private void cancelCall() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    @Override
    protected void onCleared() {
        cancelCall();
    }

    public static class CollectionViewModelFactory implements ViewModelProvider.Factory {
        private final int bookId;

        public CollectionViewModelFactory(int bookId) {
            this.bookId = bookId;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new CollectionViewModel(bookId);
        }
    }
}
