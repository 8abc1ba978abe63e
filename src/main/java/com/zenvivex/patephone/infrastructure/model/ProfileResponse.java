/*
 * Profile payload read from an "object" key, standing apart from BaseResponse, so it has no
 * success or message fields.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProfileResponse implements Serializable {
    private static final long serialVersionUID = -744383006598855761L;

    @SerializedName("object")
    private Profile profile;

    /**
     * Package-private, so only model classes in this package read the profile.
     */
    Profile getProfile() {
        return profile;
    }

    public static final class Profile implements Serializable {
        private static final long serialVersionUID = 8536751197324409657L;

        @SerializedName("merchant_id")
        public String merchantId;

        @SerializedName("receive_push_notifications")
        public boolean receivePushNotifications;
    }
}
