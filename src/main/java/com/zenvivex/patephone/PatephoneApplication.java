/*
 * Starts the app's process-wide services once, in onCreate, and keeps a weak handle on whichever
 * MainActivity is in the foreground. onCreate first activates analytics, crash reporting and
 * install attribution. It then opens the progress store and fills static fields in AppUtils. Last
 * it initialises the ApiClient singleton with the application context, so code that runs later can
 * use these without a Context of its own. The registered lifecycle callbacks set the handle when a
 * MainActivity resumes and clear it when any activity pauses; getCurrentActivity reads it.
 */
package com.zenvivex.patephone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PatephoneApplication extends MultiDexApplication {

    /**
     * Static so any code can reach the foreground MainActivity; held weakly so this long-lived
     * field does not keep a destroyed activity in memory.
     */
    private static WeakReference<MainActivity> currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize AppMetrica
        final YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");
        YandexMetrica.activate(getApplicationContext(), configBuilder.build());
        // Passing the Application lets the analytics library observe every activity's lifecycle by
        // itself.
        YandexMetrica.enableActivityAutoTracking(this);
        // Initialize Crashlytics
        Fabric.with(getApplicationContext(), new Crashlytics());

        // setup AppsFlyer
        AppsFlyerConversionListener afConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionFailure(String s) {}

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {}

            @Override
            public void onAttributionFailure(String s) {}

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {}
        };

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", afConversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

        // The progress store is opened on every start; the old database's progress is copied into
        // it once, on the first start that finds the key-value store not yet in use.
        ProgressStore.getInstance().init(this);
        if (!Prefs.isKvDb(this)) {
            ProgressStore.getInstance().migrateLegacyDatabase(this);
        }

        AppUtils.updateUserAgent();
        // Read after init and startTracking above, and cached in AppUtils so later code does not
        // need a Context to get it.
        AppUtils.appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        AppUtils.connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Given the application context rather than an activity, so the client is not tied to any
        // one screen.
        ApiClient.getInstance().init(getApplicationContext());

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof MainActivity) {
                    currentActivity = new WeakReference<>(((MainActivity)activity));
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {
                // Clears on the pause of any activity, not only a MainActivity, so the handle is
                // set only between a MainActivity's resume and the next pause.
                if (currentActivity != null) {
                    currentActivity.clear();
                    currentActivity = null;
                }
            }
            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        });
    }

    public static MainActivity getCurrentActivity() {
        // Returns null before the first MainActivity resume, after any pause, or once the weak
        // reference has been collected, so callers must check for null.
        return currentActivity != null ? currentActivity.get() : null;
    }
}
