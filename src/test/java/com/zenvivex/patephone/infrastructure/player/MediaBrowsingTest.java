/*
 * Tests PlayerService as a media browser service used by a client in the car. connect() creates
 * the service, hands its onBind binder to the shadow context for the browser to bind, sets the
 * calling uid and package to the car's, and returns a controller on the session token. children()
 * subscribes to one parent id and waits for its items, fromCar() calls the session's callback stub
 * by reflection as a remote controller would, and playing() checks both the playback state and the
 * player notification. The user session is cleared before and after each test, and tearDown
 * disconnects the browser and destroys the service.
 */
package com.zenvivex.patephone.infrastructure.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import apiserver.ApiServer;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.cache.ListenedBookCache;
import com.zenvivex.patephone.infrastructure.cache.LocalBookCache;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * PlayerService as a media browser service, reached by a MediaBrowserCompat client (a car's media
 * screen) bound to the service's own binder.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowsingTest {
    /**
     * This package and CAR_UID are paired in the package manager in connect(), so the service sees
     * a call from this package.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    private static final int CAR_UID = 10234;
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private MediaBrowserCompat browser;

    @Before
    public void setUp() {
        UserSession.getInstance(context).clearSession(context); // no subscription left from before
    }

    @After
    public void tearDown() {
        // A browser exists only when the test called connect().
        if (browser != null) {
            browser.disconnect();
        }
        Ui.destroy(service);
        UserSession.getInstance(context).clearSession(context); // nor one left for later tests
    }

    @Test
    public void subscriberInTheCarBrowsesBothListsAndPlaysFromAnIdAndASearch() throws Exception {
        ApiServer.User user = Ui.newUser(context);
        // The account has purchased book 18, listened to 11 and 16, and a subscription ending 30
        // days from now (30 × 86,400,000 ms).
        user.sales.add(18); // the server's record of a purchase
        user.playlists.put("listened", new CopyOnWriteArrayList<>(Arrays.asList(11, 16)));
        user.subscriptionEnd = System.currentTimeMillis() + 30 * 86_400_000L;
        AtomicBoolean refreshed = new AtomicBoolean();
        // The flag is set true only when the refresh ends with error 0, so the wait below passes
        // only on success.
        UserSession.getInstance(context).refreshSubscriptionStatus(error -> refreshed.set(error == 0), context);
        Idle.until(refreshed::get);
        // Book 16 is downloaded, so it should appear under the local list.
        download(16);

        MediaControllerCompat controller = connect();
        // A subscriber's root holds just the two folders, cloud then local.
        assertEquals(Arrays.asList("cloud_id", "local_id"), ids(children(browser.getRoot())));
        List<MediaBrowserCompat.MediaItem> cloud = children("cloud_id");
        // Book 16, listened but downloaded, appears only under local; cloud holds 11 and the
        // purchased 18, sorted here, while the next line checks that the order follows the
        // listened cache.
        assertEquals(Arrays.asList("11", "18"), sorted(ids(cloud)));
        assertEquals(ids(ListenedBookCache.getInstance().readBooks(context)), ids(cloud));
        List<MediaBrowserCompat.MediaItem> local = children("local_id");
        assertEquals(Arrays.asList("16"), ids(local));
        assertEquals(ids(LocalBookCache.getInstance().readBooks(context)), ids(local));
        assertEquals("The Curious Atom", local.get(0).getDescription().getTitle().toString());

        // Plays book 18 by its media id as the car would request it, then waits for its title to
        // be playing.
        fromCar("onPlayFromMediaId", "18", null);
        Idle.until(() -> playing(controller, "Deep Time"));
        // A search query with empty extras should find and play the matching book.
        fromCar("onPlayFromSearch", "winter garden", new Bundle());
        Idle.until(() -> playing(controller, "The Winter Garden"));
    }

    @Test
    public void coverArtSettingChangedWhileTheCarIsConnectedAndNoBookIsLoaded() throws Exception {
        MediaControllerCompat controller = connect();
        // The broadcast arrives while nothing is loaded; afterwards there is still no metadata and
        // the root still answers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("coverArtPrefChanged")); // as the settings screen sends it
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.getMetadata());
        assertEquals("root_id", browser.getRoot());
    }

    @Test
    public void rootRefusesAnUnknownPackageAndAdmitsThePlatform() {
        service = Robolectric.buildService(PlayerService.class).create();
        // An unknown package gets no root, while the platform's own package under the system uid
        // gets "root_id".
        assertNull(service.get().onGetRoot("com.example.unknown", 10123, null));
        assertEquals("root_id", service.get().onGetRoot("android", Process.SYSTEM_UID, null).getRootId());
    }

    @Test
    public void nonSubscriberInTheCarGetsNoListsAndThePlayingBookStopsWithThePremiumError() throws Exception {
        ApiServer.User user = Ui.newUser(context);
        // The account has listened to book 6 but has no subscription.
        user.playlists.put("listened", new CopyOnWriteArrayList<>(Arrays.asList(6)));
        MediaControllerCompat controller = connect();
        // A non-subscriber's root has no children.
        assertEquals(Arrays.asList(), ids(children(browser.getRoot())));
        // Book 6 is waited for in the listened cache, so the play requests below are refused with
        // the book already known.
        Idle.until(() -> ListenedBookCache.getInstance().findById(6, context) != null);
        fromCar("onPlayFromMediaId", "6", null);
        fromCar("onPlayFromSearch", "lighthouse", new Bundle());
        assertNull(playerNotification()); // nothing plays

        Book book = ApiClient.getInstance().getApi().getBook("6").execute().body().getBook();
        // Playback is started by a direct play intent to the service, not through the car's
        // session.
        service.withIntent(new Intent(context, PlayerService.class).setAction("player.play")
                .putExtra("book", book).putExtra("playWhenReady", true)).startCommand(0, 1);
        Idle.until(() -> playing(controller, "The Last Lighthouse on Mars"));
        // The car's connected-status broadcast arrives while a non-subscriber is playing, which
        // should move the state to an error with the premium code and the app's no-ads message.
        context.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS")
                .putExtra("media_connection_status", "media_connected"));
        Idle.until(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(PlaybackStateCompat.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED, controller.getPlaybackState().getErrorCode());
        assertEquals(context.getString(R.string.no_car_playback_with_ads), controller.getPlaybackState().getErrorMessage());
    }

    private void download(int bookId) throws Exception {
        Book book = ApiClient.getInstance().getApi().getBook(Integer.toString(bookId)).execute().body().getBook();
        // DownloadManager runs with the intent Ui.download builds for the book, and the wait ends
        // when the book reports itself downloaded.
        Robolectric.buildService(DownloadManager.class, Ui.download(book)).create().startCommand(0, 1);
        Idle.until(() -> book.isDownloaded(context));
    }

    /** Binds the car's media browser (its own package and uid) to the service, as the platform binds it. */
    private MediaControllerCompat connect() throws InterruptedException {
        service = Robolectric.buildService(PlayerService.class).create();
        ComponentName name = new ComponentName(context, PlayerService.class);
        // Registering the service's binder for its component makes the browser's bind connect
        // straight to it.
        shadowOf(context).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        shadowOf(context.getPackageManager()).setPackagesForUid(CAR_UID, CAR);
        // With the calling uid set, the service's checks on the caller see the car's uid, which
        // the package manager maps to CAR.
        ShadowBinder.setCallingUid(CAR_UID);
        // The wrapper only changes the package name, so the browser identifies itself as the car's
        // package.
        Context car = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return CAR;
            }
        };
        AtomicBoolean connected = new AtomicBoolean();
        browser = new MediaBrowserCompat(car, name, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }
        }, null);
        browser.connect();
        Idle.until(connected::get);
        // The controller is built on the session token received over the connection, as a car's
        // controller would be.
        return new MediaControllerCompat(context, browser.getSessionToken());
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) throws InterruptedException {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> items = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.set(children);
            }
        });
        Idle.until(() -> items.get() != null);
        // Unsubscribing after the items arrive lets a later call subscribe to the same parent with
        // a fresh callback.
        browser.unsubscribe(parentId);
        return items.get();
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            // Books and media items both map to string ids, so browsed lists compare with the
            // caches; book 16 gives "16".
            ids.add(item instanceof Book ? Integer.toString(((Book) item).getBookId())
                    : ((MediaBrowserCompat.MediaItem) item).getMediaId());
        }
        return ids;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts the strings in natural order, so "18" follows "11".
        copy.sort(null);
        return copy;
    }

    private Notification playerNotification() {
        // The player posts its notification under id 1; null means nothing is playing.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Calls the session's callback as the platform does for a controller in the car. */
    private void fromCar(String method, String argument, Bundle extras) {
        // The session's callback stub is reached by reflection through the service's mediaSession
        // field and the framework session it wraps.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mediaSession");
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // The stub's method is called with the car's package, the two int values and the car's
        // uid, then the argument and extras.
        ReflectionHelpers.callInstanceMethod(callback, method, ClassParameter.from(String.class, CAR),
                ClassParameter.from(int.class, 4321), ClassParameter.from(int.class, CAR_UID),
                ClassParameter.from(String.class, argument), ClassParameter.from(Bundle.class, extras));
        // The main looper is drained so the session's callback has run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The session's state as the car's controller reads it, and the title its notification shows. */
    private boolean playing(MediaControllerCompat controller, String title) {
        Notification notification = playerNotification();
        PlaybackStateCompat state = controller.getPlaybackState();
        // Both the notification and the playback state can be absent before playback, so each is
        // null-checked before being compared.
        return notification != null && title.equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
                && state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }
}
