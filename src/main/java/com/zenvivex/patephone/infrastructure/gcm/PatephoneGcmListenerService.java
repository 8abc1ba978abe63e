/*
 * Turns incoming GCM push messages into a tray notification that opens MainActivity. onCreate
 * registers the notification channel on Android O and later, before any message arrives.
 * onMessageReceived checks the payload, records an AppsFlyer event with the route, and passes the
 * body, route and id to showNotification. That method keeps the route only if it has a known type,
 * puts the route and id into the Intent extras, and posts under a fixed id, so a newer message
 * replaces the older one in the tray.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.ui.MainActivity;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.Map;

public class PatephoneGcmListenerService extends GcmListenerService {
    private static final int GCM_NOTIFICATION_ID = 2;
    private static final String COMMON_NOTIFICATION_CHANNEL_ID =
            "common_notifications_channel";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages without a nested notification bundle are dropped. Only the body text is read
        // from that bundle; route and id come from the top-level data.
        Bundle notification = data.getBundle("notification");
        if (notification == null) {
            // There is no notification payload, ignoring the message
            return;
        }

        String message = notification.getString("body");
        String route = data.getString("route");
        long id = 0;
        // The id may arrive as a String or a Long, so the string "15" gives 15. Any other type, or
        // a missing key, leaves it at 0.
        if (data.get("id") instanceof String) {
            id = Long.valueOf(data.getString("id", "0"));
        } else if (data.get("id") instanceof Long) {
            id = data.getLong("id", 0);
        }

        // Both body and route are required here, but the route is validated only later, so an
        // unknown route still produces a notification, just without routing.
        if (message == null || route == null) {
            return;
        }
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_destination_a", route);
        AppsFlyerLib.getInstance().trackEvent(this,  "af_opened_from_push_notification", eventValues);
        showNotification(message, route, id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O. The builder below refers to this channel id, which
        // NotificationCompat ignores on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                    .NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string
                    .common_notifications_channel_description);
            NotificationChannel notificationChannel = new NotificationChannel
                    (COMMON_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
        }
    }


    /**
     * Show notification in system tray, handling internal route if passed
     */
    private void showNotification(String message, String route, long id) {
        // Only the first two segments are checked. "book/123" keeps the route, "book" alone or
        // "song/5" clears it, and "author/7/x" passes because extra segments are not inspected.
        String[] routeSegments = route.split("/");
        if (routeSegments.length > 1) {
            String type = routeSegments[0];
            String value = routeSegments[1];
            if (!(type.length() > 0 && value.length() > 0 && ("book".equals(type) || "genre"
                    .equals(type) || "collection".equals(type) || "author".equals(type) || "reader"
                    .equals(type) || "url".equals(type) || "ads".equals(type) || "screen".equals
                    (type)))) {
                // incorrect route
                route = null;
            }
        } else {
            route = null;
        }

        // Placing the route data into the Intent
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an already running MainActivity is brought forward and
        // receives this Intent instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id", id);
        if (route != null) {
            intent.putExtra("route", route);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap delivers the route and id of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, COMMON_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(GCM_NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
