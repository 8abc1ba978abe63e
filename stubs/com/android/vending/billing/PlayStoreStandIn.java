// Stand-in for the Play Store's billing service: a store where nothing was bought and no purchase
// goes through. Its catalogue (SKU details) holds only what a test's own call to addProduct puts in
// it; its buy intent opens PurchaseScreenStandIn, which answers that the item can't be bought; only
// a test's own call to addPurchase puts a purchase in it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;

    private final Context context;
    private final List<String[]> purchases = new ArrayList<>();
    private final List<String[]> products = new ArrayList<>();

    /**
     * The store runs on the device the context belongs to; its purchase screen opens there.
     */
    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    /**
     * For tests only: a product of the given type on sale at this price (e.g. "$1.99", 1990000).
     */
    public synchronized void addProduct(String type, String sku, String price, long priceMicros) {
        products.add(new String[]{type, sku, price, Long.toString(priceMicros)});
    }

    /**
     * For tests only: an owned item of the given type ("subs" or "inapp").
     */
    public synchronized void addPurchase(String type, String sku, String purchaseData, String signature) {
        purchases.add(new String[]{type, sku, purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for every API version and type; Play gives BILLING_UNAVAILABLE for versions
        // it does not support.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String[] product : products) {
            if (product[0].equals(type) && skus != null && skus.contains(product[1])) {
                details.add("{\"productId\":\"" + product[1] + "\",\"type\":\"" + type + "\",\"price\":\""
                        + product[2] + "\",\"price_amount_micros\":" + product[3] + "}");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(context, PurchaseScreenStandIn.class).putExtra("sku", sku).putExtra("type", type);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Ignores the continuation token and returns none, whereas Play may page results through
        // INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : purchases) {
            if (purchase[0].equals(type)) {
                skus.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }
}
