/*
 * Runs a search on BundleLoader's background thread for the query and prefixSearch that reloadWith
 * set. It uses either the prefix or the full-match API calls. Results go into one Bundle under
 * three keys. A category whose response is null or unsuccessful is left out of the bundle, and no
 * error key is ever set.
 */
package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.AuthorsResponse;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;
import com.zenvivex.patephone.infrastructure.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fetches the books, authors and readers that match the query with three blocking calls.
 */
public class SearchLoader extends BundleLoader {
    public SearchLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle loadInBackground() {
        // Cached only once delivered, so a cancelled load leaves no result to redeliver.
        Bundle result = new Bundle();

        try {

            // With no query, every key holds an empty list so readers find all three entries.
            if (!TextUtils.isEmpty(query)) {

                // The three calls run in order; a failed response only skips its own key.
                BooksResponse books = (prefixSearch ? ApiClient.getInstance().getApi().searchBooksByPrefix(query).execute()
                        : ApiClient.getInstance().getApi().searchBooks(query).execute() ).body();
                if (books != null && books.isSuccess()) {
                    result.putSerializable("data", (Serializable) books.getBooks());
                }

                AuthorsResponse authors = (prefixSearch ? ApiClient.getInstance().getApi().searchAuthorsByPrefix(query).execute()
                        : ApiClient.getInstance().getApi().searchAuthors(query).execute() ).body();
                if (authors != null && authors.isSuccess()) {
                    result.putSerializable("data_extra_authors", (Serializable) authors.getAuthors());
                }

                AuthorsResponse readers = (prefixSearch ? ApiClient.getInstance().getApi().searchReadersByPrefix(query).execute()
                        : ApiClient.getInstance().getApi().searchReaders(query).execute() ).body();
                if (readers != null && readers.isSuccess()) {
                    result.putSerializable("data_extra_readers", (Serializable) readers.getAuthors());
                }

            } else {
                // The lists are empty but present, so every key is there even without a query.
                result.putSerializable("data", new ArrayList<>());
                result.putSerializable("data_extra_authors", new ArrayList<>());
                result.putSerializable("data_extra_readers", new ArrayList<>());
            }

        } catch (IOException e) {
            // An IOException stops the remaining calls; the bundle keeps only the keys filled
            // before it.
            Logger.logError(this, e.toString());
        }
        // The bundle may be empty when every call fails.
        return result;
    }
}
