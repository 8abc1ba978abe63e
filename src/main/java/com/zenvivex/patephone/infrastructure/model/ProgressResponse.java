/*
 * Response envelope with a single Progress under "progress", or null when the key is absent.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class ProgressResponse extends BaseResponse {
    @SerializedName("progress")
    private Progress progress;

    public Progress getProgress() {
        return progress;
    }
}
