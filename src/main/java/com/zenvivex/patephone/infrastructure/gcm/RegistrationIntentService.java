/*
 * Fetches the GCM registration token on the IntentService worker thread, reports it to the app's
 * server and subscribes it to the "all" topic. It then broadcasts REGISTRATION_COMPLETE locally
 * whether or not any step succeeded. The server call is asynchronous, so the topic subscription
 * and the broadcast do not wait for it. The token is stored in Prefs only after the server
 * confirms it.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.util.Logger;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationIntentService extends IntentService {
    public static final String REGISTRATION_COMPLETE = "gcm_registration_complete";
    private static final String[] TOPICS = {
            "all"
    };

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception, such as an IOException from the token fetch or subscription, skips the
        // remaining steps but still reaches the broadcast below.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(
                    getString(R.string.gcm_defaultSenderId), "GCM", null);
            Logger.logDebug(this, "GCM Registration Token received");

            sendRegistrationToServer(token);
            subscribeTopics(token);
        } catch (Exception e) {
            // Registration failures are ignored.
        }

        // Notify listeners that registration has finished.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(final String token) {
        if (token == null || token.length() <= 0) {
            return;
        }

        // The server receives the new token together with the one stored in Prefs, which is the
        // last token it accepted. Prefs is updated only when the HTTP call succeeds and its body
        // also reports success, so a failure leaves the old token in place for the next attempt.
        ApiClient.getInstance().getApi().registerGcmToken(token, Prefs.getGcmToken(this),
                "9.6.3 (242)")
                .enqueue(new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call,
                                                   Response<BaseResponse> response) {
                                if (response.isSuccessful()) {
                                    BaseResponse baseResponse = response.body();
                                    if (baseResponse != null && baseResponse.isSuccess()) {
                                        Prefs.setGcmToken(token, RegistrationIntentService.this);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                            }
                        }
                );
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubsub = GcmPubSub.getInstance(this);
        // Each topic name is prefixed to form a topic path, so "all" becomes "/topics/all".
        for (String topic : TOPICS) {
            pubsub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
