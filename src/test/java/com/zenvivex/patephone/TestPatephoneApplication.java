package com.zenvivex.patephone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiserver.ApiServer;

import com.android.vending.billing.PlayStoreStandIn;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric uses this in place of PatephoneApplication for every test and the start launcher:
 * it plays the device's part first (a Dalvik VM to libraries that ask, so Retrofit answers on the
 * main thread as on a device; the API stand-in on this machine with the API setting pointed at it;
 * the Play Store's billing service; Picasso's provider), then runs the app's own start. A test ends
 * once the app's API calls are answered, so no answer lands on the main looper of the next test.
 */
public class TestPatephoneApplication extends PatephoneApplication implements TestLifecycleApplication {
    public static ApiServer server;
    public static PlayStoreStandIn store;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so libraries that read it during the app's start see it.
        System.setProperty("java.vm.name", "Dalvik");
        resetLocalBroadcasts();
        // The static server outlives the per-test application, so it starts once per JVM. Port 0
        // takes a free port. The API and status properties are pointed at it only then.
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("patephone.api", server.baseUrl());
            System.setProperty("patephone.status", server.baseUrl());
        }
        store = new PlayStoreStandIn(this);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Registered before super.onCreate, as a device creates content providers before
        // Application.onCreate runs.
        Robolectric.setupContentProvider(PicassoProvider.class);
        super.onCreate();
    }

    /**
     * Each test is a new process on a device: services an earlier test left running are gone, and
     * so are their local-broadcast receivers.
     */
    private static void resetLocalBroadcasts() {
        try {
            // Clearing the static singleton makes the next getInstance build a new manager with no
            // receivers. A missing field fails the start outright.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Idle.until(Ui::apiIdle);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
