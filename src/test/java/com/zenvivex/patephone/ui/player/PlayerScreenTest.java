/*
 * Robolectric tests of playback from the book screen through PlayerService. They cover the
 * controls, the media notification, headset keys, the sleep timer, the contents screen and
 * bookmarks, progress migrated from an older database, and the locked stream without a purchase.
 * start registers a local broadcast receiver whose fields keep the last position and state the
 * service broadcast, and most checks read those fields after advance moves the main looper's
 * clock. play opens a book by link, taps Play and starts the service with Ui.runPlayer, which the
 * helpers call again whenever a step may have started the service. The returned controller is kept
 * in a field so that tearDown can destroy it.
 */
package com.zenvivex.patephone.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import apiserver.ApiServer;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.storage.BookmarkDatabase;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The player screen, opened by Play on the book screen, and PlayerService behind it. The player
 * stand-in plays by the main looper's clock, which the tests advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class PlayerScreenTest {
    private final ApiServer server = TestPatephoneApplication.server;
    private ActivityController<MainActivity> controller;
    /**
     * Null until a step starts the service. Ui.runPlayer takes the previous controller and returns
     * the one to keep.
     */
    private ServiceController<PlayerService> service;
    /** What the service last broadcast: position in seconds, player state, play-when-ready. */
    private long seconds = -1;
    /**
     * The tests expect 3 while the book is loaded, whether playing or paused, and 1 once stopped.
     */
    private int state;
    private boolean playWhenReady;
    /**
     * Receives the two actions that start filters for. Any intent that is not a position change is
     * read as a state change.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("playerPositionChanged".equals(intent.getAction())) {
                seconds = intent.getLongExtra("seconds", -1);
            } else {
                state = intent.getIntExtra("playerState", 1); // stopped: playerPlaying false alone
                playWhenReady = intent.getBooleanExtra("playWhenReady", false);
            }
        }
    };

    @Test
    public void controlsActOnThePlayingBook() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        user.sales.add(25); // the server's record of a purchase; chapters at 0, 7:30, 15:00, 22:30
        View screen = play(activity, 25);
        assertEquals("Small Hours", Ui.text(screen, R.id.title_label));
        // Waits for the cover request to reach the server.
        Idle.until(() -> Ui.requested("/images/book/25/"));
        Idle.until(() -> "Opening".equals(Ui.text(screen, R.id.current_chapter_label)));

        // Ten seconds of playback at normal speed move the position to 10.
        advance(10);
        assertEquals(10, seconds);
        assertEquals("0:10", Ui.text(screen, R.id.current_time));
        assertEquals("1:00:13", Ui.text(screen, R.id.remain_time)); // the stand-in's 57,975 bytes last 3,623 s
        // Forward jumps 30 s, from 10 to 40, and backward jumps back 30 s, to 10.
        screen.findViewById(R.id.forward).performClick();
        advance(0);
        assertEquals(40, seconds);
        screen.findViewById(R.id.backward).performClick();
        advance(0);
        assertEquals(10, seconds);

        // Next chapter moves from 10 s to the second chapter at 7:30, which is 450 s. Previous
        // chapter then goes from 450 to the start of the first chapter, 0.
        screen.findViewById(R.id.next_chapter).performClick();
        advance(0);
        assertEquals(450, seconds);
        assertEquals("Chapter 2", Ui.text(screen, R.id.current_chapter_label));
        screen.findViewById(R.id.previous_chapter).performClick();
        advance(0);
        assertEquals(0, seconds);

        SeekBar bar = screen.findViewById(R.id.progress_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Runs the full drag sequence so the seek happens on release. 900 s is 15:00, the start of
        // the third chapter.
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 900, true);
        drag.onStopTrackingTouch(bar);
        advance(0);
        assertEquals(900, seconds);
        assertEquals("Chapter 3", Ui.text(screen, R.id.current_chapter_label));

        // One tap raises the speed from 1x to 1.25x.
        screen.findViewById(R.id.button_speed).performClick();
        assertEquals("1.25x", Ui.text(screen, R.id.button_speed));
        advance(4); // 5 s of the book at 1.25x

        // Pausing keeps the book loaded (state 3) with play-when-ready off and saves 905 s
        // locally, which is 900 plus 4 s at 1.25x. The same value then reaches the server.
        screen.findViewById(R.id.play_toggle).performClick();
        service = Ui.runPlayer(service);
        advance(0);
        assertEquals(3, state);
        assertTrue(!playWhenReady);
        assertEquals(activity.getString(R.string.play), screen.findViewById(R.id.play_toggle).getContentDescription());
        assertEquals(905, ProgressStore.getInstance().getPlayProgress(25));
        Idle.until(() -> user.progress.getOrDefault(25, 0.0) == 905);

        screen.findViewById(R.id.button_share).performClick();
        // Share starts a chooser, and the text to share is in the wrapped intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://audiobook-site.example/book/25", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        MainActivity activity = start();
        Ui.newUser(activity).sales.add(24);
        View screen = play(activity, 24);
        // The timer button starts TimerActivity, which the test builds from the captured intent.
        screen.findViewById(R.id.button_timer_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, pick).setup().get();
        shadowOf((ListView) timer.findViewById(R.id.timer_options)).performItemClick(1); // 5 minutes
        assertTrue(timer.isFinishing());
        controller.pause().resume(); // back on the player screen
        assertEquals("05:00", Ui.text(screen, R.id.button_timer));

        // After 299 of the 300 seconds, playback goes on with one second left.
        advance(299);
        assertTrue(playWhenReady);
        assertEquals("00:01", Ui.text(screen, R.id.button_timer));
        // The last second ends the timer. Playback stops, the service stops itself and the timer
        // label is hidden.
        advance(1);
        assertEquals(1, state);
        assertTrue(!playWhenReady);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.GONE, screen.findViewById(R.id.button_timer).getVisibility());
    }

    @Test
    public void contentsListChaptersAndBookmarksAndATapSeeksThere() throws Exception {
        MainActivity activity = start();
        Ui.newUser(activity).sales.add(22); // chapters at 0, 9:00, 18:00, 27:00
        View screen = play(activity, 22);
        // Three forward jumps of 30 s put the position at 90 s, where the bookmark is made. The
        // contents screen later shows it as 1:30.
        for (int i = 0; i < 3; i++) screen.findViewById(R.id.forward).performClick();
        advance(0);
        // Opened here first, so the test's reads never race the saver thread creating the table.
        assertEquals(0, bookmarks(activity, 22));
        // Bookmark opens a dialog that asks for a name. Confirming it saves the bookmark, and the
        // wait covers the worker thread.
        screen.findViewById(R.id.button_bookmark).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Harbour");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        assertEquals(activity.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        Idle.until(() -> bookmarks(activity, 22) == 1);

        ContentsActivity contents = openContents(activity, screen);
        View chapters = contents.findViewById(R.id.contents_pager);
        // Ui.texts reads the whole pager, so only the first four titles, the chapters, are
        // compared.
        assertEquals(Arrays.asList("Opening", "Chapter 2", "Chapter 3", "Chapter 4"),
                Ui.texts(chapters, R.id.entry_title).subList(0, 4));
        // Chapter 3 starts at 18:00, which is 1080 s. Picking it seeks there and closes the
        // contents screen.
        Ui.row(chapters, R.id.entry_title, "Chapter 3").performClick();
        advance(0);
        assertEquals(1080, seconds);
        assertTrue(contents.isFinishing());

        contents = openContents(activity, screen);
        ViewPager pager = contents.findViewById(R.id.contents_pager);
        // Page 1 of the contents pager lists the bookmarks.
        pager.setCurrentItem(1);
        Idle.until(() -> Ui.texts(pager, R.id.entry_title).contains("Harbour"));
        assertTrue(Ui.texts(pager, R.id.entry_time).contains("1:30"));
        // Tapping the bookmark seeks back to its 90 s.
        Ui.row(pager, R.id.entry_title, "Harbour").performClick();
        advance(0);
        assertEquals(90, seconds);
    }

    @Test
    public void notificationAndMediaKeysControlPlayback() throws Exception {
        MainActivity activity = start();
        Ui.newUser(activity).sales.add(23); // chapters at 0, 15:00, 30:00, 45:00
        play(activity, 23);
        // The buttons press media keys, which the session turns into fast forward, rewind, pause, play.
        Notification shown = notification();
        assertEquals("Tales from the Attic", shown.extras.getString(Notification.EXTRA_TITLE));
        // By index, action 0 rewinds, 1 toggles play and 2 fast-forwards. Forward from 0 lands at
        // 30 s, and rewind goes from 30 back to 0.
        press(shown.actions[2]);
        assertEquals(30, seconds);
        press(shown.actions[0]);
        assertEquals(0, seconds);
        press(shown.actions[1]);
        assertTrue(!playWhenReady);
        // Once playback is paused, the middle action's title turns to Play.
        assertEquals(activity.getString(R.string.play), notification().actions[1].title.toString());
        press(notification().actions[1]);
        Idle.until(() -> state == 3 && playWhenReady);

        // Presses within one window are counted together. The second chapter of book 23 starts at
        // 15:00, which is 900 s.
        key(KeyEvent.KEYCODE_HEADSETHOOK, 2); // next chapter
        assertEquals(900, seconds);
        key(KeyEvent.KEYCODE_HEADSETHOOK, 3); // previous chapter
        assertEquals(0, seconds);
        key(KeyEvent.KEYCODE_HEADSETHOOK, 1); // pause
        assertTrue(!playWhenReady);
        key(KeyEvent.KEYCODE_HEADSETHOOK, 1); // play
        assertTrue(playWhenReady);

        // Back leaves the player, and the notification's content intent then brings back the
        // player screen for the same book.
        activity.onBackPressed();
        controller.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
        activity.getSupportFragmentManager().executePendingTransactions();
        service = Ui.runPlayer(service);
        View screen = activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG).getView();
        assertEquals("Tales from the Attic", Ui.text(screen, R.id.title_label));

        // A headset-unplug broadcast with state 0 pauses playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        advance(0);
        assertTrue(!playWhenReady);
        notification().deleteIntent.send(); // the paused notification swiped away
        service = Ui.runPlayer(service);
        advance(0);
        // Swiping away the paused notification stops the player, the service stops itself and the
        // notification is removed.
        assertEquals(1, state);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(null, notification());
    }

    @Test
    public void progressIsTakenOverSavedSentAndResumedAndListeningTimeIsSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication(); // an older version kept positions in storage.db
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("storage.db"), null);
        // Creates the older books table, with timestamp columns, holding 600 s for book 26 at
        // schema version 2.
        legacy.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY, bookid INTEGER, state INTEGER,"
                + " play_progress INTEGER, down_progress INTEGER, localtimestamp INTEGER, servertimestamp INTEGER)");
        legacy.execSQL("INSERT INTO books (bookid, state, play_progress, down_progress, localtimestamp, servertimestamp)"
                + " VALUES (26, 0, 600, 0, 1, 0)");
        legacy.setVersion(2);
        legacy.close();
        // Set to false before onCreate runs again, which makes this start count as the first one
        // after the update.
        Prefs.setKvDb(false, app);
        RuntimeEnvironment.getApplication().onCreate(); // the first start after the update

        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        user.sales.add(26);
        View screen = play(activity, 26);
        assertEquals(600, seconds); // taken over from storage.db
        Thread.sleep(2000); // listening time is counted by the wall clock
        advance(30); // and sent every 30 s
        screen.findViewById(R.id.play_toggle).performClick();
        service = Ui.runPlayer(service);
        advance(0);
        // 30 s of playback after 600 gives 630, which is saved locally and then on the server.
        assertEquals(630, ProgressStore.getInstance().getPlayProgress(26));
        Idle.until(() -> user.progress.getOrDefault(26, 0.0) == 630);
        // Looks for a listening-time record for book 26 with this user's token, of kind ad, and
        // lasting at least the 2 s slept.
        Idle.until(() -> server.stats.stream().anyMatch(s -> Integer.valueOf(26).equals(s.get("product_id"))
                && user.token.equals(s.get("token")) && "ad".equals(s.get("kind")) && (int) s.get("duration") >= 2));

        notification().deleteIntent.send(); // stopped; the next start of the book resumes
        service = Ui.runPlayer(service);
        // The service is destroyed and cleared so that play starts a fresh one, which must resume
        // at 630.
        service.destroy();
        service = null;
        play(activity, 26);
        assertEquals(630, seconds);
    }

    @Test
    public void positionsKeptByAnOlderVersionWithoutTimestampsAreTakenOver() throws Exception {
        Context app = RuntimeEnvironment.getApplication(); // storage.db of a version before the timestamps
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("storage.db"), null);
        // Creates a version 1 table without timestamp columns, and its position must still be
        // read.
        legacy.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY, bookid INTEGER, state INTEGER,"
                + " play_progress INTEGER, down_progress INTEGER)");
        legacy.execSQL("INSERT INTO books (bookid, state, play_progress, down_progress) VALUES (26, 0, 600, 0)");
        legacy.setVersion(1);
        legacy.close();
        Prefs.setKvDb(false, app);
        RuntimeEnvironment.getApplication().onCreate(); // the first start after the update
        assertEquals(600, ProgressStore.getInstance().getPlayProgress(26));
    }

    @Test
    public void withoutPurchaseOrSubscriptionTheFullStreamStaysLocked() throws Exception {
        MainActivity activity = start();
        Ui.newUser(activity);
        // Passing false means the wait expects the book loaded but not playing, since the offer
        // dialog comes up instead.
        play(activity, 10, false);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.get_full_access_dialog_title),
                ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Not now"
        advance(0);
        service = Ui.runPlayer(service);
        Idle.until(() -> state == 3 && playWhenReady);
        // The stream with ads was requested, and no request asked for the full stream of the m4b
        // file.
        assertTrue(Ui.requested("/stream/hls/ad/10/fileList.m3u8")); // the stream with ads
        assertTrue(server.requests.stream().noneMatch(r -> "/audio/10.m4b".equals(r.get("path"))
                && "full".equals(((Map<?, ?>) r.get("query")).get("stream"))));
    }

    @Test
    public void failedSignInForTheAdStreamIsNotTriedAgainAndAgain() throws Exception {
        MainActivity activity = start();
        UserSession.getInstance(activity).clearSession(activity); // no ad token left from an earlier test
        Ui.newUser(activity); // no purchase, no subscription and no ad token yet
        controller.newIntent(Ui.link("book/10"));
        Idle.until(() -> Ui.screen(activity) instanceof BookFragment && Ui.screen(activity).getView() != null
                && Ui.screen(activity).getView().findViewById(R.id.play).isShown());
        server.failStatus = 503; // the connection drops before Play
        // Requests before this index belong to earlier steps, so only later ones are counted.
        int from = server.requests.size();
        try {
            Ui.screen(activity).getView().findViewById(R.id.play).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            // Waits for the first ad-token request and for the API client to go idle, so any retry
            // would already be counted. Exactly one request must be seen.
            Idle.until(() -> adTokenRequests(from) > 0 && Ui.apiIdle());
            assertEquals(1, adTokenRequests(from));
        } finally {
            server.failStatus = 0;
        }
    }

    @After
    public void tearDown() {
        // Runs after each test so that the receiver, the static sleep timer and a running service
        // don't carry over. The timer is reset with -1.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        PlayerService.setSleepTimer(-1L);
        Ui.destroy(service);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // LocalBroadcastManager.getInstance returns one instance for the whole application, so
        // tearDown unregisters from the same one.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                Ui.filter("playerPositionChanged", "playerStateChanged"));
        return activity;
    }

    /**
     * Opens the book by its link and taps Play; returns the player screen once the book plays.
     * On a device the service starts before the chapters' answer arrives; the held server lock
     * keeps that order here, where the test starts the service.
     */
    private View play(MainActivity activity, int bookId) throws InterruptedException {
        return play(activity, bookId, true);
    }

    /**
     * playing is the play-when-ready value the wait must see. It is false for a book that shows
     * the offer dialog instead of playing.
     */
    private View play(MainActivity activity, int bookId, boolean playing) throws InterruptedException {
        controller.newIntent(Ui.link("book/" + bookId));
        Idle.until(() -> Ui.screen(activity) instanceof BookFragment && Ui.screen(activity).getView() != null
                && Ui.screen(activity).getView().findViewById(R.id.play).isShown());
        synchronized (server) {
            Ui.screen(activity).getView().findViewById(R.id.play).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            service = Ui.runPlayer(service);
        }
        // runPlayer is called on each poll because the service may start only after the book's
        // data loads. The loop ends once the broadcast state matches.
        Idle.until(() -> {
            service = Ui.runPlayer(service);
            return state == 3 && playWhenReady == playing;
        });
        // The player screen is found by PlayerFragment's tag.
        return activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG).getView();
    }

    private ContentsActivity openContents(MainActivity activity, View screen) {
        screen.findViewById(R.id.chapters_button).performClick();
        // The contents screen is built from the intent the player started.
        Intent open = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ContentsActivity.class, open).setup().get();
    }

    /** Bookmarks are saved on a worker thread; this is how many have reached the database. */
    private static int bookmarks(Context context, int bookId) {
        // Opens a new helper on the same database file. Try-with-resources closes the cursor and
        // the database after counting.
        try (BookmarkDatabase database = new BookmarkDatabase(context);
             Cursor cursor = database.getReadableDatabase().query(BookmarkDatabase.BOOKMARKS_TABLE,
                     null, "bookid = " + bookId, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private long adTokenRequests(int from) {
        // Counts the ad-token requests made at or after index from.
        return server.requests.stream().skip(from).filter(r -> "/client-api/ad/token".equals(r.get("path"))).count();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1, which is null once the service has removed it.
        return shadowOf(manager).getNotification(1);
    }

    /** A notification button: its intent starts the service through MediaButtonReceiver. */
    private void press(Notification.Action action) throws Exception {
        // The key event is read before sending, because the media session needs it delivered by
        // hand.
        KeyEvent key = shadowOf(action.actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        action.actionIntent.send();
        service = Ui.runPlayer(service);
        // The pending intent only starts the service, so sessionReceives then hands the key to the
        // session.
        sessionReceives(key);
        advance(0);
    }

    /** Presses a headset key this many times in a row, then waits out the press window. */
    private void key(int keyCode, int presses) {
        // Each press is a key-down alone. advance and the 700 ms idle let the press window close,
        // so the counted presses take effect.
        for (int i = 0; i < presses; i++) sessionReceives(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        advance(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * The system's media session service hands the session a media key, as it does for the
     * headset and for MediaButtonReceiver's dispatch; Robolectric has no such service, so this
     * takes the service's session from its field.
     */
    private void sessionReceives(KeyEvent key) {
        // Reads PlayerService's private field mediaSession by reflection, so renaming that field
        // breaks this helper.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mediaSession");
        // Calls dispatchMediaButton as if from a system UI caller, so the session's callback
        // handles the key as a media button.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("com.android.systemui", 0, 1000)),
                ClassParameter.from(Intent.class,
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
    }

    /** Lets this many seconds of the main looper's clock pass. */
    private static void advance(int s) {
        // idleFor runs the tasks due within s seconds of looper time, and the idle that follows
        // runs whatever those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
