/*
 * Fetches the recent collections with one enqueued call; ApiLoader delivers the response or an
 * error model.
 */
package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;

public class RecentCollectionsLoader extends ApiLoader<CollectionsResponse> {

    public RecentCollectionsLoader(Context context) {
        super(context, CollectionsResponse.class);
    }

    @Override
    protected void fetchPage() {
        // No page argument is passed, so every fetch requests the same list.
        ApiClient.getInstance().getApi().getRecentCollections().enqueue(this);
    }
}
