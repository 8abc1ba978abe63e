/*
 * Carries the list of subscriptions from the "subscriptions" key on top of the BaseResponse
 * fields; the list is null when the key is absent.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionsResponse extends BaseResponse {
    private static final long serialVersionUID = 4615828554678194156L;

    @SerializedName("subscriptions")
    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
