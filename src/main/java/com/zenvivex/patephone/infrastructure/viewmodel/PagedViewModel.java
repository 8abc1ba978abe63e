package com.zenvivex.patephone.infrastructure.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.Paging;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A list loaded page by page (pages are 0-based). Every page received publishes the whole list so
 * far; isEndReached is updated before that.
 */
abstract class PagedViewModel<T, R extends BaseResponse> extends ViewModel {
    private final MutableLiveData<List<T>> items = new MutableLiveData<>();
    private final List<T> loaded = new ArrayList<>();

    /**
     * Last page received; -1 until the first one arrives.
     */
    private int page = -1;
    private boolean endReached = false;
    private Call<R> call;

    abstract Call<R> requestPage(int page);

    abstract List<T> itemsOf(R response);

    public LiveData<List<T>> getItems() {
        return items;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Drops the items loaded so far and any request running, so the next page asked for is the
     * first one.
     */
    public void refresh() {
        cancelCall();
        loaded.clear();
        page = -1;
        endReached = false;
        items.setValue(new ArrayList<>(loaded));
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
        final Call<R> pageCall = requestPage(nextPage);
        call = pageCall;
        pageCall.enqueue(new Callback<R>() {
            @Override
            public void onResponse(Call<R> c, Response<R> response) {
                if (c != call) {
                    return;
                }
                call = null;
                R body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    List<T> received = itemsOf(body);
                    Paging paging = body.getPaging();
                    page = paging != null ? paging.getPage() : nextPage;
                    if (received != null) {
                        loaded.addAll(received);
                    }
                    endReached = received == null || received.isEmpty()
                            || paging == null || loaded.size() >= paging.getCountAll();
                } else {
                    // No error path in the screens: paging stops, the items so far stay.
                    endReached = true;
                }
                items.setValue(new ArrayList<>(loaded));
            }

            @Override
            public void onFailure(Call<R> c, Throwable t) {
                if (c != call) {
                    return;
                }
                call = null;
                endReached = true;
                items.setValue(new ArrayList<>(loaded));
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
}
