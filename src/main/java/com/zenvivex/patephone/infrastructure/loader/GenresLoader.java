/*
 * Loads the genre list through PagedBundleLoader. Each successful page is appended to items, and a
 * copy of the whole list is delivered under "data". On failure a string resource id goes under
 * "error_message" instead.
 */
package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.model.GenresResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenresLoader extends PagedBundleLoader {
    /**
     * Genres of the pages loaded so far; GenreAdapter shows each delivery in place of the last.
     */
    private final List<Genre> items = new ArrayList<>();

    public GenresLoader(Context context) {
        super(context);
        // With 999 per page, a second page is requested only when countAll exceeds 999.
        this.pageSize = 999;
    }

    @Override
    public Bundle loadInBackground() {
        loading = true;
        Bundle result = new Bundle();
        try {
            GenresResponse genres = ApiClient.getInstance().getApi().getGenres(pageIndex, pageSize).execute().body();
            if (genres != null && genres.isSuccess()) {
                // Page 0 means a fresh start, so genres from an earlier run are dropped instead of
                // duplicated.
                if (pageIndex == 0) {
                    items.clear();
                }
                pageIndex = genres.getPaging().getPage();
                totalCount = genres.getPaging().getCountAll();
                items.addAll(genres.getGenres());
                // A copy, so later appends do not change a list already delivered.
                result.putSerializable("data", new ArrayList<>(items));
            } else {
                result.putInt("error_message", R.string.stub_error_loading);
            }
        } catch (IOException e) {
            result.putInt("error_message", R.string.stub_error_loading);
        }
        return result;
    }

}
