/*
 * Response envelope holding a list of BookCollection objects under "collections"; each may carry
 * its own books list.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CollectionsResponse extends BaseResponse {
    private static final long serialVersionUID = -4000796419447932753L;

    @SerializedName("collections")
    private List<BookCollection> collections;

    public List<BookCollection> getCollections() {
        return collections;
    }
}
