package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.TitledBooksResponse;

/**
 * Loads the books of one category in a single request.
 */
public class ListLoader extends ApiLoader<TitledBooksResponse> {
    private final int categoryId;

    public ListLoader(Context context, int categoryId) {
        super(context, TitledBooksResponse.class);

        this.categoryId = categoryId;
    }

    @Override
    protected void fetchPage() {
        // The request takes no page, so each fetch returns the same list whatever pageIndex is.
        ApiClient.getInstance().getApi().getEditorsChoiceBooks(this.categoryId).enqueue(this);
    }

}
