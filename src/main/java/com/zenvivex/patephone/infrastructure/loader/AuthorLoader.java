/*
 * Loads one author's details on the background thread with a blocking Retrofit call. The result is
 * a Bundle holding either the author under "data" or a string resource id under "error_message".
 * deliverResult caches that bundle and hands the listener a copy, so clearing the cache in onReset
 * leaves the listener's bundle intact. Bundles from cancelled loads, or arriving after a reset,
 * are cleared.
 */
package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.AuthorResponse;

import java.io.IOException;

public class AuthorLoader extends androidx.loader.content.AsyncTaskLoader<Bundle> {
    private final long authorId;
    private Bundle result;

    public AuthorLoader(Context context, long authorId) {
        super(context);
        this.authorId = authorId;
    }

    @Override
    protected void onStartLoading() {
        // Redelivery comes before the reload check, so cached data shows at once on restart.
        if (result != null) {
            deliverResult(result);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public Bundle loadInBackground() {
        // A new bundle on every load; the earlier one stays with whoever received it.
        // It is cached only once delivered, so a cancelled load leaves no result to redeliver.
        Bundle result = new Bundle();
        try {
            AuthorResponse response = ApiClient.getInstance().getApi().getAuthor(this.authorId).execute().body();
            // A null body and an unsuccessful response both give the error key; only IOException
            // is caught.
            if (response != null && response.isSuccess()) {
                result.putSerializable("data", response.getAuthor());
            } else {
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException e) {
            result.putInt("error_message", R.string.stub_error_loading);
        }
        return result;
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels the running load, and its bundle then reaches onCanceled.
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
                // The copy keeps the cached bundle separate from the one the listener holds.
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
    }

    @Override
    public void onCanceled(Bundle data) {
        super.onCanceled(data);
        clearBundle(data);
    }

    private void clearBundle(Bundle b) {
        if (b != null) {
            b.clear();
        }
    }
}
