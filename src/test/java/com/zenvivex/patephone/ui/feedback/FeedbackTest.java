/*
 * Drives the app end to end under Robolectric to check that store purchases already synced to two
 * different server accounts send a fresh start to the feedback form instead of signing in. The
 * test first registers each receipt under its own new user through the API client, clears the
 * session, then lists both purchases in the test store before starting MainActivity. It loosens
 * ApiServer's static purchaseVerifier for its run and restores it in a finally block, since that
 * field outlives the test. It then fills in the form, sends it and reads back the last entry the
 * server recorded.
 */
package com.zenvivex.patephone.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import apiserver.ApiServer;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.ui.MainActivity;

import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The feedback form, which the app opens when the store's purchases belong to two accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Two receipt bodies. The verifier accepts exactly these strings, and their order ids are what
     * the form's description must end with, one per line.
     */
    private static final String MONTH = "{\"orderId\":\"GPA.1301\",\"productId\":\"com.zenvivex.patephone.subs.month\","
            + "\"purchaseToken\":\"fb-1\",\"purchaseState\":0}";
    private static final String BOOK = "{\"orderId\":\"GPA.1302\",\"productId\":\"com.zenvivex.patephone.book.5\","
            + "\"purchaseToken\":\"fb-2\",\"purchaseState\":0}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApiServer server = TestPatephoneApplication.server;

    @Test
    public void purchasesOfTwoAccountsOpenTheFormAndItReachesTheServer() throws Exception {
        // Saved so that the finally block can restore the static verifier for later tests in the
        // same process.
        Predicate<String> verifier = ApiServer.purchaseVerifier;
        // Accepts only these two receipts, compared as whole strings, so the server treats both as
        // valid purchases.
        ApiServer.purchaseVerifier = data -> data.equals(MONTH) || data.equals(BOOK);
        try {
            syncedByANewAccount(MONTH); // bought on two app accounts, then
            syncedByANewAccount(BOOK);
            UserSession.getInstance(context).clearSession(context); // the app starts without one
            // At startup the app's store query now sees both purchases, and each receipt already
            // belongs to a different server user.
            TestPatephoneApplication.store.addPurchase("subs", "com.zenvivex.patephone.subs.month", MONTH, "s1");
            TestPatephoneApplication.store.addPurchase("inapp", "com.zenvivex.patephone.book.5", BOOK, "s2");
            MainActivity activity = Ui.start();

            // Waits until MainActivity starts another activity. Peeking leaves that intent queued,
            // so the next line can take it.
            Idle.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
            // The app is still without a session when it opens the form.
            assertNull(UserSession.getInstance(context).getUserId());
            // Built from the captured intent, as the system would start it.
            FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
            String description = ((EditText) form.findViewById(R.id.feedback_description)).getText().toString();
            assertTrue(description.startsWith(activity.getString(R.string.account_inconsistency_header)));
            // Both order ids must be listed, each followed by a newline, with 1301 before 1302.
            assertTrue(description.endsWith("GPA.1301\nGPA.1302\n"));
            ((EditText) form.findViewById(R.id.feedback_title)).setText("Two accounts");
            ((EditText) form.findViewById(R.id.feedback_email)).setText("reader@example.com");
            form.findViewById(R.id.feedback_send).performClick();

            // Sending runs asynchronously. The form finishes itself once the send is done, and the
            // toast confirms it.
            Idle.until(form::isFinishing);
            assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
            // The server appends each feedback it receives, so the last entry is this test's.
            Map<String, Object> sent = server.feedback.get(server.feedback.size() - 1);
            assertEquals("Two accounts", sent.get("title"));
            assertEquals(description, sent.get("description"));
            assertEquals("reader@example.com", sent.get("email"));
            // This only checks that the attached logs mention the platform.
            assertTrue(((String) sent.get("logs")).contains("Android"));
        } finally {
            ApiServer.purchaseVerifier = verifier;
        }
    }

    /**
     * Calls Ui.newUser first so that the sync request that follows is made for that new user,
     * which puts each receipt on a different account. execute runs the call synchronously on the
     * test thread.
     */
    private void syncedByANewAccount(String receipt) throws Exception {
        Ui.newUser(context);
        ApiClient.getInstance().getApi().syncInAppPurchases(Collections.singletonList(
                new ApiService.BuySubscriptionRequest(receipt, "s"))).execute();
    }
}
