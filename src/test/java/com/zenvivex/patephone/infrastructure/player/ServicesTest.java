/*
 * Starts the player, download and push services with the intents the app uses, and checks their
 * results against ProgressStore, the test server, the decrypted download and the posted
 * notification. Books are fetched from the test server through ApiClient before each service is
 * started.
 */
package com.zenvivex.patephone.infrastructure.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiserver.ApiServer;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.gcm.PatephoneGcmListenerService;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The player, download and push services, started the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The stream is read in 4 KB chunks until read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void playerServicePlaysStreamAndPauseSavesAndSendsProgress() throws Exception {
        Ui.newUser(context);
        Book book = ApiClient.getInstance().getApi().getBook("1").execute().body().getBook();

        Intent play = new Intent(context, PlayerService.class).setAction("player.play")
                .putExtra("book", book).putExtra("playWhenReady", true);
        Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        // Playback has saved at least 3 as the book's progress before the pause is sent.
        Idle.until(() -> ProgressStore.getInstance().getPlayProgress(book.getBookId()) >= 3);

        // A toggle during playback pauses it; the value saved by then must reach the server.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("player.command")
                .putExtra("player.command", "player.play_pause_toggle"));
        int saved = ProgressStore.getInstance().getPlayProgress(book.getBookId());
        assertTrue(saved >= 3);
        String token = UserSession.getInstance(context).getUserId();
        // The server keeps progress as a double per book, defaulting to 0.0 until any is sent, so
        // the wait ends when it equals the saved value.
        Idle.until(() -> TestPatephoneApplication.server.user(token).progress
                .getOrDefault(book.getBookId(), 0.0) == saved);
    }

    @Test
    public void downloadManagerWritesEncryptedFileThatReadsBackAsServed() throws Exception {
        Book book = ApiClient.getInstance().getApi().getBook("2").execute().body().getBook();
        Robolectric.buildService(DownloadManager.class, Ui.download(book)).create().startCommand(0, 1);
        Idle.until(() -> book.isDownloaded(context));

        // The keys come from the book id through AppUtils, and the flag picks the encryption
        // scheme recorded in Prefs.
        DataSource source = new EncryptedFileDataSource(AppUtils.deriveKeyPrefixed(book.getBookId(), context),
                AppUtils.deriveKeySuffixed(book.getBookId(), context), Prefs.isNewEncryption(context));
        Uri file = Uri.parse(book.getContentFile(context).getAbsolutePath());
        source.open(new DataSpec(file));
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) decrypted.write(buffer, 0, n);
        source.close();
        // The decrypted bytes are compared with the file as the server serves it at the book's m4b
        // URL.
        byte[] served = read(new URL(book.getM4bUrl()).openStream());
        assertArrayEquals(served, decrypted.toByteArray());

        // A span at position 1000 with length 500 opens with a length of 500 and decrypts to
        // served bytes 1000 to 1499.
        assertEquals(500, source.open(new DataSpec(file, 1000, 500, null))); // a span, as a player asks for one
        decrypted.reset();
        for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) decrypted.write(buffer, 0, n);
        source.close();
        assertArrayEquals(Arrays.copyOfRange(served, 1000, 1500), decrypted.toByteArray());
    }

    @Test
    public void serverPositionAnsweredAfterASwitchToAnotherBookStaysWithItsOwnBook() throws Exception {
        ApiServer.User user = Ui.newUser(context);
        user.sales.addAll(Arrays.asList(29, 30));
        // The server holds position 500 for book 29, which should stay with book 29 only.
        user.progress.put(29, 500.0); // where the account left the first book on another device
        Intent first = play(ApiClient.getInstance().getApi().getBook("29").execute().body().getBook());
        Intent second = play(ApiClient.getInstance().getApi().getBook("30").execute().body().getBook());
        // Both plays are queued before the first book's position can be answered.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, first).create()
                .startCommand(0, 1).withIntent(second).startCommand(0, 2);
        // The wait ends when book 29's progress has been requested and the API client has nothing
        // in flight.
        Idle.until(() -> Ui.requested("/client-api/settings/progress/29") && Ui.apiIdle());
        assertEquals(500, ProgressStore.getInstance().getPlayProgress(29));
        // Book 30, playing by then, must not take the 500 answered for book 29.
        assertTrue(ProgressStore.getInstance().getPlayProgress(30) < 500);
        service.destroy();
    }

    private Intent play(Book book) {
        return new Intent(context, PlayerService.class).setAction("player.play")
                .putExtra("book", book).putExtra("playWhenReady", true);
    }

    @Test
    public void gcmMessagePostsNotificationOpeningMainActivityWithRoute() {
        Bundle notification = new Bundle();
        notification.putString("body", "New book");
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/all")
                .putExtra("notification", notification).putExtra("route", "book/3").putExtra("id", "7");
        Robolectric.buildService(PatephoneGcmListenerService.class, message).create().startCommand(0, 1);

        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        // The saved intent is read from the PendingIntent without sending it.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("book/3", open.getStringExtra("route"));
        // The id sent as the string "7" arrives in the opening intent as the long 7.
        assertEquals(7L, open.getLongExtra("id", 0));
    }
}
