// Stand-in for Google Mobile Ads' com.google.android.gms.ads.formats.NativeAd (Play services are
// not served): only the nested Image type the app reads an ad's icon through. The stand-in ad
// network never delivers a native ad, so no Image is ever made.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
