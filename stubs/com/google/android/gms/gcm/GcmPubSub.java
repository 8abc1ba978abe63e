// Stand-in for Google Play services' com.google.android.gms.gcm.GcmPubSub (Play services are not
// served; no network): subscribe records the topic for the token in this install's
// SharedPreferences "gcm_pubsub_stand_in" (key = token, value = set of topics).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class GcmPubSub {

    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");
    private static GcmPubSub instance;

    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getSharedPreferences("gcm_pubsub_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The extras argument is ignored and no IOException is ever thrown here, while the library's
     * subscribe sends a blocking request to the server and throws IOException when that fails.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid appInstanceToken: " + registrationToken);
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (preferences) {
            Set<String> topics = new HashSet<>(preferences.getStringSet(registrationToken, new HashSet<>()));
            topics.add(topic);
            preferences.edit().putStringSet(registrationToken, topics).apply();
        }
    }
}
