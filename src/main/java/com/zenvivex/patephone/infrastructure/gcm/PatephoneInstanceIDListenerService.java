/*
 * When the GCM token changes, starts RegistrationIntentService so the new token is fetched, sent
 * to the server and subscribed to topics.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PatephoneInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // upon GCM registration token update, start registration service
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
