package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

/**
 * Loads search results for query, matching by prefix when prefixSearch is set; nothing
 * is fetched until reloadWith is called.
 */
public abstract class BundleLoader extends androidx.loader.content.AsyncTaskLoader<Bundle> {
    Bundle result;
    String query;
    boolean prefixSearch = false;

    BundleLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Only redelivers a cached result and never starts a load on its own.
        if (result != null) {
            deliverResult(result);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Bundle data) {
        if (isReset()) {
            clearBundle(data);
            return;
        }
        result = data;
        if (isStarted()) {
            if (result != null) {
                // Delivers a copy, so that clearing the cached result does not empty the
                // observers' bundle.
                super.deliverResult(new Bundle(result));
            } else {
                super.deliverResult(null);
            }
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        clearBundle(result);
        result = null;
    }

    @Override
    public void onCanceled(Bundle data) {
        super.onCanceled(data);
        clearBundle(data);
    }

    // Cancels the running load, drops the old result and loads again for the given query.
    public void reloadWith(String query, boolean prefixSearch) {
        cancelLoad();
        // The old result is cleared and dropped, so onStartLoading cannot redeliver stale data for
        // the previous query.
        clearBundle(result);
        this.query = query;
        this.prefixSearch = prefixSearch;
        result = null;
        super.forceLoad();
    }

    private void clearBundle(Bundle b) {
        if (b != null) {
            b.clear();
        }
    }
}
