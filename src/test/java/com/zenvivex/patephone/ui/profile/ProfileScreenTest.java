package com.zenvivex.patephone.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened from MainActivity's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class ProfileScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;

    /**
     * Starts the player directly, so the recorded lock-screen art shows what the cover-art setting
     * does.
     */
    @Test
    @Config(shadows = LockScreen.class)
    public void eachSettingDoesItsJob() throws Exception {
        ApiServer.User user = Ui.newUser(context);
        user.sales.add(27);
        // The book is fetched through the app's own API client so the service gets the same object
        // the book screen would pass.
        Intent play = new Intent(context, PlayerService.class).setAction("player.play").putExtra("playWhenReady", true)
                .putExtra("book", ApiClient.getInstance().getApi().getBook("27").execute().body().getBook());
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        Idle.until(() -> lockScreenArt() != null);
        user.receivePush = false; // as the app's pref, so the start-up profile check sends nothing that races the taps
        // Waits for the start-up profile load, so its answer can't overwrite the push setting
        // toggled below.
        AtomicBoolean checked = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                checked.set(true);
            }
        }, Ui.filter("profile_loaded"));
        MainActivity activity = Ui.start();
        Idle.until(checked::get);
        Ui.menu(activity, R.id.action_settings);

        // Each push toggle must reach both the local pref and the server's user.
        tap(activity, R.string.pref_title_receive_push);
        Idle.until(() -> Prefs.isReceivePush(context) && user.receivePush);
        tap(activity, R.string.pref_title_receive_push);
        Idle.until(() -> !Prefs.isReceivePush(context) && !user.receivePush);

        // Turning cover art off must strip the art from the session metadata at once, and turning
        // it on must restore it.
        tap(activity, R.string.pref_title_show_cover_art);
        assertFalse(Prefs.isShowCoverArt(context));
        assertNull(lockScreenArt());
        tap(activity, R.string.pref_title_show_cover_art);
        assertNotNull(lockScreenArt());

        tap(activity, R.string.pref_title_merchant_id);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.merchantId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.merchant_id_copied), ShadowToast.getTextOfLatestToast());

        tap(activity, R.string.pref_title_privacy_policy);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://app.example/privacy.html"), browser.getData());

        tap(activity, R.string.pref_title_licenses);
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingOutDropsTheAccountAndTheNextBookOpenedMakesANewOne() throws Exception {
        ApiServer.User old = Ui.newUser(context);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Ui.menu(activity, R.id.action_settings);
        tap(activity, R.string.pref_title_reset_user);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Ui.screen(activity) instanceof ProfileSettingsFragment);
        assertNull(UserSession.getInstance(context).getUserId());

        Ui.menu(activity, R.id.action_settings);
        // With no account, the merchant-id row is disabled and shows the missing-id summary, as is
        // the sign-out row.
        View account = row(activity, R.string.pref_title_merchant_id);
        assertFalse(account.isEnabled());
        assertEquals(activity.getString(R.string.missing_merchant_id),
                ((TextView) account.findViewById(android.R.id.summary)).getText().toString());
        assertFalse(row(activity, R.string.pref_title_reset_user).isEnabled());

        activity.onBackPressed();
        // Opening a book with no account signs in again, and the server must hand out a new token
        // and merchant id.
        controller.newIntent(Ui.link("book/8"));
        // the token arrives in a response header before the login's body stores the account id
        Idle.until(() -> UserSession.getInstance(context).loadStoredValue(context) != null);
        ApiServer.User fresh = TestPatephoneApplication.server.user(UserSession.getInstance(context).getUserId());
        assertNotEquals(old.token, fresh.token);
        assertNotEquals(old.merchantId, fresh.merchantId);
        assertEquals(fresh.merchantId, UserSession.getInstance(context).loadStoredValue(context));
    }

    @After
    public void tearDown() {
        Ui.destroy(service);
    }

    /** The cover the player's media session gives the lock screen. */
    private static Object lockScreenArt() {
        // Null until the session has set any metadata.
        return LockScreen.metadata == null ? null : LockScreen.metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
    }

    /** The system's side of the media session: what the lock screen shows. */
    @Implements(MediaSession.class)
    public static class LockScreen extends ShadowMediaSession {
        /**
         * Static so the test can read it, so it holds the last metadata set across tests in this
         * class.
         */
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            LockScreen.metadata = metadata;
        }
    }

    /** The settings row with this title. */
    private static View row(MainActivity activity, int title) {
        RecyclerView list = ((PreferenceFragmentCompat) Ui.screen(activity)).getListView();
        // Only rows that are laid out are children. The 4000dp-tall screen from @Config keeps
        // every settings row laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(android.R.id.title);
            if (label != null && activity.getString(title).contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + activity.getString(title));
    }

    private static void tap(MainActivity activity, int title) {
        // performClick returns true only when the row has a click listener that handled the tap.
        assertTrue(row(activity, title).performClick());
        Ui.settle();
    }
}
