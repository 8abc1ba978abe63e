/*
 * Checks, under Robolectric, that the app registers its push token with the test server at start
 * and again on a token refresh, and that a failed registration keeps the stored token so the next
 * attempt sends it as the old one. It also checks that tapping a push notification opens the
 * route's screen in both a new and a running MainActivity, and that app-scheme links resolve to
 * MainActivity. register() drives each registration: it runs a trigger, takes the queued
 * RegistrationIntentService start, runs that service, and waits on the server. The tests share the
 * static TestPatephoneApplication.server, reading its devices, requests and pushTracks and setting
 * its failStatus, which must go back to 0 so later tests talk to a working server.
 */
package com.zenvivex.patephone.infrastructure.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.iid.InstanceID;
import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorLoadingFragment;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.catalog.GenreFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;
import com.zenvivex.patephone.ui.feed.FeedFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Device registration at start and on a token refresh, push messages opening their screen from the
 * notification, and links in the app's own scheme opened from outside.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp") // a screen tall enough to show a book's similar books too
public class PushAndLinksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the server's own list, so the sizes read later reflect registrations as the server
     * records them.
     */
    private final List<Map<String, Object>> devices = TestPatephoneApplication.server.devices;

    @Test
    public void startRegistersTheTokenAndATokenRefreshRegistersItAgainWithTheOldOne() throws Exception {
        // Starting the app is what queues the registration service here, so register below is
        // given a trigger that does nothing.
        Ui.start();
        // The token the registration should send is the one InstanceID hands out for the app's
        // sender id.
        String token = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_defaultSenderId), "GCM", null);
        Map<String, Object> registered = register(() -> { });
        assertEquals(token, registered.get("token"));
        assertNull(registered.get("oldToken")); // first start: nothing registered before
        assertEquals("9.6.3 (242)", registered.get("version"));
        // The token is stored in Prefs only after the registration, so the test waits for that
        // before seeding an older one.
        Idle.until(() -> token.equals(Prefs.getGcmToken(context)));

        // An older token in Prefs stands for the one the server already knows, and should come
        // back as oldToken.
        Prefs.setGcmToken("token-before-refresh", context); // the token the server knows from before
        // Starting the InstanceID listener service with the InstanceID action acts as the token
        // refresh that queues registration again.
        registered = register(() -> Robolectric.buildService(PatephoneInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1));
        assertEquals(token, registered.get("token"));
        assertEquals("token-before-refresh", registered.get("oldToken"));
        Idle.until(() -> token.equals(Prefs.getGcmToken(context)));
    }

    @Test
    public void failedRegistrationKeepsTheOldTokenToSendNextTime() throws Exception {
        Prefs.setGcmToken("token-of-failed-turn", context);
        // With a failing status set, the server records no device, so register returns null; the
        // finally block clears it even if an assertion fails.
        TestPatephoneApplication.server.failStatus = 503;
        try {
            Ui.start();
            assertNull(register(() -> { }));
        } finally {
            TestPatephoneApplication.server.failStatus = 0;
        }
        // Draining the main looper lets any failure callback run before the stored token is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-of-failed-turn", Prefs.getGcmToken(context));

        Map<String, Object> registered = register(() -> Robolectric.buildService(PatephoneInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1));
        // The token kept after the failure is sent as oldToken on the next registration.
        assertEquals("token-of-failed-turn", registered.get("oldToken"));
    }

    @Test
    public void pushOpensTheScreenOfItsRouteInANewAndInARunningMainActivity() throws Exception {
        Prefs.setGcmToken("push-device-token", context);
        // One activity stays running across all routes so each tapped intent also goes through its
        // new-intent path.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        for (String route : new String[] {"book/7", "genre/11", "collection/2", "author/103"}) {
            // A distinct id per push keeps tracks from earlier loop turns out of the count.
            String pushId = String.valueOf(System.nanoTime());
            Intent tapped = tapPushNotification(route, pushId);

            MainActivity started = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
            assertOpened(started, route);
            running.newIntent(tapped);
            assertOpened(running.get(), route);
            // The tapped intent was delivered twice, to a new activity and to the running one, so
            // the test waits for two tracks with this push id.
            Idle.until(() -> pushTracks(pushId) == 2);
        }
    }

    @Test
    public void appSchemeLinkFromOutsideStartsMainActivityOnItsScreen() throws Exception {
        Intent link = Ui.link("author/103/Mira%20Solenne")
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);

        // The explicit component comes from the resolution, so the activity built is the one the
        // link's filter picked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                link.setClassName(context, target.activityInfo.name)).setup().get();
        assertOpened(activity, "author/103");
        // The encoded name in the link, "Mira%20Solenne", arrives decoded as "Mira Solenne".
        assertEquals("Mira Solenne", Ui.screen(activity).getArguments().getString("authorName"));

        // Each route here has an id that is not a number, and each is expected to fall back to the
        // feed screen.
        for (String route : new String[] {"book/seven", "genre/x", "collection/2a", "reader/abc"}) { // ids that are not numbers
            MainActivity started = Robolectric.buildActivity(MainActivity.class, Ui.link(route)).setup().get();
            assertEquals(route, FeedFragment.class, Ui.screen(started).getClass());
        }
    }

    /** Runs what starts RegistrationIntentService, then that service; returns what the server took in. */
    private Map<String, Object> register(Runnable trigger) throws Exception {
        // Taken before the trigger runs, so devices.get(before) is the first device the server
        // records after it.
        int before = devices.size();
        long asked = registerRequests();
        trigger.run();
        Intent registration = nextStartedService(RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Because && binds tighter than ||, the wait ends once a device is added or, while the
        // server is failing, once a new register request has reached it.
        Idle.until(() -> devices.size() > before
                || TestPatephoneApplication.server.failStatus != 0 && registerRequests() > asked);
        return devices.size() > before ? devices.get(before) : null;
    }

    private static long registerRequests() {
        return TestPatephoneApplication.server.requests.stream()
                .filter(r -> "/client-api/device/register".equals(r.get("path"))).count();
    }

    private Intent nextStartedService(Class<?> service) {
        // Each service start taken from the queue is consumed, including any of other services
        // skipped on the way; an empty queue ends the loop with the AssertionError.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    /** Delivers a GCM message, then taps the notification it posts; returns the intent it starts. */
    private Intent tapPushNotification(String route, String pushId) throws Exception {
        Bundle notification = new Bundle();
        notification.putString("body", "Listen to " + route);
        // The intent carries the receive action, sender, notification bundle, route and push id.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/all")
                .putExtra("notification", notification).putExtra("route", route).putExtra("id", pushId);
        // The service is destroyed after handling the message, so each push runs in a fresh
        // instance.
        Robolectric.buildService(PatephoneGcmListenerService.class, message).create().startCommand(0, 1).destroy();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must still exist after the push, so a user's settings for it are not lost.
        assertNotNull(manager.getNotificationChannel("common_notifications_channel")); // kept, with the user's settings for it
        // The push service posts its notification under id 2.
        Notification posted = shadowOf(manager).getNotification(2);
        // Sending the notification's PendingIntent acts as the tap; Robolectric records the
        // activity it starts, and the next line reads it back.
        posted.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        return tapped;
    }

    private int pushTracks(String pushId) {
        // A track counts only with this push's id and the device token seeded at the start of the
        // push test.
        return (int) TestPatephoneApplication.server.pushTracks.stream()
                .filter(t -> pushId.equals(t.get("pushId")) && "push-device-token".equals(t.get("token"))).count();
    }

    /** The screen in the container is the one the route names, and it shows its books. */
    private static void assertOpened(MainActivity activity, String route) throws InterruptedException {
        assertEquals(route, shown(activity));
        // More than one book title in the screen's view means its list has loaded.
        Idle.until(() -> Ui.texts(Ui.screen(activity).getView(), R.id.book_title).size() > 1);
    }

    /** The route of the screen in the container, as the app's links name it. */
    private static String shown(MainActivity activity) {
        // Pending fragment transactions run first, so a screen replaced by a new intent is already
        // in the container.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment screen = Ui.screen(activity);
        Bundle args = screen.getArguments();
        if (screen instanceof BookFragment) {
            // Each branch rebuilds the route from the fragment's arguments in the link form, e.g.
            // a BookFragment for book 7 gives "book/7".
            return "book/" + ((Book) args.getSerializable("arg-book")).getBookId();
        } else if (screen instanceof GenreFragment) {
            return "genre/" + ((Genre) args.getSerializable("arg-genre")).getGenreId();
        } else if (screen instanceof CollectionFragment) {
            return "collection/" + ((BookCollection) args.getSerializable("arg-collection")).getCollectionId();
        } else if (screen instanceof AuthorLoadingFragment) {
            return "author/" + args.getInt("authorId");
        }
        // Any other screen yields its toString, so a failed assertion names the screen that was
        // shown.
        return String.valueOf(screen);
    }
}
