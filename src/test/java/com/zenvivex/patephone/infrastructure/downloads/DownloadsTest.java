/*
 * Tests book downloads end to end under Robolectric. Each test makes a user whom the API server
 * records as owning a book, opens the book screen by its link, taps the toolbar's loading
 * indicator and runs DownloadManager with the intent the activity started. The result is checked
 * by reading the content file back through the player's decrypting data source and comparing it
 * with the bytes the server serves. A local-broadcast receiver registered in start() stores player
 * state, play-when-ready and position in fields that the offline-playback test polls.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import apiserver.ApiServer;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.player.EncryptedFileDataSource;
import com.zenvivex.patephone.infrastructure.player.EncryptedFileHeader;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Downloads started by the book screen's download button: the encrypted file, My books' downloaded
 * tab, playing it with no network, a second tap that stops it, and a resumed download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class DownloadsTest {
    /**
     * The server keeps every request it took in a list. Tests save its size first and scan only
     * the entries added after that mark.
     */
    private final ApiServer server = TestPatephoneApplication.server;
    private ActivityController<MainActivity> controller;
    private ServiceController<PlayerService> player;
    /**
     * These hold the last values from playerStateChanged broadcasts. The playback test waits for
     * state 3 together with playWhenReady.
     */
    private int playerState;
    private boolean playWhenReady;
    /**
     * This starts at -1 until a playerPositionChanged broadcast arrives, so the position assertion
     * cannot pass without one.
     */
    private long seconds = -1;

    @After
    public void tearDown() {
        // Clears the held AsyncTask executor even when the second test fails before clearing it
        // itself. It also destroys the player service only if a test created one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Ui.destroy(player);
    }

    @Test
    public void downloadedBookIsListedAndPlaysWithTheNetworkOff() throws Exception {
        MainActivity activity = start();
        // Each test uses a different book id, from 12 to 15.
        Book book = purchaseAndOpen(activity, 12);
        LoadingIndicator indicator = indicator(activity);
        indicator.performClick();
        assertEquals(activity.getString(R.string.book_downloading), indicator.getContentDescription());
        // The service is built by hand rather than through Ui.runDownload so its foreground
        // notification can be checked while the download is still running.
        ServiceController<DownloadManager> service = Robolectric.buildService(DownloadManager.class,
                Ui.startedDownload(activity)).create().startCommand(0, 1);
        assertEquals(activity.getString(R.string.downloading), shadowOf(shadowOf(service.get()).getLastForegroundNotification())
                .getContentText().toString());
        // Stopping itself is how the service ends a finished download. destroy() then does what
        // the system would.
        Idle.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(activity.getString(R.string.book_downloaded), indicator.getContentDescription());
        assertArrayEquals(served(book), decrypted(book));

        Ui.menu(activity, R.id.menu_my_books);
        ViewPager pager = Ui.find(Ui.screen(activity).getView(), ViewPager.class);
        // Position 1 is the downloaded tab. It is selected without animation so its page is laid
        // out at once.
        pager.setCurrentItem(1, false);
        Idle.until(() -> Ui.row(Ui.tab(activity, 1).getView(), R.id.book_title, book.getTitle()) != null);

        // A null active network makes the device look offline, so playback has to come from the
        // local file.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Ui.row(Ui.tab(activity, 1).getView(), R.id.book_title, book.getTitle()).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Idle.until(() -> playShown(activity));
        // Marks the request count so that only calls made after pressing play are checked below.
        int before = server.requests.size();
        Ui.screen(activity).getView().findViewById(R.id.play).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Each poll hands any intents the app started to PlayerService, creating the service from
        // the first one. The loop runs until the broadcasts report state 3 with playWhenReady.
        Idle.until(() -> {
            player = Ui.runPlayer(player);
            return playerState == 3 && playWhenReady;
        });
        // Advances the main looper clock by five seconds. The reported position must reach at
        // least four, which leaves one second of slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(seconds >= 4);
        // No audio or stream path may be requested after play, which shows that playback read the
        // downloaded file.
        for (Map<String, Object> request : server.requests.subList(before, server.requests.size())) {
            String path = String.valueOf(request.get("path"));
            assertFalse(path, path.startsWith("/audio/") || path.startsWith("/stream/"));
        }
    }

    @Test
    public void secondTapStopsTheDownloadAndAThirdStartsItAgain() throws Exception {
        MainActivity activity = start();
        Book book = purchaseAndOpen(activity, 13);
        // The held list collects AsyncTask work instead of running it, so the download's
        // background task has not begun when the second tap arrives.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the task waits for a free thread
        LoadingIndicator indicator = indicator(activity);
        indicator.performClick();
        ServiceController<DownloadManager> service = Robolectric.buildService(DownloadManager.class,
                Ui.startedDownload(activity)).create().startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // The second tap makes the activity start the service again. It is delivered as start id
        // 2, and the service must leave the foreground and stop itself.
        indicator.performClick();
        service.withIntent(Ui.startedDownload(activity)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(activity.getString(R.string.resume_download), indicator.getContentDescription());
        int before = server.requests.size();
        // Running the held task after the stop must neither create the content file nor fetch the
        // book's audio.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(book.getContentFile(activity).exists());
        for (Map<String, Object> request : server.requests.subList(before, server.requests.size())) {
            assertNotEquals("/audio/" + book.getBookId() + ".m4b", request.get("path")); // other tests' calls may still land
        }

        // Restores normal AsyncTask execution so the download started by the third tap actually
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        indicator.performClick();
        assertNull(indicator.<ImageView>findViewById(R.id.queue_image).getDrawable()); // the pause mark goes
        Ui.runDownload(Ui.startedDownload(activity));
        Ui.settle();
        assertEquals(activity.getString(R.string.book_downloaded), indicator.getContentDescription());
        assertArrayEquals(served(book), decrypted(book));
    }

    @Test
    public void interruptedDownloadResumesWhenTheServerFileIsUnchangedAndStartsAfreshWhenItChanged() throws Exception {
        MainActivity activity = start();
        Book book = purchaseAndOpen(activity, 14);
        indicator(activity).performClick();
        Ui.runDownload(Ui.startedDownload(activity));
        Ui.settle();

        // Leaves 10_007 audio bytes on disk. The resumed download must ask for the range from that
        // byte, giving bytes=10007-.
        interrupt(activity, book, 10_007);
        indicator(activity).performClick();
        Ui.runDownload(Ui.startedDownload(activity));
        Ui.settle();
        assertEquals("bytes=10007-", lastAudioRequestHeaders(book).get("range"));
        assertEquals(activity.getString(R.string.book_downloaded), indicator(activity).getContentDescription());
        assertArrayEquals(served(book), decrypted(book));

        interrupt(activity, book, 20_003);
        // Audio version 1 makes the server's file differ, so the download must start afresh with
        // no range header. The finally block puts version 0 back for later tests.
        server.setAudioVersion(book.getBookId(), 1);
        try {
            indicator(activity).performClick();
            Ui.runDownload(Ui.startedDownload(activity));
            Ui.settle();
            assertEquals(activity.getString(R.string.book_downloaded), indicator(activity).getContentDescription());
            assertArrayEquals(served(book), decrypted(book));
            assertNull(lastAudioRequestHeaders(book).get("range"));
        } finally {
            server.setAudioVersion(book.getBookId(), 0);
        }
    }

    @Test
    public void onTheMemoryCardAnInterruptedDownloadResumesInItsFolder() throws Exception {
        MainActivity activity = start();
        // The first external files directory serves as the memory card. It is marked mounted, and
        // the preference sends downloads there.
        File card = activity.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_save_to_external", true).apply();
        Book book = purchaseAndOpen(activity, 15);
        indicator(activity).performClick();
        Ui.runDownload(Ui.startedDownload(activity));
        Ui.settle();
        // The content file lands in the card's cont15 folder, and the resumed download must write
        // to the same folder.
        assertEquals(new File(card, "cont15"), book.getContentFile(activity).getParentFile());

        interrupt(activity, book, 10_007);
        indicator(activity).performClick();
        Ui.runDownload(Ui.startedDownload(activity));
        Ui.settle();
        assertEquals("bytes=10007-", lastAudioRequestHeaders(book).get("range"));
        assertEquals(new File(card, "cont15"), book.getContentFile(activity).getParentFile());
        assertArrayEquals(served(book), decrypted(book));
    }

    @Test
    public void headerSignedWithAnEmptyPassMatchesThatPass() {
        EncryptedFileHeader header = new EncryptedFileHeader();
        header.setTimestamp(57_975);
        header.setChecksum(1_600_000_000_000L);
        header.setSignature("");
        assertTrue(EncryptedFileHeader.fromBytes(header.toBytes()).matches(57_975, 1_600_000_000_000L, ""));
    }

    private MainActivity start() {
        // The controller is kept so openBook can deliver new link intents to this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only two actions, so the else branch handles
                // playerStateChanged. Missing extras fall back to 1 and false.
                if ("playerPositionChanged".equals(intent.getAction())) {
                    seconds = intent.getLongExtra("seconds", -1);
                } else {
                    playerState = intent.getIntExtra("playerState", 1);
                    playWhenReady = intent.getBooleanExtra("playWhenReady", false);
                }
            }
        }, Ui.filter("playerPositionChanged", "playerStateChanged"));
        return activity;
    }

    /** A new account the server records as having bought the book; opens the book by its link. */
    private Book purchaseAndOpen(MainActivity activity, int bookId) throws Exception {
        // The purchase is recorded on the server's user before the book screen is opened and
        // loads.
        Ui.newUser(activity).sales.add(bookId);
        openBook(activity, bookId);
        // The book is fetched synchronously for its id, title and content file location.
        return ApiClient.getInstance().getApi().getBook(Integer.toString(bookId)).execute().body().getBook();
    }

    private void openBook(MainActivity activity, int bookId) throws InterruptedException {
        // The favorite item is kept so the wait below can detect a newly built toolbar menu. This
        // tells a reopened screen apart from the one already shown, which matters when the same
        // book is opened twice.
        MenuItem before = Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite);
        controller.newIntent(Ui.link("book/" + bookId));
        activity.getSupportFragmentManager().executePendingTransactions();
        Idle.until(() -> playShown(activity)
                && Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite) != null
                && Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite) != before);
    }

    /**
     * Cuts the file to what a download stopped after this many audio bytes leaves on disk, sets the
     * state the download service then records (3, partly downloaded) and reopens the book screen.
     */
    private void interrupt(MainActivity activity, Book book, long audioBytes) throws Exception {
        // The file is cut to 100 bytes plus the audio bytes. For example, 10_007 gives a length of
        // 10_107.
        try (RandomAccessFile file = new RandomAccessFile(book.getContentFile(activity), "rw")) {
            file.setLength(100 + audioBytes);
        }
        // The state is set directly because no running service records it here. The book screen is
        // then expected to offer resuming.
        ProgressStore.getInstance().setState(book.getBookId(), 3);
        openBook(activity, book.getBookId());
        assertEquals(activity.getString(R.string.resume_download), indicator(activity).getContentDescription());
    }

    private Map<String, String> lastAudioRequestHeaders(Book book) {
        // Keeps the last matching request. Callers run a download first, so at least one exists.
        Map<String, Object> last = null;
        for (Map<String, Object> request : server.requests) {
            if (("/audio/" + book.getBookId() + ".m4b").equals(request.get("path"))) {
                last = request;
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) last.get("headers");
        return headers;
    }

    private byte[] served(Book book) throws Exception {
        // Fetches through a plain URL connection rather than the app's client, so the expected
        // bytes come straight from the server.
        try (InputStream in = new URL(server.baseUrl() + "/audio/" + book.getBookId() + ".m4b").openStream()) {
            return read(in::read);
        }
    }

    /** The content file read back through the player's decrypting data source. */
    private static byte[] decrypted(Book book) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The constructor is reached by reflection. It uses the same key derivation and
        // encryption-mode preference as the app, so it decrypts what the download wrote.
        DataSource source = ReflectionHelpers.callConstructor(EncryptedFileDataSource.class,
                ClassParameter.from(byte[].class, AppUtils.deriveKeyPrefixed(book.getBookId(), context)),
                ClassParameter.from(byte[].class, AppUtils.deriveKeySuffixed(book.getBookId(), context)),
                ClassParameter.from(boolean.class, Prefs.isNewEncryption(context)));
        source.open(new DataSpec(Uri.fromFile(book.getContentFile(context))));
        try {
            return read((buffer, offset, length) -> source.read(buffer, offset, length));
        } finally {
            source.close();
        }
    }

    private interface Reader {
        int read(byte[] buffer, int offset, int length) throws Exception;
    }

    private static byte[] read(Reader reader) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        // Reads in 1000-byte chunks until a read returns zero or less, which covers InputStream's
        // -1 end marker.
        for (int n; (n = reader.read(buffer, 0, buffer.length)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static boolean playShown(MainActivity activity) {
        // Only a BookFragment with a shown play button counts, so the wait cannot succeed on the
        // previous screen.
        View screen = Ui.screen(activity) instanceof BookFragment ? Ui.screen(activity).getView() : null;
        return screen != null && screen.findViewById(R.id.play) != null && screen.findViewById(R.id.play).isShown();
    }

    private static LoadingIndicator indicator(MainActivity activity) {
        // The toolbar's first visible LoadingIndicator is the book screen's download button.
        return Ui.find(Ui.toolbar(activity), LoadingIndicator.class);
    }
}
