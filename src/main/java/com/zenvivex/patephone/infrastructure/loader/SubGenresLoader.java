package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.model.GenresResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a genre's subgenres and accumulates the pages in items, which each delivery returns in
 * full.
 */
public class SubGenresLoader extends PagedBundleLoader {
    /**
     * Genres of every page loaded since the last first-page load or resetPaging.
     */
    private final List<Genre> items;

    private final long genreId;

    public SubGenresLoader(Context context, long genreId) {
        super(context);

        this.genreId = genreId;
        this.items = new ArrayList<>();
        // 1024 per page, so a genre with up to 1024 subgenres arrives in one request.
        this.pageSize = 1024;
    }

    // Also called from the super constructor, before items is assigned.
    @Override
    protected void resetPaging() {
        super.resetPaging();
        // Null while the super constructor runs, because the field is not assigned yet.
        if (this.items != null) {
            this.items.clear();
        }
    }

    @Override
    public Bundle loadInBackground() {
        loading = true;
        Bundle result = new Bundle();
        try {
            GenresResponse genresResponse =
                    ApiClient.getInstance().getApi().getSubgenres(this.genreId, pageIndex, pageSize).execute()
                            .body();
            if (genresResponse != null && genresResponse.isSuccess()) {
                // A first-page load starts the list afresh, so a reload does not duplicate genres.
                if (pageIndex == 0) {
                    items.clear();
                }
                // The server's page number replaces the local one and is what the next request
                // sends.
                pageIndex = genresResponse.getPaging().getPage();
                totalCount = genresResponse.getPaging().getCountAll();
                items.addAll(genresResponse.getGenres());
                // Puts a copy in the bundle, so later pages and a reset leave earlier deliveries as
                // they were.
                result.putSerializable("data", new ArrayList<>(items));
            } else {
                // On failure, items and pageIndex are untouched, so pages already loaded stay in
                // the list.
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException e) {
            result.putInt("error_message", R.string.stub_error_loading);
        }
        return result;
    }
}
