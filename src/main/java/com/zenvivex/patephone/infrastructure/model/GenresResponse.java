/*
 * Response envelope listing Genre entries under "genres", alongside the shared status, message, ad
 * token and paging fields.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GenresResponse extends BaseResponse {
    private static final long serialVersionUID = 356052106515541660L;

    @SerializedName("genres")
    private List<Genre> genres;

    public List<Genre> getGenres() {
        return genres;
    }
}
