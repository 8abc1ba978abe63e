package com.zenvivex.patephone.infrastructure.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;

import java.util.List;

import retrofit2.Call;

/**
 * Books of one collection, 20 a page.
 */
public class CollectionBooksViewModel extends PagedViewModel<Book, BooksResponse> {
    private final int collectionId;

    CollectionBooksViewModel(int collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    Call<BooksResponse> requestPage(int page) {
        return ApiClient.getInstance().getApi().getCollectionBooks(collectionId, page);
    }

    @Override
    List<Book> itemsOf(BooksResponse response) {
        return response.getBooks();
    }

    public static class CollectionBooksViewModelFactory implements ViewModelProvider.Factory {
        private final int collectionId;

        public CollectionBooksViewModelFactory(int collectionId) {
            this.collectionId = collectionId;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new CollectionBooksViewModel(collectionId);
        }
    }
}
