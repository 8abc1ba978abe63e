/*
 * Wraps the in-app billing service: it caches product price details, gathers owned purchases, and
 * starts and finishes purchase flows. The singleton owns a background handler thread that runs SKU
 * detail queries. Their results fill two maps keyed by productId, and a local "skus-loaded"
 * broadcast tells listeners the cache changed. setBillingService must supply a bound service
 * before queries or purchases do anything, and setPackageName sets the package used in queries.
 * launchPurchase may first create a user before starting a buy flow. handlePurchaseResult takes a
 * flow's result code and intent, syncs owned purchases to UserSession and reports the outcome
 * through toasts and Analytics.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.model.Subscription;
import com.zenvivex.patephone.infrastructure.model.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    /**
     * Lazily created single instance; volatile so the double-checked lock in getInstance publishes
     * it fully built.
     */
    private volatile static BillingManager instance;

    /**
     * SKU detail JSON from the billing service keyed by productId, filled on the loader thread and
     * read by getPrice and getPriceAmount.
     */
    private final Map<String, JSONObject> skuDetails = new HashMap<>();
    /**
     * Records for each productId whether it was found as "subs" or "inapp"; getSkuType reads it to
     * tell subscriptions apart after a purchase.
     */
    private final Map<String, String> skuTypes = new HashMap<>();
    /**
     * Product list last passed to updateProducts; it is replaced as a whole, never merged.
     */
    private final List<Subscription> products = new ArrayList<>();

    private String packageName;
    private IInAppBillingService billingService;
    private Handler handler;
    /**
     * Background thread that runs every SKU detail query, so those remote calls stay off the
     * caller's thread.
     */
    private HandlerThread skuThread = new HandlerThread("SkusHandlerThread");

    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    private BillingManager() {
        // The thread must be started before getLooper, which waits for the looper to exist.
        skuThread.start();
        handler = new Handler(skuThread.getLooper());
    }

    public void setBillingService(IInAppBillingService billingService) {
        this.billingService = billingService;

        // Passing null quits the loader thread; since only the constructor starts it, SKU loads
        // posted after that are not run.
        if (this.billingService == null) {
            if (skuThread != null) {
                Logger.logDebug(this, "SKUs loader handler thread quitting");
                skuThread.quit();
            }
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public IInAppBillingService getBillingService() {
        return billingService;
    }

    /**
     * Replaces the cached products and requests details for their non-blank SKUs; a null list
     * leaves everything as it was. Example: SKUs "a", "" and null produce a query for ["a"] only.
     */
    public void updateProducts(List<Subscription> newProducts, Context context) {
        if (newProducts != null) {
            products.clear();
            products.addAll(newProducts);

            List<String> skuList = new ArrayList<>();
            for (Subscription subscription : newProducts) {
                String sku = subscription.getSku();
                if (sku != null && sku.length() > 0) {
                    skuList.add(sku);
                }
            }

            // Detail loading is skipped on emulators and when no product has a SKU.
            if (skuList.size() > 0 && !AppUtils.isEmulator()) {
                loadSkuDetails(skuList, context);
            }
        }
    }

    List<Subscription> getProducts() {
        return products;
    }

    /**
     * Returns the first active product in list order, or null when none is active or the list is
     * empty.
     */
    public Subscription getActiveProduct() {
        for (Subscription subscription : products) {
            if (subscription.isActive()) {
                return subscription;
            }
        }

        return null;
    }

    /**
     * Queues the query on the loader thread and returns at once; results arrive later, signalled
     * by the broadcast.
     */
    private void loadSkuDetails(final List<String> skuList, final Context context) {
        handler.post(() -> fetchSkuDetails(skuList, context));
    }

    /**
     * Asks the service, at API version 5, about the same ids first as "subs" and then as "inapp",
     * storing each returned detail under its productId. A failed call, a missing service or an
     * unparsable entry is skipped silently. An id reported under both types ends up typed "inapp",
     * since the second write wins.
     */
    private void fetchSkuDetails(List skuList, Context context) {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skuList));

        Bundle details = null;
        try {
            details = billingService.getSkuDetails(5, packageName, "subs", query);
        } catch (RemoteException | NullPointerException e) {
        }

        if (details != null) {
            ArrayList<String> items = details.getStringArrayList("DETAILS_LIST");
            if (items != null && items.size() > 0) {
                for (String item : items) {
                    try {
                        JSONObject sku = new JSONObject(item);
                        String productId = sku.getString("productId");
                        skuDetails.put(productId, sku);
                        skuTypes.put(productId, "subs");
                    } catch (Exception e) {
                    }
                }
            }
        }

        details = null;
        try {
            details = billingService.getSkuDetails(5, packageName, "inapp", query);
        } catch (RemoteException | NullPointerException e) {
        }

        if (details != null) {
            ArrayList<String> items = details.getStringArrayList("DETAILS_LIST");
            if (items != null && items.size() > 0) {
                for (String item : items) {
                    try {
                        JSONObject sku = new JSONObject(item);
                        String productId = sku.getString("productId");
                        skuDetails.put(productId, sku);
                        skuTypes.put(productId, "inapp");
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Sent once both queries are done, even if nothing was stored, so listeners can re-read
        // prices.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("skus-loaded"));
    }

    /**
     * Returns the cached display price, or null when the detail lacks "price" or is not cached
     * yet. A cache miss also queues a load for that one SKU, so a later call can succeed.
     */
    public String getPrice(String sku, Context context) {
        JSONObject skuDetail = skuDetails.get(sku);
        if (skuDetail != null) {
            try {
                return skuDetail.getString("price");
            } catch (JSONException e) {
                return null;
            }
        } else {
            if (!AppUtils.isEmulator()) {
                loadSkuDetails(Collections.singletonList(sku), context);
            }
        }

        return null;
    }

    /**
     * Converts micros to currency units, e.g. price_amount_micros 1990000 gives 1.99. Returns 0 on
     * a cache miss, which also queues a load, or when the field is missing.
     */
    public double getPriceAmount(String sku, Context context) {
        JSONObject skuDetail = skuDetails.get(sku);
        if (skuDetail != null) {
            try {
                double priceAmountMicro = skuDetail.getDouble("price_amount_micros");
                return priceAmountMicro / 1000000.0;
            } catch (JSONException e) {
                return 0;
            }
        } else {
            if (!AppUtils.isEmulator()) {
                loadSkuDetails(Collections.singletonList(sku), context);
            }
        }

        return 0;
    }

    /**
     * Builds one request per owned purchase, pairing purchase JSON with its signature by position;
     * subscription purchases come before one-time ones. Returns null without a service and an
     * empty list when nothing is owned.
     */
    public List<ApiService.BuySubscriptionRequest> getSubscriptionRequests(Context context) {
        if (billingService == null) {
            return null;
        }

        ArrayList<String> itemIds = new ArrayList<>();
        ArrayList<String> purchaseDataJson = new ArrayList<>();
        ArrayList<String> purchaseSignatures = new ArrayList<>();

        collectSubsPurchases(itemIds, purchaseDataJson, purchaseSignatures, null, context);
        collectInappPurchases(itemIds, purchaseDataJson, purchaseSignatures, null, context);

        List<ApiService.BuySubscriptionRequest> resultRequestList = new ArrayList<>();

        // The three lists grow together page by page, so index i refers to the same purchase in
        // each.
        for (int i = 0; i < itemIds.size(); i++) {
            resultRequestList.add(new ApiService.BuySubscriptionRequest(
                    purchaseDataJson.get(i),
                    purchaseSignatures.get(i)));
        }

        return resultRequestList;
    }

    /**
     * Collects all owned purchases and hands them to UserSession, which reports a status through
     * callback. Without a service it only asks the session to refresh its status, passing null
     * instead of callback.
     */
    public void syncPurchases(Context context, UserSession.SubscriptionStatusCallback callback) {
        if (billingService == null) {
            UserSession.getInstance(context).refreshSubscriptionStatus(null, context);
            return;
        }

        ArrayList<String> itemIds = new ArrayList<>();
        ArrayList<String> purchaseDataJson = new ArrayList<>();
        ArrayList<String> purchaseSignatures = new ArrayList<>();

        collectSubsPurchases(itemIds, purchaseDataJson, purchaseSignatures, null, context);
        collectInappPurchases(itemIds, purchaseDataJson, purchaseSignatures, null, context);

        UserSession.getInstance(context).buySubscriptions(itemIds, purchaseDataJson, purchaseSignatures,
                context, callback);
    }

    /**
     * Appends one page of owned subscriptions to the three lists and recurses while the service
     * returns a continuation token, so all pages land in order. A failed remote call adds nothing;
     * a non-zero response code shows a toast and stops paging.
     */
    private void collectSubsPurchases(
            ArrayList<String> itemIds,
            ArrayList<String> purchaseDataJson,
            ArrayList<String> purchaseSignatures,
            String continuationToken,
            Context context) {

        Bundle purchases = null;
        try {
            purchases = billingService.getPurchases(5, packageName, "subs", continuationToken);
        } catch (RemoteException e) {
        }

        if (purchases != null) {
            int response = purchases.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> ownedSkus = purchases.getStringArrayList(
                        "INAPP_PURCHASE_ITEM_LIST");

                ArrayList<String> purchaseDataList = purchases.getStringArrayList(
                        "INAPP_PURCHASE_DATA_LIST");

                ArrayList<String> signatureList = purchases.getStringArrayList(
                        "INAPP_DATA_SIGNATURE_LIST");

                if (ownedSkus != null) {
                    itemIds.addAll(ownedSkus);
                }

                if (purchaseDataList != null) {
                    purchaseDataJson.addAll(purchaseDataList);
                }

                if (signatureList != null) {
                    purchaseSignatures.addAll(signatureList);
                }

                String continueToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
                if (continueToken != null) {
                    collectSubsPurchases(itemIds, purchaseDataJson, purchaseSignatures,
                            continueToken, context);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.toast_failed_load_purchased_subs),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same paging as collectSubsPurchases, but for one-time products and with its own failure
     * toast.
     */
    private void collectInappPurchases(
            ArrayList<String> itemIds,
            ArrayList<String> purchaseDataJson,
            ArrayList<String> purchaseSignatures,
            String continuationToken,
            Context context) {

        Bundle purchases = null;
        try {
            purchases = billingService.getPurchases(5, packageName, "inapp", continuationToken);
        } catch (RemoteException e) {
        }

        if (purchases != null) {
            int response = purchases.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> ownedSkus = purchases.getStringArrayList(
                        "INAPP_PURCHASE_ITEM_LIST");

                ArrayList<String> purchaseDataList = purchases.getStringArrayList(
                        "INAPP_PURCHASE_DATA_LIST");

                ArrayList<String> signatureList = purchases.getStringArrayList(
                        "INAPP_DATA_SIGNATURE_LIST");

                if (ownedSkus != null) {
                    itemIds.addAll(ownedSkus);
                }

                if (purchaseDataList != null) {
                    purchaseDataJson.addAll(purchaseDataList);
                }

                if (signatureList != null) {
                    purchaseSignatures.addAll(signatureList);
                }

                String continueToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
                if (continueToken != null) {
                    collectInappPurchases(itemIds, purchaseDataJson, purchaseSignatures,
                            continueToken, context);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.toast_failed_load_purchased_inapps),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the SKU ids of owned subscriptions followed by one-time products, from the first
     * page of each only. Returns null when no service is set or a remote call fails.
     */
    private List<String> getOwnedSkus() {
        if (billingService == null) {
            return null;
        }

        try {
            Bundle ownedItems = billingService.getPurchases(5, packageName, "subs", null);
            List<String> subscriptions = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

            ownedItems = billingService.getPurchases(5, packageName, "inapp", null);
            List<String> inapps = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

            List<String> ownedSkus = new ArrayList<>();

            if (subscriptions != null) {
                ownedSkus.addAll(subscriptions);
            }

            if (inapps != null) {
                ownedSkus.addAll(inapps);
            }

            return ownedSkus;
        } catch (RemoteException e) {
        }

        return null;
    }

    /**
     * Checks the activity, the service and billing support for skuType, then needs a stored user
     * id. Without one it creates a user behind a non-cancelable progress dialog and calls itself
     * again on success. With an id it asks for a buy intent and starts it for result. Every
     * failure is tracked in Analytics, and most also show a toast.
     */
    public void launchPurchase(String sku, final String skuType, final AppCompatActivity activity) {
        final IInAppBillingService billingService = getBillingService();

        if (activity == null) {
            Analytics.trackBuyError("No activity");
            return;
        }

        if (billingService == null) {
            Toast.makeText(activity, R.string.failed_to_initiate_purchase, Toast.LENGTH_LONG).show();
            Analytics.trackBuyError("Billing service inactive");
            return;
        }

        try {
            int response = billingService.isBillingSupported(5, activity.getPackageName(), skuType);
            if (response != 0) {
                Logger.logDebug(this, "Subscription purchase is not available");
                Analytics.trackBuyError("Billing is not supported");
                Toast.makeText(activity, R.string.failed_to_purchase_not_available,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } catch (RemoteException e) {
            Logger.logError(this, "Buy subscription exception: " + e);
            Analytics.trackBuyError("Remote exception");
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String userId = UserSession.getInstance(activity).loadStoredValue(activity);
            String developerPayload;
            if (userId == null) {
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(activity.getString(R.string.starting_purchase));
                progressDialog.show();

                UserSession.getInstance(activity).createNewUser(new UserSession.UserCreatedCallback() {

                    @Override
                    public void onUserCreated(boolean isSuccess) {
                        // The dialog is dismissed only if it still has a window; either way the
                        // callback goes on to retry or report.
                        if (progressDialog.getWindow() != null) {
                            progressDialog.dismiss();
                        }

                        if (isSuccess) {
                            // Retries from the start now that a user exists, so the stored id is
                            // found on this pass.
                            launchPurchase(sku, skuType, activity);
                        } else {
                            Analytics.trackBuyError("Failed to create user");
                            Logger.logError(this, "Failed to create user");
                            Toast.makeText(activity, R.string.failed_to_create_user,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, activity);
                return;
            } else {
                // Example: stored id 42 gives the payload {"merchantId": "42"}.
                developerPayload = "{\"merchantId\": \"" + userId + "\"}";
            }

            Bundle buyIntentBundle;

            // An owned subscription, if any, is replaced by the new one
            String selectedOldSku = null;
            // Only for subscriptions, the first owned SKU whose id contains "subscription" becomes
            // the old SKU; one-time products always get a plain buy intent.
            if ("subs".equals(skuType)) {
                List<String> skuList = getOwnedSkus();
                if (skuList != null) {
                    for (String ownedSku : skuList) {
                        if (ownedSku.contains("subscription")) {
                            selectedOldSku = ownedSku;
                            break;
                        }
                    }
                }
            }

            if (selectedOldSku != null) {
                buyIntentBundle = billingService.getBuyIntentToReplaceSkus(5,
                        activity.getPackageName(),
                        Collections.singletonList(selectedOldSku),
                        sku,
                        skuType,
                        developerPayload);
            } else {
                buyIntentBundle =
                        billingService.getBuyIntent(5, activity.getPackageName(), sku, skuType,
                                developerPayload);
            }

            // A null bundle from the service leads to the NullPointerException handler below.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0 && pendingIntent != null) {
                // The activity receives the outcome of the flow under request code 1003.
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        1003,
                        new Intent(),
                        0,
                        0,
                        0
                );
            } else {
                Analytics.trackBuyError("Wrong response from billing service");
            }
        } catch (RemoteException e) {
            Logger.logError(this, "No connection: " + e);
            Analytics.trackBuyError("No connection");
            Toast.makeText(activity, R.string.no_network_connection,
                    Toast.LENGTH_LONG).show();
        } catch (IntentSender.SendIntentException e) {
            Logger.logError(this, "Unable to initiate purchase: " + e);
            Analytics.trackBuyError("Unable to initiate purchase");
            Toast.makeText(activity, R.string.failed_to_initiate_purchase, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            Logger.logError(this, "buySubscription fail: " + e);
            Analytics.trackBuyError("Failed to buy subs due to NPE");
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the purchase JSON and signature from the result intent, and the productId inside the
     * JSON; a parse failure leaves productId null. Success needs both strings and RESULT_OK. A
     * user cancel is ignored silently, and any other outcome shows a toast and tracks a failed
     * transaction.
     */
    public void handlePurchaseResult(
            int resultCode, Intent data, AppCompatActivity activity,
            final String sku) {

        String productId = null;
        String purchaseDataString = null;
        String signature = null;
        try {
            if (data != null) {
                purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");
                signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                JSONObject purchaseData = new JSONObject(purchaseDataString);
                productId = purchaseData.getString("productId");
            }
        } catch (JSONException | NullPointerException e) {
        }

        if (purchaseDataString != null && signature != null &&
                resultCode == Activity.RESULT_OK) {
            // Clears the shared loggedIn flag before the purchase sync starts.
            AppUtils.loggedIn = false;
            // Passes the flow's sku as the skuType parameter and the parsed productId as sku.
            reportPurchaseResult(sku, productId, resultCode, activity);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                    Toast.LENGTH_LONG).show();
            Analytics.trackTransaction(sku, productId, false, resultCode);
        }
    }

    /**
     * Tracks the transaction and notes whether the detail cache typed the purchased productId as
     * "subs". It then syncs purchases and judges the outcome from the status the sync returns.
     */
    private void reportPurchaseResult(final String skuType, final String sku, final int resultCode,
                                      final Context context) {
        Analytics.trackTransaction(skuType, sku, true, resultCode);

        // An id not in the cache has a null type and is handled as a one-time product.
        final boolean isSubscription = "subs".equals(getSkuType(sku));

        syncPurchases(context,
                status -> handlePurchaseOutcome(
                        context,
                        isSubscription,
                        skuType,
                        sku,
                        status
                ));
    }

    /**
     * resultCode here is the sync status: 0 is success, and 1 and 2 get their own toasts.
     * Subscriptions count as bought only if the session reports an active subscription, whatever
     * the code; one-time products rely on the code alone. Example: status 1 with no active
     * subscription shows one toast, not two, and tracks a failure with 1.
     */
    private void handlePurchaseOutcome(
            Context context, boolean isSubscription, String skuType, String sku, int resultCode) {
        boolean showGenericError = true;
        boolean showSuccess = resultCode == 0;

        if (!showSuccess) {
            switch (resultCode) {
                case 1: // NO_PURCHASE_DATA
                    Logger.logError(this, "NO_PURCHASE_DATA");
                    Toast.makeText(context, R.string.failed_to_purchase_unknown_error,
                            Toast.LENGTH_LONG).show();
                    showGenericError = false;
                    break;
                case 2: // FAILED_TO_CREATE_USER
                    Toast.makeText(context, R.string.failed_to_create_user,
                            Toast.LENGTH_LONG).show();
                    showGenericError = false;
                    break;
                default:
                    break;
            }
        }

        if (isSubscription) {
            if (UserSession.getInstance(context).isSubscriptionActive()) {
                Analytics.trackPurchase(skuType, sku, true, 0);
            } else {
                // Skipped when codes 1 or 2 already showed a specific toast, so the user sees one
                // message.
                if (showGenericError) {
                    Logger.logError(this, "NO_PURCHASE_DATA");
                    Toast.makeText(context, R.string.failed_to_purchase_unknown_error,
                            Toast.LENGTH_LONG).show();
                }
                Analytics.trackPurchase(skuType, sku, false, resultCode);
            }
        } else {
            if (showSuccess) {
                Analytics.trackPurchase(skuType, sku, true, 0);
            } else {
                Analytics.trackPurchase(skuType, sku, false, resultCode);
            }
        }
    }

    /**
     * Returns "subs", "inapp", or null for ids never loaded.
     */
    private String getSkuType(String sku) {
        return skuTypes.get(sku);
    }
}
