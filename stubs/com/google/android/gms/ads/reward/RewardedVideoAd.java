// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd (Play services
// are not served): the calls the app makes. The instance MobileAds hands out has no ads.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest adRequest);

    boolean isLoaded();

    void show();
}
