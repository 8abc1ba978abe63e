package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;

/**
 * Loads the books of one item; the page number is fixed when the loader is built.
 */
public class ItemApiLoader extends ApiLoader<BooksResponse> {
    private final int itemId;
    private final int pageNumber;

    public ItemApiLoader(Context context, int itemId, int pageNumber) {
        super(context, BooksResponse.class);

        this.itemId = itemId;
        this.pageNumber = pageNumber;
    }

    @Override
    protected void fetchPage() {
        // Requests pageNumber each time, ignoring the base class pageIndex.
        ApiClient.getInstance().getApi().getAuthorBooks(this.pageNumber, this.itemId).enqueue(this);
    }
}
