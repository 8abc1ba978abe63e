/*
 * Carries the author list from the "authors" key; Gson leaves it null when the reply has no such
 * key.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthorsResponse extends BaseResponse {
    private static final long serialVersionUID = -1884600761471281882L;

    @SerializedName("authors")
    private List<Author> authors;

    public List<Author> getAuthors() {
        return authors;
    }
}
