/*
 * Turns a headset-unplug broadcast into an app-local "player.command" broadcast carrying
 * "player.force_pause".
 */
package com.zenvivex.patephone.infrastructure.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class HeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            boolean hasStateExtra = intent.hasExtra("state");
            // Only a "state" extra of 0, meaning unplugged, counts; a plug-in (1) or a missing
            // extra, read as -1, sends nothing.
            boolean isHeadsetPlugOut = (hasStateExtra
                && (intent.getIntExtra("state", -1) == 0));

            if (isHeadsetPlugOut) {
                Intent playerIntent = new Intent("player.command");
                playerIntent.putExtra("player.command", "player.force_pause");
                LocalBroadcastManager.getInstance(context).sendBroadcast(playerIntent);
            }
        }
    }
}
