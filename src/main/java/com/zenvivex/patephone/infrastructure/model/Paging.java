/*
 * Paging block attached to BaseResponse, holding the page number and the count_all figure; both
 * stay 0 when absent from the JSON.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Paging implements Serializable {
    private static final long serialVersionUID = 3133741796087818657L;

    @SerializedName("page")
    private int page;

    @SerializedName("count_all")
    private int countAll;

    public int getPage() {
        return page;
    }

    public int getCountAll() {
        return countAll;
    }
}
