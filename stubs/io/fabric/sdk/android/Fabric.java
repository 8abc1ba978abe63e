// Stand-in for Fabric (not served): no crash reporting service; with() only keeps the kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    /**
     * Starts no kits, unlike Fabric.
     */
    public static void with(Context context, Kit... kits) {
        Fabric.kits = kits;
    }
}
