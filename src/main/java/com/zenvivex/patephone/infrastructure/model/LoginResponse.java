/*
 * Carries the result of a login or user-creation call: the token, the merchant id and the
 * site-account flag. UserSession reads them through package-private getters and stores each one in
 * Prefs.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {
    private static final long serialVersionUID = -728123750169055144L;

    @SerializedName("token")
    private String token;

    @SerializedName("merchant_id")
    private String merchantId;

    @SerializedName("site_account")
    private boolean siteAccount;

    String getToken() {
        return token;
    }

    String getMerchantId() {
        return merchantId;
    }

    boolean isSiteAccount() {
        return siteAccount;
    }
}
