/*
 * Mutable pair of a product id and a double progress value, mapped to the "product_id" and
 * "progress" keys.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Progress implements Serializable {

    /**
     * Zeroes both fields explicitly, the same state the Java defaults would give.
     */
    public Progress() {
        productId = 0;
        progress = 0;
    }

    public Progress(int productId, double progress) {
        this.productId = productId;
        this.progress = progress;
    }

    @SerializedName("product_id")
    private int productId;

    /**
     * Held as a double, so fractional values keep their precision through parsing and the setter.
     */
    @SerializedName("progress")
    private double progress;

    public int getProductId() {
        return productId;
    }

    public double getProgress() {
        return progress;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
