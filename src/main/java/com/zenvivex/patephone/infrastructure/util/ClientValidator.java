package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which media browser clients may connect to the player service: the app itself, the
 * platform, Android Auto and Wear OS. Any other package is refused.
 */
public class ClientValidator {
    private static final String PLATFORM_PACKAGE = "android";
    private static final List<String> CLIENT_PACKAGES = Arrays.asList(
            "com.google.android.projection.gearhead", "com.google.android.wearable.app");

    private final String ownPackage;
    private final int ownUid;

    public ClientValidator(Context context) {
        this.ownPackage = context.getPackageName();
        this.ownUid = Process.myUid();
    }

    /**
     * The package name and uid are those the media browser framework reports for the caller.
     */
    public boolean isAllowed(Context context, String callerPackage, int callerUid) {
        if (callerUid == ownUid || ownPackage.equals(callerPackage)) {
            return true;
        }
        return callerUid == Process.SYSTEM_UID || PLATFORM_PACKAGE.equals(callerPackage)
                || CLIENT_PACKAGES.contains(callerPackage);
    }
}
