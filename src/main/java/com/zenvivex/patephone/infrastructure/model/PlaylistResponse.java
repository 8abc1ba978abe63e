/*
 * Response whose books sit inside a nested "playlist" object rather than at the top level.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PlaylistResponse extends BaseResponse {

    @SerializedName("playlist")
    private Playlist playlist;

    /**
     * Unwraps the nested object, which must be present because it is dereferenced directly.
     */
    public List<Book> getBooks() {
        return playlist.books;
    }

    private class Playlist implements Serializable {
        @SerializedName("books")
        private List<Book> books;
    }
}
