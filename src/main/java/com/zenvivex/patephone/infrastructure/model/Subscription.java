package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One purchasable product from the server's subscription list.
 */
public class Subscription implements Serializable {
    private static final long serialVersionUID = 3160493183214861753L;

    /**
     * Gson maps the JSON keys named in the annotations, so Java fields can be renamed but the
     * annotated names must match the server.
     */
    @SerializedName("sku")
    private String sku;

    @SerializedName("active")
    private boolean active;

    @SerializedName("product_id")
    private String productId;

    /**
     * An absent key leaves trialDays at 0 and active at false.
     */
    @SerializedName("trial_days")
    private int trialDays;

    public String getSku() {
        return sku;
    }

    public boolean isActive() {
        return active;
    }

    public String getProductId() {
        return productId;
    }

    public int getTrialDays() {
        return trialDays;
    }
}
