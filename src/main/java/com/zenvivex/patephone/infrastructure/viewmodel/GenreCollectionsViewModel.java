package com.zenvivex.patephone.infrastructure.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;

import java.util.List;

import retrofit2.Call;

/**
 * Collections of one genre, or every collection when the genre is -1, 20 a page.
 */
public class GenreCollectionsViewModel extends PagedViewModel<BookCollection, CollectionsResponse> {
    private static final int PAGE_SIZE = 20;

    private final int genreId;

    GenreCollectionsViewModel(int genreId) {
        this.genreId = genreId;
    }

    @Override
    Call<CollectionsResponse> requestPage(int page) {
        if (genreId == -1) {
            return ApiClient.getInstance().getApi().getCollections(page, PAGE_SIZE);
        }
        return ApiClient.getInstance().getApi().getGenreCollections(genreId, page, PAGE_SIZE);
    }

    @Override
    List<BookCollection> itemsOf(CollectionsResponse response) {
        return response.getCollections();
    }

    public static class GenreCollectionsViewModelFactory implements ViewModelProvider.Factory {
        private final int genreId;

        public GenreCollectionsViewModelFactory(int genreId) {
            this.genreId = genreId;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new GenreCollectionsViewModel(genreId);
        }
    }
}
