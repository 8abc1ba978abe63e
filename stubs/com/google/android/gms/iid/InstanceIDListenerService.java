// Stand-in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService (Play
// services are not served): starting it with action "com.google.android.gms.iid.InstanceID" calls
// onTokenRefresh (the stand-in's tokens never change on their own), then it stops itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
