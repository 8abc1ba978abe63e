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
 * Books similar to one book, 20 a page.
 */
public class SimilarBooksViewModel extends PagedViewModel<Book, BooksResponse> {
    private final int bookId;

    SimilarBooksViewModel(int bookId) {
        this.bookId = bookId;
    }

    @Override
    Call<BooksResponse> requestPage(int page) {
        return ApiClient.getInstance().getApi().getBookRecommendations(bookId, page);
    }

    @Override
    List<Book> itemsOf(BooksResponse response) {
        return response.getBooks();
    }

    public static class SimilarBooksViewModelFactory implements ViewModelProvider.Factory {
        private final int bookId;

        public SimilarBooksViewModelFactory(int bookId) {
            this.bookId = bookId;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new SimilarBooksViewModel(bookId);
        }
    }
}
