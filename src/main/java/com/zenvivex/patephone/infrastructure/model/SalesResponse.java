/*
 * Response envelope whose "sales" key holds a list of Book objects, parsed the same way as
 * BooksResponse lists.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SalesResponse extends BaseResponse {
    private static final long serialVersionUID = -2919321778870989894L;

    @SerializedName("sales")
    private List<Book> sales;

    public List<Book> getSales() {
        return sales;
    }
}
