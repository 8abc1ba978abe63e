package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

/**
 * Loads details for the book in bookId, from the alternate source when altSource is set; nothing
 * is fetched until reloadWith is called.
 */
public abstract class BundleLoader extends androidx.loader.content.AsyncTaskLoader<Bundle> {
    Bundle result;
    String bookId;
    boolean altSource = false;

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

    // Cancels the running load, drops the old result and loads again for the given book.
    public void reloadWith(String bookId, boolean altSource) {
        cancelLoad();
        // The old result is cleared and dropped, so onStartLoading cannot redeliver stale data for
        // the previous book.
        clearBundle(result);
        this.bookId = bookId;
        this.altSource = altSource;
        result = null;
        super.forceLoad();
    }

    private void clearBundle(Bundle b) {
        if (b != null) {
            b.clear();
        }
    }
}
