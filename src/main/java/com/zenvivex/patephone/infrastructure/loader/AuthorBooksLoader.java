package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;

/**
 * Loads the books of one author; the page number is fixed when the loader is built.
 */
public class AuthorBooksLoader extends ApiLoader<BooksResponse> {
    /**
     * Fixed per loader; another page needs a new loader.
     */
    private final int pageNumber;
    private final int authorId;

    public AuthorBooksLoader(Context context, int pageNumber, int authorId) {
        super(context, BooksResponse.class);

        this.pageNumber = pageNumber;
        // The author id is sent with every request this loader makes.
        this.authorId = authorId;
    }

    @Override
    protected void fetchPage() {
        // Requests pageNumber each time, ignoring the base class pageIndex.
        ApiClient.getInstance().getApi().getAuthorBooks(this.authorId, this.pageNumber).enqueue(this);
    }
}
