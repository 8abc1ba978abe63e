// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (Play services
// are not served; no network). A message is delivered by starting the service with action
// "com.google.android.c2dm.intent.RECEIVE" and the message as extras: "from" is the sender, every
// other extra is the data bundle handed to onMessageReceived (a notification payload as a Bundle
// under "notification"). For example, in a Robolectric test:
//   Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
//   i.putExtra("from", "/topics/all"); i.putExtra("notification", bundleWithBody);
//   i.putExtra("route", "book/1"); i.putExtra("id", "7");
//   Robolectric.buildService(PatephoneGcmListenerService.class, i).create().startCommand(0, 1);
// As the real service does, it stops itself once the message is handled.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // Called here on the main thread; Play services' GcmListenerService calls it on a
            // background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
