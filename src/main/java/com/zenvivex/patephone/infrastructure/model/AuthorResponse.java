/*
 * Wraps a single author read from the "author" key, on top of the fields inherited from
 * BaseResponse.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class AuthorResponse extends BaseResponse {
    private static final long serialVersionUID = 719064743157279927L;

    @SerializedName("author")
    private Author author;

    public Author getAuthor() {
        return author;
    }
}
