/*
 * Response envelope carrying one Book under "book" alongside the shared success, message and
 * paging fields.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class BookResponse extends BaseResponse {
    private static final long serialVersionUID = -8166219923055809467L;

    @SerializedName("book")
    private Book book;

    public Book getBook() {
        return book;
    }
}
