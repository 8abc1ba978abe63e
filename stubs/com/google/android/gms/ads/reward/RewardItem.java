// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardItem (Play services are
// not served): a type only (the stand-in network never rewards).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
