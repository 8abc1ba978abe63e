package com.zenvivex.patephone.infrastructure.loader;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.TitledBooksResponse;

/**
 * Loads one page of the editors' choice books in a single request.
 */
public class EditorsChoiceLoader extends ApiLoader<TitledBooksResponse> {
    /**
     * Fixed for the loader's life; another page needs a new loader.
     */
    private final int page;

    public EditorsChoiceLoader(Context context, int page) {
        super(context, TitledBooksResponse.class);

        this.page = page;
    }

    @Override
    protected void fetchPage() {
        // The page is fixed when built, so each fetch returns the same list whatever pageIndex is.
        ApiClient.getInstance().getApi().getEditorsChoiceBooks(this.page).enqueue(this);
    }

}
