/*
 * Response envelope with a "books" list; TitledBooksResponse extends it, so titled results share
 * this list field.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BooksResponse extends BaseResponse {
    private static final long serialVersionUID = -2919321778870989894L;

    @SerializedName("books")
    private List<Book> books;

    public List<Book> getBooks() {
        return books;
    }
}
