/*
 * Base for loaders that fetch pages through asynchronous Retrofit calls. onStartLoading calls
 * forceLoad when nothing is cached or content changed. forceLoad advances pageIndex and ends in
 * fetchPage, where a subclass enqueues a call with this loader as the callback. onResponse and
 * onFailure turn the outcome into a T, building error results by reflection, and pass it to
 * deliverResult, which clears loading and caches it. The server's paging values then drive
 * hasMorePages.
 */
package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * T must extend BaseResponse so that getPaging and setMessage are available on every response.
 */
abstract class ApiLoader<T extends BaseResponse> extends androidx.loader.content.Loader<T> implements
        Callback<T> {
    /**
     * Used only to build error results, so T needs an accessible no-argument constructor.
     */
    private final Class<T> modelClass;
    /**
     * A value of -1 means no page has been requested yet.
     */
    int pageIndex;
    int pageSize = 20;
    private int totalCount;
    /**
     * Set by forceLoad and cleared by deliverResult, so only one page request runs at a time.
     */
    private boolean loading;
    private T result;

    ApiLoader(Context context, Class<T> modelClass) {
        super(context);
        this.modelClass = modelClass;
        this.pageIndex = -1;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // On first start result is null, so forceLoad moves pageIndex from -1 to 0.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    // Loads the first page, or the next one while no request is running and more pages remain.
    @Override
    public void forceLoad() {
        // Example with pageSize 20 and totalCount 45: at pageIndex 0, 20 < 45 loads page 1; at
        // pageIndex 2, 60 < 45 fails and paging stops.
        if (pageIndex == -1 || !loading && hasMorePages()) {
            loading = true;
            pageIndex++;
            super.forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        fetchPage();
    }

    protected abstract void fetchPage();

    @Override
    public void deliverResult(T data) {
        // Cleared before the reset check, so even a dropped delivery lets the next forceLoad
        // through.
        loading = false;
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
        // Returns to the state of a new loader, so the next start loads page 0 again.
        pageIndex = -1;
        loading = false;
        totalCount = 0;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (isAbandoned()) {
            return;
        }
        T model;
        if (response.isSuccessful()) {
            model = response.body();
            if (model != null && model.getPaging() != null) {
                // Server values replace the local ones; a response without paging keeps the old
                // values.
                pageIndex = model.getPaging().getPage();
                totalCount = model.getPaging().getCountAll();
            }
        } else {
            String message =
                    getContext().getString(R.string.stub_unknown_network_error);
            // A non-2xx status becomes an error model with a generic message.
            model = createErrorResult(message);
        }
        deliverResult(model);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (isAbandoned()) {
            return;
        }
        String error = t.getLocalizedMessage();
        // Falls back to the generic message when the throwable has no text.
        if (TextUtils.isEmpty(error)) {
            error = getContext().getString(R.string.stub_unknown_network_error);
        }
        deliverResult(createErrorResult(error));
    }

    private T createErrorResult(String message) {
        T result;
        try {
            result = modelClass.newInstance();
        } catch (Throwable t) {
            // Any reflection failure is rethrown unchecked, naming the class.
            throw new RuntimeException("Unknown error - Instantiation failed: " +
                    modelClass.getSimpleName());
        }
        result.setMessage(message);
        return result;
    }

    private boolean hasMorePages() {
        return (pageIndex + 1) * pageSize < totalCount;
    }
}
