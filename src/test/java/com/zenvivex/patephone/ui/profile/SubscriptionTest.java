package com.zenvivex.patephone.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiserver.ApiServer;

import com.android.vending.billing.PurchaseScreenStandIn;
import com.yandex.metrica.YandexMetrica;
import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.player.PlayerFragment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Subscribing and buying a book through the Play billing stand-in, where no purchase goes through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class SubscriptionTest {
    private static final String MONTH = "com.zenvivex.patephone.subs.month";
    private final ApiServer server = TestPatephoneApplication.server;
    private ActivityController<MainActivity> controller;
    private ServiceController<PlayerService> service;

    @Test
    public void subscribingOrBuyingTheBookFromTheRemoveAdsDialogEndsUnpaid() throws Exception {
        ApiServer.User user = Ui.newUser(RuntimeEnvironment.getApplication());
        String bookSku = "com.zenvivex.patephone.book.21";
        // The price is in micros, so 2,990,000 is $2.99, the price the dialog must show.
        TestPatephoneApplication.store.addProduct("inapp", bookSku, "$2.99", 2_990_000);
        MainActivity activity = start();
        // The start-up sync reports an empty purchase list under this user's token, before the
        // player opens.
        Idle.until(() -> requested("/client-api/inapp/sync/play", user.token, "[]"));
        View player = openPlayer(activity, 21);
        fullAccessDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Not now

        player.findViewById(R.id.button_ad_info).performClick();
        View dialog = shownDialog(activity, "FIRST_ADS_FRAGMENT");
        assertEquals("Subscribe: 7 days free", Ui.text(dialog, R.id.button_listen_subs));
        dialog.findViewById(R.id.button_listen_subs).performClick();
        // The subscribe button asks the purchase screen for the monthly subscription, which comes
        // back unbought.
        assertEquals(MONTH + " subs", answerPurchase(activity));

        player.findViewById(R.id.button_ad_info).performClick();
        View again = shownDialog(activity, "FIRST_ADS_FRAGMENT");
        // The buy section appears only after the book's price has loaded.
        Idle.until(() -> again.findViewById(R.id.section_purchase).isShown());
        assertEquals("Buy the book for $2.99", Ui.text(again, R.id.price_label));
        again.findViewById(R.id.button_buy_book).performClick();
        assertEquals(bookSku + " inapp", answerPurchase(activity));

        // Neither declined purchase changes anything: no subscription, no sale, no purchased flag,
        // and ads still apply.
        assertFalse(UserSession.getInstance(activity).isSubscriptionActive());
        assertEquals(0, user.subscriptionEnd);
        assertTrue(user.sales.isEmpty());
        assertFalse(ApiClient.getInstance().getApi().getBook("21").execute().body().getBook().isPurchased());
        assertTrue(player.findViewById(R.id.button_ad_info).isShown());
    }

    @Test
    public void afterAnUnpaidStartForFreeTheRewardedAdNeverComesAndThePlayerGoesOn() throws Exception {
        Ui.newUser(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        View player = openPlayer(activity, 20);
        fullAccessDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Start for free
        service = Ui.runPlayer(service);
        // Only events after this point are searched, so an earlier test's failure can't satisfy
        // the wait.
        int asked = YandexMetrica.events.size();
        assertEquals(MONTH + " subs", answerPurchase(activity));

        // With no subscription the rewarded ad fails to load, and the player must stay usable with
        // no loading indicator.
        Idle.until(() -> YandexMetrica.events.subList(asked, YandexMetrica.events.size()).stream()
                .anyMatch(event -> event.contains("Rewarded failed to load")));
        assertTrue(player.findViewById(R.id.chapters_button).isEnabled());
        assertFalse(player.findViewById(R.id.ads_loading_indicator).isShown());
        assertFalse(UserSession.getInstance(activity).isSubscriptionActive());
    }

    @Test
    public void whenTheFreeListeningEndsTheTrialDialogOffersTheSubscription() throws Exception {
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clearSession(RuntimeEnvironment.getApplication());
        Ui.newUser(RuntimeEnvironment.getApplication()); // no ad token: the free book plays its free stream, not the ad stream
        // 1,490,000 micros is $1.49.
        TestPatephoneApplication.store.addProduct("inapp", "com.zenvivex.patephone.book.17", "$1.49", 1_490_000);
        MainActivity activity = start();
        AtomicInteger state = new AtomicInteger();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                state.set(intent.getIntExtra("playerState", 1));
            }
        }, new IntentFilter("playerStateChanged"));
        openPlayer(activity, 17); // free for a week
        Idle.until(() -> {
            service = Ui.runPlayer(service);
            return state.get() == 3;
        });
        for (int minute = 0; minute < 60 && state.get() != 4; minute++) { // 2163 s of free stream
            // Step 37 passes the 2,163 s; the 60-step limit only caps the wait if state 4 never
            // comes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }

        // The trial dialog offers both the subscription and the book at its store price.
        View dialog = shownDialog(activity, "TRIAL_FRAGMENT");
        assertEquals("Subscribe: 7 days free", Ui.text(dialog, R.id.button_listen_subs));
        Idle.until(() -> dialog.findViewById(R.id.section_purchase).isShown());
        assertEquals("Buy the book for $1.49", Ui.text(dialog, R.id.price_label));
        dialog.findViewById(R.id.button_listen_subs).performClick();
        assertEquals(MONTH + " subs", answerPurchase(activity));
    }

    @Test
    public void withoutAnAccountAndWithTheNetworkLostAskingForTheAdTokenEndsInFailure() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserSession.getInstance(app).clearSession(app);
        // -1 makes every request fail as with the network lost. It is reset in finally, since the
        // server is shared.
        server.failStatus = -1;
        try {
            // Stays null until the callback runs, so the wait can tell "no answer yet" from false.
            AtomicReference<Boolean> received = new AtomicReference<>();
            UserSession.getInstance(app).fetchToken(received::set, app);
            Idle.until(() -> received.get() != null);
            assertFalse(received.get());
        } finally {
            server.failStatus = 0;
        }
    }

    @After
    public void tearDown() {
        Ui.destroy(service);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private boolean requested(String path, String token, String body) {
        for (Map<String, Object> request : server.requests) {
            // A request matches only when its path, x-auth-token header and body all agree.
            if (path.equals(request.get("path")) && token.equals(((Map<?, ?>) request.get("headers")).get("x-auth-token"))
                    && body.equals(request.get("body"))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the book by its link and taps Play; returns the player screen. */
    private View openPlayer(MainActivity activity, int bookId) throws InterruptedException {
        controller.newIntent(Ui.link("book/" + bookId));
        Idle.until(() -> Ui.screen(activity) instanceof BookFragment && Ui.screen(activity).getView() != null
                && Ui.screen(activity).getView().findViewById(R.id.play).isShown());
        Ui.screen(activity).getView().findViewById(R.id.play).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG).getView();
    }

    private static AlertDialog fullAccessDialog() throws InterruptedException {
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The ad and trial dialogs are child fragments of the player, and the fragment can exist
     * before its dialog shows.
     */
    private static View shownDialog(MainActivity activity, String tag) throws InterruptedException {
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        Idle.until(() -> player.getChildFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) player.getChildFragmentManager().findFragmentByTag(tag);
        Idle.until(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * Play's purchase screen, opened by the buy intent, answers at once; its result comes back to
     * MainActivity (request 1003), and the app tells that nothing was bought. Returns the sku and
     * type the screen was asked for.
     */
    private static String answerPurchase(MainActivity activity) throws InterruptedException {
        Idle.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, buy.requestCode);
        PurchaseScreenStandIn screen = Robolectric.buildActivity(PurchaseScreenStandIn.class, buy.intent).setup().get();
        // The purchase screen sets its result and finishes in onCreate, so its result can be
        // handed back at once.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(buy.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Idle.until(() -> activity.getString(R.string.failed_to_purchase_unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so the next call's wait needs a fresh toast and not this one.
        ShadowToast.reset();
        return buy.intent.getStringExtra("sku") + " " + buy.intent.getStringExtra("type");
    }
}
