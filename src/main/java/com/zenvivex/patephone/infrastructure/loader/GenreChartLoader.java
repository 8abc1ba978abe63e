/*
 * Fetches a genre's chart books with a blocking Retrofit call on the background thread, using the
 * pageIndex and pageSize that PagedBundleLoader's forceLoad has set. On success it writes the
 * server's page and total back for hasMorePages.
 */
package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;

import java.io.IOException;
import java.io.Serializable;

/**
 * Loads the chart books of one genre page by page; each result holds only the latest page.
 */
public class GenreChartLoader extends PagedBundleLoader {
    private final long genreId;

    public GenreChartLoader(Context context, long genreId) {
        super(context);
        this.genreId = genreId;
    }

    @Override
    public Bundle loadInBackground() {
        // Already set by forceLoad; cleared in deliverResult or onCanceled.
        loading = true;
        Bundle result = new Bundle();
        try {
            BooksResponse items =
                    ApiClient.getInstance().getApi().getChartBooks(this.genreId, pageIndex, pageSize).execute()
                            .body();
            if (items != null && items.isSuccess()) {
                // Example with pageSize 20 and countAll 35: after page 0, 20 < 35 allows more;
                // after page 1, 40 < 35 ends paging.
                pageIndex = items.getPaging().getPage();
                totalCount = items.getPaging().getCountAll();
                // The cast requires the returned list to be Serializable at runtime.
                result.putSerializable("data", (Serializable) items.getBooks());
            } else {
                // A null body or an unsuccessful response gives only the error id; paging values
                // stay unchanged.
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException e) {
            result.putInt("error_message", R.string.stub_error_loading);
        }
        return result;
    }
}
