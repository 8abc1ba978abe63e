package com.zenvivex.patephone.infrastructure.billing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.util.Analytics;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Interstitial and rewarded ads for listening without a subscription. Listening seconds are
 * counted in Prefs' test counter; once they reach adThreshold minutes an interstitial is due and
 * is shown if one is loaded, which resets the counter. While no ad is loaded nothing is held back:
 * playback goes on and the ad waits for a later check.
 */
public class AdsManager {
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * createChannel and deleteChannel must use the same id, or delete leaves the channel in place.
     */
    private static final String ADS_CHANNEL_ID = "ads_channel";

    /**
     * Minutes of listening between two interstitials; set back to 20 when a new book is opened.
     */
    public static int adThreshold = 20;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile AdsManager instance = null;

    private Context context;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;

    public static AdsManager getInstance() {
        // Reads the field once into a local, so the fast path costs a single volatile read.
        AdsManager localInstance = instance;
        if (localInstance == null) {
            synchronized (AdsManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AdsManager();
                }
            }
        }
        return localInstance;
    }

    private AdsManager() {
    }

    /**
     * The application context; the ads are created on the first load after it is set.
     */
    public void setContext(Context context) {
        // Keeps the application context rather than the one passed, so the singleton holds no
        // activity. A null argument throws here.
        this.context = context.getApplicationContext();
    }

    public void createChannel() {
        // Channels exist only from Android O on. Below that, and before setContext, this does
        // nothing.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(ADS_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.ads_notifications_channel_description));
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void deleteChannel() {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.deleteNotificationChannel(ADS_CHANNEL_ID);
        }
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public boolean isRewardedLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    /**
     * Starts loading the asked formats that are neither loaded nor loading. The end of a rewarded
     * load, successful or not, is broadcast as "ads_manager_rewarded_loaded".
     */
    public void loadAds(boolean rewarded, boolean interstitial) {
        if (context == null) {
            return;
        }
        if (interstitial) {
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
                interstitialAd.setAdListener(interstitialListener);
            }
            // The isLoading check keeps a second request from starting while one is still in
            // flight.
            if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
        if (rewarded) {
            if (rewardedVideoAd == null) {
                // The rewarded ad comes from MobileAds as one shared instance. It is created once
                // and then reused.
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
                rewardedVideoAd.setRewardedVideoAdListener(rewardedListener);
            }
            // Only isLoaded is checked, so a call during a running rewarded load requests it
            // again.
            if (!rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.loadAd(REWARDED_AD_UNIT_ID, new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Shows the interstitial if one is loaded; otherwise starts loading one.
     */
    public void showInterstitial() {
        if (isInterstitialLoaded()) {
            Analytics.trackAdmobEvent("Interstitial shown");
            interstitialAd.show();
        } else {
            // Nothing is shown on this call; the load only makes an ad ready for a later one.
            loadAds(false, true);
        }
    }

    /**
     * Shows the loaded ad of the asked kind, or tells the user that none is available.
     */
    public void showAdOrNotify(boolean rewarded) {
        if (rewarded && isRewardedLoaded()) {
            Analytics.trackAdmobEvent("Rewarded shown");
            rewardedVideoAd.show();
        } else if (!rewarded && isInterstitialLoaded()) {
            // Goes through showInterstitial so the same analytics event is tracked.
            showInterstitial();
        } else if (context != null) {
            // Without a context from setContext nothing is shown at all.
            Toast.makeText(context, R.string.ad_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whether playback may start now and the ad come later. False only when an interstitial is due
     * and loaded: it is shown and playback waits for the user to start it again.
     */
    public boolean shouldDelayAd() {
        // The threshold is in seconds: adThreshold 20 gives 1200.
        if (context == null || !isInterstitialLoaded()
                || Prefs.getTestCounter(context) < adThreshold * 60L) {
            return true;
        }
        // Reset before showing, so the next period starts from zero however the ad ends.
        Prefs.setTestCounter(0L, context);
        showInterstitial();
        return false;
    }

    /**
     * Adds the listening seconds counted since the last check. Returns true when an interstitial
     * was due and shown, so playback must pause; a due ad that is not loaded yet starts loading.
     */
    public boolean checkAndShowAd(int countedSeconds, boolean force) {
        if (context == null) {
            return false;
        }
        // The seconds are added even when force is set; force only skips the threshold check.
        long counter = Prefs.incrementTestCounter(countedSeconds, context);
        // With adThreshold 20, a counter of 1190 plus 15 counted seconds is 1205, which is due.
        if (!force && counter < adThreshold * 60L) {
            return false;
        }
        if (isInterstitialLoaded()) {
            Prefs.setTestCounter(0L, context);
            showInterstitial();
            return true;
        }
        // The counter is left as it is, so the ad stays due and a later check shows it once
        // loaded.
        loadAds(false, true);
        return false;
    }

    private final AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Analytics.trackAdmobAvailable("Interstitial", true);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Analytics.trackAdmobError("Interstitial failed to load", errorCode);
        }

        @Override
        public void onAdClosed() {
            // the next one is loaded right away
            loadAds(false, true);
        }
    };

    private final RewardedVideoAdListener rewardedListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            Analytics.trackAdmobAvailable("Rewarded", true);
            // Both outcomes broadcast, so a receiver waiting on the load stops waiting either way.
            notifyRewardedLoadFinished();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Analytics.trackAdmobError("Rewarded failed to load", errorCode);
            notifyRewardedLoadFinished();
        }

        @Override
        public void onRewardedVideoAdClosed() {
        }

        @Override
        public void onRewarded(RewardItem reward) {
            // the reward is a full period without interstitials
            if (context != null) {
                Prefs.setTestCounter(0L, context);
            }
        }
    };

    private void notifyRewardedLoadFinished() {
        if (context != null) {
            // A local broadcast, delivered only to receivers in this process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ads_manager_rewarded_loaded"));
        }
    }
}
