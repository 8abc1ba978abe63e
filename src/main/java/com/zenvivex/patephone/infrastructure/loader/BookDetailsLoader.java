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
 * Fetches the book, its authors and its readers with three blocking calls from the same source.
 */
public class BookDetailsLoader extends BundleLoader {
    public BookDetailsLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle loadInBackground() {
        // Cached only once delivered, so a cancelled load leaves no result to redeliver.
        Bundle result = new Bundle();

        try {

            // With no book id, every key holds an empty list so readers find all three entries.
            if (!TextUtils.isEmpty(bookId)) {

                BooksResponse books = (altSource ? ApiClient.getInstance().getApi().searchBooksByPrefix(bookId).execute()
                        : ApiClient.getInstance().getApi().searchBooks(bookId).execute() ).body();
                if (books != null && books.isSuccess()) {
                    // A failed call simply leaves its key absent; no error entry is written.
                    result.putSerializable("data", (Serializable) books.getBooks());
                }

                AuthorsResponse authors = (altSource ? ApiClient.getInstance().getApi().searchAuthorsByPrefix(bookId).execute()
                        : ApiClient.getInstance().getApi().searchAuthors(bookId).execute() ).body();
                if (authors != null && authors.isSuccess()) {
                    result.putSerializable("data_extra_authors", (Serializable) authors.getAuthors());
                }

                AuthorsResponse readers = (altSource ? ApiClient.getInstance().getApi().searchReadersByPrefix(bookId).execute()
                        : ApiClient.getInstance().getApi().searchReaders(bookId).execute() ).body();
                if (readers != null && readers.isSuccess()) {
                    result.putSerializable("data_extra_readers", (Serializable) readers.getAuthors());
                }

            } else {
                result.putSerializable("data", new ArrayList<>());
                result.putSerializable("data_extra_authors", new ArrayList<>());
                result.putSerializable("data_extra_readers", new ArrayList<>());
            }

        } catch (IOException e) {
            // An IOException is only logged; keys filled by earlier calls are kept and later ones
            // stay absent.
            Logger.logError(this, e.toString());
        }
        return result;
    }
}
