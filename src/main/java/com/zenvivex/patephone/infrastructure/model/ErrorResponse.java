/*
 * Error envelope adding a string "code" to the shared success and message fields.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse extends BaseResponse {
    private static final long serialVersionUID = -2291345489429388534L;

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
