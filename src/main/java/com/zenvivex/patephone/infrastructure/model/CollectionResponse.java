/*
 * Response envelope carrying one BookCollection under "collection" with the shared BaseResponse
 * status and paging fields.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class CollectionResponse extends BaseResponse {
    private static final long serialVersionUID = -8823543042339002786L;

    @SerializedName("collection")
    private BookCollection collection;

    public BookCollection getCollection() {
        return collection;
    }
}
