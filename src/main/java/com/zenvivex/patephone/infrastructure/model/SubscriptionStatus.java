/*
 * Holds whether a subscription is active and its end value. UserSession passes that value to new
 * Date(long), so it is read as milliseconds since the epoch.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class SubscriptionStatus implements Serializable {
    private static final long serialVersionUID = 719064743157279927L;

    @SerializedName("active")
    private boolean active;

    @SerializedName("end")
    private long end;

    boolean isActive() {
        return active;
    }

    public long getEnd() {
        return end;
    }
}
