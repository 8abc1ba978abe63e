/*
 * Adds a "title" string to the inherited books list and BaseResponse fields, so one response names
 * its list.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class TitledBooksResponse extends BooksResponse {
    private static final long serialVersionUID = 8760660805248667075L;

    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }
}
