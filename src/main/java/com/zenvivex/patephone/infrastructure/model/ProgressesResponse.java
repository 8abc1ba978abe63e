/*
 * Response envelope listing Progress entries under the "progresses" key.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProgressesResponse extends BaseResponse {

    @SerializedName("progresses")
    private List<Progress> progresses;

    public List<Progress> getProgresses() {
        return progresses;
    }
}
