/*
 * Carries the subscription state returned by a status check or a purchase sync. UserSession reads
 * the status to move its expiry date and keeps the subscription_info object. show_subs defaults to
 * false when the key is absent.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

public class SubscriptionStateResponse extends BaseResponse {
    private static final long serialVersionUID = 4615828554678194156L;

    @SerializedName("subscription_status")
    private SubscriptionStatus subscriptionStatus;

    @SerializedName("subscription_info")
    private PendingSubscription subscriptionInfo;

    @SerializedName("show_subs")
    private boolean showSubs = false;

    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public PendingSubscription getSubscriptionInfo() {
        return subscriptionInfo;
    }
}
