/*
 * Sends app usage events to YandexMetrica, one static method per kind of event. Each method builds
 * a fresh map of named parameters from its arguments and reports it under a fixed event name, so
 * calls share no state and can come in any order. The event and parameter names are constants, so
 * a key such as Source or Product ID is spelled the same across events. Three methods report under
 * the same Admob event name and differ only in the extra parameters they attach.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.model.Subscription;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    /**
     * These are the event names passed to reportEvent; changing one of these strings makes later
     * events arrive under the new name.
     */
    private static final String BUY_SUBS_EVENT = "Buy subscription button";
    private static final String PROCESS_ERROR_EVENT = "Buy process error";
    private static final String TRANSACTION_EVENT = "Transaction";
    private static final String PURCHASE_EVENT = "Purchase";
    private static final String PLAYBACK_STARTED_EVENT = "Playback started";
    private static final String ADMOB_EVENT = "Admob event";
    private static final String ADMOB_AVAILABLE_EVENT = "Admob available";
    private static final String FULL_ACCESS_DLG_ACTION_EVENT = "Full access dialog action";
    private static final String DOWNLOAD_TO_EXTERNAL_EVENT = "Download to external";
    private static final String DOWNLOAD_ACTION = "Download button action";
    private static final String USER_REQUEST_FINISHED = "New user request finished";

    /**
     * These parameter keys are shared across events; Product ID carries store product ids for
     * billing events and a book id for playback events.
     */
    private static final String SOURCE_PARAM = "Source";
    private static final String PRODUCT_ID_PARAM = "Product ID";
    private static final String STREAMING_PARAM = "Stream";
    private static final String EVENT_PARAM = "Event";
    private static final String TYPE_PARAM = "Type";
    private static final String SUCCESS_PARAM = "Success";
    private static final String ERROR_PARAM = "Error";
    private static final String ACTION_PARAM = "Action";
    private static final String RESULT_CODE_PARAM = "Result code";
    private static final String BOOK_STATE_PARAM = "Book state";
    private static final String PARAM_PARAM = "Param";

    /**
     * The product id is read from the subscription, so a null subscription throws here before
     * anything is reported.
     */
    public static void trackBuySubscription(String source, Subscription subscription) {
        Map<String, Object> params = new HashMap<>();
        params.put(SOURCE_PARAM, source);
        params.put(PRODUCT_ID_PARAM, subscription.getProductId());

        YandexMetrica.reportEvent(BUY_SUBS_EVENT, params);
    }

    /**
     * This method is package-private, like trackTransaction and trackPurchase, so only code in
     * this package can report billing outcomes.
     */
    static void trackBuyError(String errorValue) {
        Map<String, Object> params = new HashMap<>();
        params.put(ERROR_PARAM, errorValue);

        YandexMetrica.reportEvent(PROCESS_ERROR_EVENT, params);
    }

    /**
     * A null productId still sends the event, with a placeholder product id and Success forced to
     * false whatever was passed. This way every transaction attempt arrives with the same four
     * keys.
     */
    static void trackTransaction(String source, String productId, boolean success, int resultCode) {
        if (productId != null) {
            Map<String, Object> params = new HashMap<>();
            params.put(SOURCE_PARAM, source);
            params.put(PRODUCT_ID_PARAM, productId);
            params.put(SUCCESS_PARAM, success);
            params.put(RESULT_CODE_PARAM, resultCode);

            YandexMetrica.reportEvent(TRANSACTION_EVENT, params);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put(SOURCE_PARAM, source);
            params.put(PRODUCT_ID_PARAM, "No product ID");
            params.put(SUCCESS_PARAM, false);
            params.put(RESULT_CODE_PARAM, resultCode);

            YandexMetrica.reportEvent(TRANSACTION_EVENT, params);
        }
    }

    static void trackPurchase(String source, String productId, boolean success, int resultCode) {
        Map<String, Object> params = new HashMap<>();
        params.put(SOURCE_PARAM, source);
        params.put(PRODUCT_ID_PARAM, productId);
        params.put(SUCCESS_PARAM, success);

        // A result code of 0 is left out: a purchase with code 0 carries only Source, Product ID
        // and Success, while code 7 would also add Result code.
        if (resultCode != 0) {
            params.put(RESULT_CODE_PARAM, resultCode);
        }

        YandexMetrica.reportEvent(PURCHASE_EVENT, params);
    }

    public static void trackDownloadAction(String bookState, String source) {
        Map<String, Object> params = new HashMap<>();
        params.put(BOOK_STATE_PARAM, bookState);
        params.put(SOURCE_PARAM, source);

        YandexMetrica.reportEvent(DOWNLOAD_ACTION, params);
    }

    /**
     * The book id goes under the shared Product ID key as an int rather than a string.
     */
    public static void trackPlaybackStarted(int bookId, boolean streaming) {
        Map<String, Object> params = new HashMap<>();
        params.put(PRODUCT_ID_PARAM, bookId);
        params.put(STREAMING_PARAM, streaming);

        YandexMetrica.reportEvent(PLAYBACK_STARTED_EVENT, params);
    }

    /**
     * Success is always sent; Error is attached only when it is non-null and non-empty.
     */
    public static void trackNewUserRequest(boolean success, String error) {
        Map<String, Object> params = new HashMap<>();
        params.put(SUCCESS_PARAM, success);

        if (!TextUtils.isEmpty(error)) {
            params.put(ERROR_PARAM, error);
        }

        YandexMetrica.reportEvent(USER_REQUEST_FINISHED, params);
    }

    /**
     * An empty or null event still reports the Admob event, just with an empty parameter map.
     */
    public static void trackAdmobEvent(String event) {
        Map<String, Object> params = new HashMap<>();

        if (!TextUtils.isEmpty(event)) {
            params.put(EVENT_PARAM, event);
        }

        YandexMetrica.reportEvent(ADMOB_EVENT, params);
    }

    /**
     * This works like trackAdmobEvent, but it always adds the flag under Param, even when the
     * event text is missing.
     */
    public static void trackAdmobEventWithFlag(String event, boolean flag) {
        Map<String, Object> params = new HashMap<>();

        if (!TextUtils.isEmpty(event)) {
            params.put(EVENT_PARAM, event);
        }

        params.put(PARAM_PARAM, flag);

        YandexMetrica.reportEvent(ADMOB_EVENT, params);
    }

    /**
     * This reports under the same Admob event name; the int code goes under Error, a key that
     * other events fill with text.
     */
    public static void trackAdmobError(String event, int error) {
        Map<String, Object> params = new HashMap<>();

        if (!TextUtils.isEmpty(event)) {
            params.put(EVENT_PARAM, event);
        }

        params.put(ERROR_PARAM, error);

        YandexMetrica.reportEvent(ADMOB_EVENT, params);
    }

    public static void trackAdmobAvailable(String type, boolean available) {
        Map<String, Object> params = new HashMap<>();
        params.put(TYPE_PARAM, type);
        params.put("Available", available);

        YandexMetrica.reportEvent(ADMOB_AVAILABLE_EVENT, params);
    }

    public static void trackFullAccessAction(String source, String action) {
        Map<String, Object> params = new HashMap<>();
        params.put(ACTION_PARAM, action);
        params.put(SOURCE_PARAM, source);

        YandexMetrica.reportEvent(FULL_ACCESS_DLG_ACTION_EVENT, params);
    }

    /**
     * The lowercase external key differs from the capitalised keys used by every other event here.
     */
    public static void trackDownloadToExternal(boolean external) {
        Map<String, Object> params = new HashMap<>();
        params.put("external", external);

        YandexMetrica.reportEvent(DOWNLOAD_TO_EXTERNAL_EVENT, params);
    }
}
