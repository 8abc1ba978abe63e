package com.zenvivex.patephone.infrastructure.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;
import com.zenvivex.patephone.infrastructure.model.Paging;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Collections of one genre, loaded page by page (pages are 0-based, 20 collections each). Every
 * page received publishes the whole list so far; isEndReached is updated before that.
 */
public class CategoryViewModel extends ViewModel {
    private static final int PAGE_SIZE = 20;

    private final int genreId;
    private final MutableLiveData<List<BookCollection>> items = new MutableLiveData<>();
    private final List<BookCollection> collections = new ArrayList<>();

    /**
     * Last page received; -1 until the first one arrives.
     */
    private int page = -1;
    private boolean endReached = false;
    private Call<CollectionsResponse> call;

    CategoryViewModel(int genreId) {
        this.genreId = genreId;
    }

    public LiveData<List<BookCollection>> getItems() {
        return items;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Drops the collections loaded so far and any request running, so the next page asked for is
     * the first one.
     */
    public void refresh() {
        cancelCall();
        collections.clear();
        page = -1;
        endReached = false;
        items.setValue(new ArrayList<>(collections));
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
        final Call<CollectionsResponse> pageCall =
                ApiClient.getInstance().getApi().getCollections(genreId, nextPage, PAGE_SIZE);
        call = pageCall;
        pageCall.enqueue(new Callback<CollectionsResponse>() {
            @Override
            public void onResponse(Call<CollectionsResponse> c, Response<CollectionsResponse> response) {
                if (c != call) {
                    return;
                }
                call = null;
                CollectionsResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    List<BookCollection> received = body.getCollections();
                    Paging paging = body.getPaging();
                    page = paging != null ? paging.getPage() : nextPage;
                    if (received != null) {
                        collections.addAll(received);
                    }
                    endReached = received == null || received.isEmpty()
                            || paging == null || collections.size() >= paging.getCountAll();
                } else {
                    // No error path in the screen: paging stops, the collections so far stay.
                    endReached = true;
                }
                items.setValue(new ArrayList<>(collections));
            }

            @Override
            public void onFailure(Call<CollectionsResponse> c, Throwable t) {
                if (c != call) {
                    return;
                }
                call = null;
                endReached = true;
                items.setValue(new ArrayList<>(collections));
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

    public static class CategoryViewModelFactory implements ViewModelProvider.Factory {
        private final int genreId;

        public CategoryViewModelFactory(int genreId) {
            this.genreId = genreId;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new CategoryViewModel(genreId);
        }
    }
}
