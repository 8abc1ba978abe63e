// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.UnifiedNativeAd (Play services
// are not served): the members the app reads. Abstract as in the library; the stand-in ad network
// never loads one, so no instance exists.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract NativeAd.Image getIcon();

    public abstract void destroy();
}
