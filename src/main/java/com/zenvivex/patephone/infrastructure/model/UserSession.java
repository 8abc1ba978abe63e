/*
 * Keeps the user's session as a process-wide singleton: the user id and ad token, both mirrored in
 * Prefs, plus the subscription expiry, pending subscription info and site-account flag. Each
 * network method enqueues a Retrofit call, and its callback updates these fields and Prefs, then
 * reports through a nested callback interface and/or a local "subs_state_changed" or
 * "profile_loaded" broadcast. Purchases go through buySubscriptions, which logs in with receipts
 * when there is no user id and otherwise syncs them; both paths end in refreshSubscriptionStatus.
 * fetchToken creates an anonymous user first when none exists, and clearSession wipes fields,
 * caches and stored prefs.
 */
package com.zenvivex.patephone.infrastructure.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.cache.FavoritesCache;
import com.zenvivex.patephone.infrastructure.cache.HistoryManager;
import com.zenvivex.patephone.infrastructure.cache.ListenedBookCache;
import com.zenvivex.patephone.infrastructure.cache.LocalBookCache;
import com.zenvivex.patephone.infrastructure.util.Analytics;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Logger;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSession {
    /**
     * Loaded from the access-token pref. Null means no account exists yet: purchases then take the
     * receipt-login path and fetchToken creates a user first.
     */
    private String userId;
    /**
     * Loaded from the ad-token pref. hasPendingLogin treats a non-null value with no active
     * subscription as pending.
     */
    private String authToken;
    /**
     * Set only from an active server status, or cleared by clearSession. isSubscriptionActive
     * compares it with the current time.
     */
    private Date expiryDate;
    /**
     * Not persisted; it is replaced on every successful status refresh, even with null, and starts
     * null after each restart.
     */
    private PendingSubscription subscriptionInfo = null;
    private boolean siteAccount;

    /**
     * volatile so the double-checked lookup in getInstance never returns a half-built object.
     */
    private static volatile UserSession instance;

    /**
     * Restores the session from Prefs, so a restart keeps the user without any network call.
     */
    private UserSession(Context context) {
        this.userId = Prefs.getAccessToken(context);
        this.authToken = Prefs.getAdToken(context);
        this.siteAccount = Prefs.isSiteAccount(context);
        this.expiryDate = Prefs.getExpirationDate(context);
    }

    /**
     * The lock is taken only while no instance exists yet. The context is used only by the call
     * that builds the instance; every later call ignores it.
     */
    public static UserSession getInstance(Context context) {
        UserSession localInstance = instance;
        if (localInstance == null) {
            synchronized (UserSession.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UserSession(context);
                }
            }
        }
        return localInstance;
    }

    public boolean isSiteAccount() {
        return siteAccount;
    }

    public PendingSubscription getSubscriptionInfo() {
        return subscriptionInfo;
    }

    public interface SubscriptionStatusCallback {
        // 0 when the status was loaded, 1 on failure
        void onSubscriptionStatusLoaded(int error);
    }

    /**
     * Reports whether an ad token was obtained and stored.
     */
    public interface TokenCallback {
        void onTokenReceived(boolean success);
    }

    /**
     * For the external-token login, this fires before the follow-up status refresh has finished.
     */
    public interface UserCreatedCallback {
        void onUserCreated(boolean success);
    }

    /**
     * Builds data/signature requests paired by index and picks the path by userId. Without a user,
     * it logs in with the receipts; with one, it syncs them to the existing account.
     */
    public void buySubscriptions(List<String> inappDataSignature, ArrayList<String> inappDataList, ArrayList<String> inappDataSignatureList, Context context, SubscriptionStatusCallback callback) {
        if (userId == null) {
            List<ApiService.BuySubscriptionRequest> subscriptionRequests = new ArrayList<>();
            if (inappDataSignature != null) {
                for (int i = 0; i < inappDataSignature.size(); i++) {
                    String data = inappDataList.get(i);
                    String signature = inappDataSignatureList.get(i);
                    subscriptionRequests.add(new ApiService.BuySubscriptionRequest(data, signature));
                }
            }
            // With no user and nothing to send, no request is made and neither the callback nor a
            // broadcast fires.
            if (subscriptionRequests.size() > 0) {
                loginWithReceipts(subscriptionRequests, callback, context);
            }
        } else {
            submitPurchases(inappDataList, inappDataSignatureList, callback, context);
        }
    }

    /**
     * Sends the pairs to the current account. Any parsed body counts as success and leads to a
     * status refresh before the callback, even when the server reports an error other than
     * account_inconsistency. HTTP errors and network failures report 1.
     */
    private void submitPurchases(List<String> inappDataList,
                                    List<String> inappDataSignatureList,
                                    final SubscriptionStatusCallback callback,
                                    final Context context) {
        List<ApiService.BuySubscriptionRequest> subscriptions = new ArrayList<>();
        for (int i = 0; i < inappDataList.size(); i++) {
            String data = inappDataList.get(i);
            String signature = inappDataSignatureList.get(i);
            subscriptions.add(new ApiService.BuySubscriptionRequest(data, signature));
        }
        ApiClient.getInstance().getApi().syncInAppPurchases(subscriptions).enqueue(new Callback<SubscriptionStateResponse>() {
            @Override
            public void onResponse(Call<SubscriptionStateResponse> call, Response<SubscriptionStateResponse> response) {
                boolean isSuccess = false;
                if (response.isSuccessful()) {
                    SubscriptionStateResponse subscriptionState = response.body();
                    if (subscriptionState != null) {
                        if (subscriptionState.isSuccess()) {
                            SubscriptionStatus subscriptionStatus = subscriptionState.getSubscriptionStatus();
                            // An inactive status leaves the stored expiry untouched, so a
                            // previously saved date keeps counting until it passes.
                            if (subscriptionStatus.isActive()) {
                                long endTime = subscriptionStatus.getEnd();
                                expiryDate = new Date(endTime);
                                Prefs.setExpirationDate(expiryDate, context);
                            }
                        } else {
                            String error = subscriptionState.getMessage();
                            if (error != null) {
                                // The receipts belong to another account. The local session is
                                // wiped and the same receipts are used for a fresh login, whose
                                // outcome then drives the callback.
                                if ("account_inconsistency".equals(error)) {
                                    clearSession(context);
                                    loginWithReceipts(subscriptions, callback, context);
                                    // Returning here skips the callback and broadcast below; the
                                    // login path handles those instead.
                                    return;
                                }
                            }
                        }
                        isSuccess = true;
                    }
                }

                if (isSuccess) {
                    // The lambda reports 0 whatever the refresh result. Because the refresh also
                    // broadcasts on its own success, listeners then receive subs_state_changed
                    // twice. If userId is empty, the refresh returns at once and neither the
                    // callback nor this broadcast fires.
                    refreshSubscriptionStatus(error -> {
                        if (callback != null) {
                            callback.onSubscriptionStatusLoaded(0);
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
                    }, context);
                } else {
                    if (callback != null) {
                        callback.onSubscriptionStatusLoaded(1);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
                }

            }

            @Override
            public void onFailure(Call<SubscriptionStateResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onSubscriptionStatusLoaded(1);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
            }
        });
    }

    /**
     * Logs in using the receipts. On success it stores the token, merchant id and site flag, then
     * hands the callback to refreshSubscriptionStatus. On every failure path the callback is not
     * called.
     */
    private void loginWithReceipts(List<ApiService.BuySubscriptionRequest> subscriptions,
                                   final SubscriptionStatusCallback callback,
                                   final Context context) {
        ApiClient.getInstance().getApi().loginWithPlay(subscriptions).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    if (loginResponse != null) {
                        if (loginResponse.isSuccess()) {
                            // The token must be stored as the user id before refreshing, because
                            // refreshSubscriptionStatus returns early while userId is empty.
                            setUserId(loginResponse.getToken(), context);
                            Prefs.setMerchantId(loginResponse.getMerchantId(), context);
                            // Kept both in memory and in prefs, so the constructor restores it
                            // after a restart.
                            siteAccount = loginResponse.isSiteAccount();
                            Prefs.setSiteAccount(siteAccount, context);
                            refreshSubscriptionStatus(callback, context);
                            // No broadcast here; the refresh sends one when it succeeds.
                            return;
                        } else {
                            String error = loginResponse.getMessage();
                            if (error != null) {
                                if ("account_inconsistency".equals(error)) {
                                    // The session is cleared even when the feedback form is
                                    // throttled, so a later buySubscriptions call takes the
                                    // receipt-login path again.
                                    clearSession(context);
                                    long currentTime = new Date().getTime();
                                    long diff = currentTime - AppUtils.lastCheckTime;
                                    // toMinutes truncates: 299999 ms since the last check gives 4
                                    // and opens nothing, while 300000 ms gives 5.
                                    long minutesPassed = TimeUnit.MILLISECONDS.toMinutes(diff);
                                    // open the feedback form at most once every 5 minutes
                                    if (minutesPassed >= 5) {
                                        AppUtils.lastCheckTime = currentTime;
                                        // The message lists the current time in epoch milliseconds
                                        // and one order id per receipt, so the purchases can be
                                        // identified.
                                        StringBuilder messageBuilder = new StringBuilder();
                                        messageBuilder.append(context.getString(R.string.account_inconsistency_header));
                                        messageBuilder.append("\n");
                                        messageBuilder.append(context.getString(R.string.purchase_timestamp));
                                        messageBuilder.append(" ");
                                        messageBuilder.append(currentTime);
                                        messageBuilder.append("\n");
                                        messageBuilder.append(context.getString(R.string.purchases_list));
                                        messageBuilder.append("\n");
                                        for (ApiService.BuySubscriptionRequest subscription: subscriptions) {
                                            String orderId = null;
                                            String data = subscription.getData();
                                            // Receipt data is parsed as JSON for its orderId. When
                                            // parsing fails, the key is missing or its value is
                                            // empty, the raw data string is listed instead.
                                            try {
                                                JSONObject json = new JSONObject(data);
                                                orderId = json.getString("orderId");
                                            } catch (JSONException ignore) {
                                            } finally {
                                                if (TextUtils.isEmpty(orderId)) {
                                                    orderId = data;
                                                }
                                            }
                                            messageBuilder.append(orderId);
                                            messageBuilder.append("\n");
                                        }
                                        Intent intent = new Intent(context, FeedbackActivity.class);
                                        intent.putExtra("message", messageBuilder.toString());
                                        intent.putExtra("include_details", true);
                                        context.startActivity(intent);
                                    }
                                    // Returns without broadcasting, unlike the other failure paths
                                    // in this method.
                                    return;
                                }
                            }
                        }
                    }
                }

                // Reached for HTTP errors, empty bodies and other server errors. Listeners are
                // told to re-read state even though nothing changed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) { Logger.logError(this, "Failed to login with receipts: " + t);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
            }
        });
    }

    /**
     * Fetches the current status for the signed-in user. On success it replaces subscriptionInfo,
     * moves the expiry when the status is active, reports 0 and broadcasts. On failure it reports
     * 1 without broadcasting. With an empty userId it returns at once and never calls the
     * callback.
     */
    public void refreshSubscriptionStatus(final SubscriptionStatusCallback callback, Context context) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        ApiClient.getInstance().getApi().getSubscriptionStatus().enqueue(new Callback<SubscriptionStateResponse>() {
            @Override
            public void onResponse(Call<SubscriptionStateResponse> call, Response<SubscriptionStateResponse> response) {
                boolean success = false;
                if (response.isSuccessful()) {
                    SubscriptionStateResponse info = response.body();
                    if (info != null && info.isSuccess()) {
                        success = true;
                        subscriptionInfo = info.getSubscriptionInfo();

                        SubscriptionStatus subscriptionStatus = info.getSubscriptionStatus();
                        // Same rule as the purchase sync: an inactive status leaves expiryDate as
                        // it was.
                        if (subscriptionStatus.isActive()) {
                            long endTime = subscriptionStatus.getEnd();
                            expiryDate = new Date(endTime);
                            Prefs.setExpirationDate(expiryDate, context);
                        }
                    }
                }
                if (success) {
                    if (callback != null) {
                        callback.onSubscriptionStatusLoaded(0);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
                } else {
                    if (callback != null) {
                        callback.onSubscriptionStatusLoaded(1);
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionStateResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onSubscriptionStatusLoaded(1);
                }
            }
        });
    }

    /**
     * Switches the session to the account behind an external token. userId and authToken are
     * nulled while the call runs, so refreshSubscriptionStatus and refreshProfile skip and
     * fetchToken would create a new user meanwhile. The previous values are kept so they can be
     * restored on failure.
     */
    public void authenticateSiteUser(String token, final UserCreatedCallback callback, final Context context) {
        final String previousUserId = userId;
        userId = null;
        final String previousAuthToken = authToken;
        authToken = null;

        ApiClient.getInstance().getApi().loginWithExternalToken(token).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                boolean success = false;
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    if (loginResponse != null && loginResponse.isSuccess()) {
                        success = true;
                        // Wipes the old account's caches and prefs before storing the new login.
                        // clearSession also nulls userId, so setUserId must come after it.
                        clearSession(context);
                        setUserId(loginResponse.getToken(), context);
                        Prefs.setMerchantId(loginResponse.getMerchantId(), context);
                        siteAccount = loginResponse.isSiteAccount();
                        Prefs.setSiteAccount(siteAccount, context);

                        // Broadcasts both events whatever the refresh result, unless the new token
                        // is empty, in which case the refresh never runs this lambda.
                        // onUserCreated below fires before the refresh completes.
                        refreshSubscriptionStatus(error -> {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("profile_loaded"));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subs_state_changed"));
                        }, context);
                    } else {
                        Logger.logError(this, "Failed to auth site user");
                        // Only the in-memory fields are restored. Prefs were not touched on this
                        // path and still hold the old values.
                        userId = previousUserId;
                        authToken = previousAuthToken;
                    }
                    if (callback != null) {
                        callback.onUserCreated(success);
                    }
                } else {
                    // Reading the error body can throw. The finally block turns a null or empty
                    // message into "Unknown error" in every case.
                    String errorMessage = null;
                    ResponseBody body = response.errorBody();
                    try {
                        errorMessage = body != null ? body.string() : "Unknown error";
                    } catch (IOException e) {
                        errorMessage = TextUtils.isEmpty(errorMessage) ? "Unknown error" : errorMessage;
                    } finally {
                        errorMessage = TextUtils.isEmpty(errorMessage) ? "Unknown error" : errorMessage;
                    }
                    Logger.logError(this, "Failed to request site user: " + errorMessage);
                    userId = previousUserId;
                    authToken = previousAuthToken;

                    if (callback != null) {
                        callback.onUserCreated(success);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Logger.logError(this, "Failed to request site user: " + t);
                userId = previousUserId;
                authToken = previousAuthToken;

                if (callback != null) {
                    callback.onUserCreated(false);
                }
            }
        });
    }

    /**
     * Keeps the field and the access-token pref in step; passing null signs the user out in both
     * places.
     */
    public void setUserId(String userId, Context context) {
        this.userId = userId;
        Prefs.setAccessToken(this.userId, context);
    }

    /**
     * Drops the auth token the server no longer knows, in memory and in the prefs.
     */
    public void clearAuthToken(Context context) {
        // Only userId and its pref are cleared; authToken and the ad-token pref keep their values.
        setUserId(null, context);
    }

    public void createNewUser(UserCreatedCallback callback, Context context) {
        // Registers an anonymous user. A network failure reports false to the callback, without
        // analytics.
        ApiClient.getInstance().getApi().createNewUser("").enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                boolean success = false;
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    if (loginResponse != null && loginResponse.isSuccess()) {
                        success = true;
                        setUserId(loginResponse.getToken(), context);
                        Prefs.setMerchantId(loginResponse.getMerchantId(), context);
                        siteAccount = loginResponse.isSiteAccount();
                        Prefs.setSiteAccount(siteAccount, context);
                    } else {
                        Logger.logError(this, "Failed to create new user");
                    }
                    // An HTTP success with a missing or failed body is tracked with a generic
                    // message, while the HTTP-error branch below tracks the server's error text.
                    String errorMessage = !success ? "Unknown error" : null;
                    Analytics.trackNewUserRequest(success, errorMessage);
                    if (callback != null) {
                        callback.onUserCreated(success);
                    }
                } else {
                    String errorMessage = null;
                    ResponseBody body = response.errorBody();
                    try {
                        errorMessage = body != null ? body.string() : "Unknown error";
                    } catch (IOException e) {
                        errorMessage = TextUtils.isEmpty(errorMessage) ? "Unknown error" : errorMessage;
                    } finally {
                        errorMessage = TextUtils.isEmpty(errorMessage) ? "Unknown error" : errorMessage;
                    }
                    Logger.logError(this, "Failed to create new user: " + errorMessage);
                    Analytics.trackNewUserRequest(false, errorMessage);
                    if (callback != null) {
                        callback.onUserCreated(success);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onUserCreated(false);
                }
            }
        });
    }

    /**
     * Makes sure an account exists before asking for an ad token. With a null userId it creates an
     * anonymous user first and requests the token only if that succeeds; a failed creation reports
     * false. An empty but non-null userId goes straight to the token request.
     */
    public void fetchToken(TokenCallback callback, Context context) {
        if (userId == null) {
            createNewUser(success -> {
                if (success) {
                    requestToken(callback, context);
                } else {
                    if (callback != null) {
                        callback.onTokenReceived(false);
                    }
                }
            }, context);
        } else {
            requestToken(callback, context);
        }
    }

    /**
     * Stores the returned ad token in both the field and the prefs. A non-success reply, an empty
     * body or a network failure reports false and leaves the old token in place.
     */
    private void requestToken(final TokenCallback callback, final Context context) {
        ApiClient.getInstance().getApi().getAdToken().enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse tokenResponse = response.body();
                    if (tokenResponse != null && tokenResponse.isSuccess()) {
                        authToken = tokenResponse.getAdToken();
                        Prefs.setAdToken(authToken, context);
                        if (callback != null) {
                            callback.onTokenReceived(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onTokenReceived(false);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onTokenReceived(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onTokenReceived(false);
                }
            }
        });
    }

    /**
     * Returns the merchant id saved by the login paths or by refreshProfile.
     */
    public String loadStoredValue(Context context) {
        return Prefs.getMerchantId(context);
    }

    /**
     * Resets every in-memory field and empties the listened, local-book, history and favorites
     * caches, then clears the matching prefs. The push preference is left as is. Login paths store
     * the new token only after calling this.
     */
    public void clearSession(Context context) {
        userId = null;
        authToken = null;
        expiryDate = null;
        subscriptionInfo = null;
        siteAccount = false;
        ListenedBookCache.getInstance().clear(context);
        LocalBookCache.getInstance().clear(context);
        HistoryManager.getInstance().clear(context);
        FavoritesCache.getInstance().clear(context);
        Prefs.setAccessToken(null, context);
        Prefs.setAdToken(null, context);
        Prefs.setMerchantId(null, context);
        Prefs.setExpirationDate((Date) null, context);
        Prefs.setSiteAccount(false, context);
    }

    /**
     * Reconciles the push setting with the server, with the local pref winning. Pref on and server
     * off sends true; pref off and server on sends false; equal values are simply written back. A
     * non-empty merchant id from the server replaces the stored one. profile_loaded is broadcast
     * after any HTTP response, even an error, but not on a network failure.
     */
    public void refreshProfile(Context context) {
        if (userId == null) {
            return;
        }

        ApiClient.getInstance().getApi().getSettings().enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful()) {
                    ProfileResponse profileResponse = response.body();
                    if (profileResponse != null && profileResponse.getProfile() != null) {
                        boolean receivePushNotifications = profileResponse.getProfile().receivePushNotifications;
                        boolean receivePushPref = Prefs.isReceivePush(context);
                        if (receivePushPref && !receivePushNotifications) {
                            updateProfileSetting(true, context);
                        } else if (!receivePushPref && receivePushNotifications) {
                            updateProfileSetting(false, context);
                        } else {
                            Prefs.setReceivePush(receivePushNotifications, context);
                        }

                        String merchantId = profileResponse.getProfile().merchantId;
                        if (!TextUtils.isEmpty(merchantId)) {
                            Prefs.setMerchantId(merchantId, context);
                        }
                    }
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("profile_loaded"));
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Sends a profile with only the push flag set and stores the flag the server echoes back, so
     * the pref follows the server's accepted value. profile_loaded fires only when a profile comes
     * back; failures are silent.
     */
    public void updateProfileSetting(boolean pushEnabled, Context context) {
        ProfileResponse.Profile profile = new ProfileResponse.Profile();
        profile.receivePushNotifications = pushEnabled;

        ApiClient.getInstance().getApi().updateSettings(profile).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful()) {
                    ProfileResponse profileResponse = response.body();
                    if (profileResponse != null && profileResponse.getProfile() != null) {
                        boolean receivePushNotifications = profileResponse.getProfile().receivePushNotifications;
                        Prefs.setReceivePush(receivePushNotifications, context);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("profile_loaded"));
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
            }
        });
    }

    /**
     * True only while the stored expiry lies strictly after the current time; false when there is
     * no expiry.
     */
    public boolean isSubscriptionActive() {
        if (expiryDate != null) {
            Date currentDate = new Date();
            return expiryDate.after(currentDate);
        }
        return false;
    }

    /**
     * True when an ad token is held but no subscription is active.
     */
    boolean hasPendingLogin() {
        if (!isSubscriptionActive() && authToken != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the ad token in memory and in prefs together, as requestToken does.
     */
    public void setAdToken(String authToken, Context context) {
        this.authToken = authToken;
        Prefs.setAdToken(this.authToken, context);
    }

    public String getAdToken() {
        return authToken;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getUserId() {
        return userId;
    }
}
