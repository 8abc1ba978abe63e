// Stand-in for Crashlytics (not served): the kit the app starts through Fabric; reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
