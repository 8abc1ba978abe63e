package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

/**
 * Base for background loaders that fetch numbered pages; forceLoad sets loading and subclasses
 * update pageIndex and totalCount from the response.
 */
abstract class PagedBundleLoader extends androidx.loader.content.AsyncTaskLoader<Bundle> {
    Bundle result;
    boolean loading;
    int pageIndex;
    int pageSize = 20;
    int totalCount;

    PagedBundleLoader(Context context) {
        super(context);
        resetPaging();
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Bundle data) {
        loading = false;
        if (isReset()) {
            // Results that arrive after a reset are cleared instead of being kept.
            clearBundle(data);
            return;
        }
        result = data;
        if (isStarted()) {
            if (result != null) {
                // Delivers a copy, so clearing the cached bundle later does not empty what
                // observers hold.
                super.deliverResult(new Bundle(result));
            } else {
                super.deliverResult(null);
            }
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (result != null) {
            clearBundle(result);
            result = null;
        }
        resetPaging();
    }

    @Override
    public void onCanceled(Bundle b) {
        super.onCanceled(b);
        // Cancelled results are cleared, since nobody will receive them.
        clearBundle(b);
        // The cancelled page is requested again by the next forceLoad; after a reset paging
        // starts over anyway.
        loading = false;
        if (!isReset()) {
            pageIndex--;
        }
    }

    // Loads the first page, or the next one while not loading and more pages remain.
    @Override
    public void forceLoad() {
        // As in ApiLoader, loading is set here on the calling thread, so a second call before the
        // worker thread starts cannot advance pageIndex again.
        if (pageIndex == -1 || !loading && hasMorePages()) {
            loading = true;
            pageIndex++;
            super.forceLoad();
        }
    }

    /**
     * Protected and called from the constructor, so an override runs before the subclass fields
     * are assigned.
     */
    protected void resetPaging() {
        pageIndex = -1;
        totalCount = 0;
    }

    private void clearBundle(Bundle b) {
        if (b != null) {
            b.clear();
        }
    }

    public boolean hasMorePages() {
        return (pageIndex + 1) * pageSize < totalCount;
    }
}
