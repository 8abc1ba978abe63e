// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (Play services are not
// served): an empty request and the "no fill" error code the stand-in ad formats report.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The ad request succeeded, but no ad was returned (the stand-in network has none). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
