/*
 * Robolectric tests in which every API call fails with 503 and the app shows the incident
 * published on the test server's status page. Each test resets ApiClient's lastIncidentCheck and
 * incidentDialogShown fields by reflection, so earlier tests in the same JVM can't hold the dialog
 * back. Each adds an incident to the shared server and, in finally, restores failStatus and
 * removes that incident, because later tests use the same server. The first test also checks the
 * title format, markdown bold in the message and the once-per-interval rule. The second checks the
 * title of an incident without a time.
 */
package com.zenvivex.patephone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import apiserver.ApiServer;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.ui.MainActivity;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * When API calls fail, the status page's visible incident is shown, at most once in five minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentNoticeTest {
    /**
     * Shared with other test classes through the application, so each change made here is undone
     * in finally.
     */
    private final ApiServer server = TestPatephoneApplication.server;

    @Test
    public void failingCallsShowTheVisibleIncidentOnce() throws Exception {
        ReflectionHelpers.setField(ApiClient.getInstance(), "lastIncidentCheck", 0L); // no check yet in this JVM
        ReflectionHelpers.setField(ApiClient.getInstance(), "incidentDialogShown", false);
        server.addIncident("Catalogue is slow", "We are **on it**.", 1, "2024-03-01 12:00:00");
        // The entry just added is kept so that finally removes exactly this one.
        Map<String, Object> incident = server.incidents.get(server.incidents.size() - 1);
        server.failStatus = 503;
        try {
            MainActivity activity = Ui.start();
            Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Built with the JVM's default locale and time zone, as the app formats it, so the
            // expected title holds wherever the test runs.
            String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date.from(Instant.parse("2024-03-01T09:00:00Z"))); // 12:00 in Moscow
            assertEquals("Catalogue is slow: " + time, shadowOf(dialog).getTitle().toString());
            Spanned message = (Spanned) shadowOf(dialog).getMessage();
            assertEquals("We are on it.", message.toString().trim());
            // The ** markers must be gone from the text and turned into a bold StyleSpan over
            // exactly "on it".
            StyleSpan bold = message.getSpans(0, message.length(), StyleSpan.class)[0];
            assertEquals(Typeface.BOLD, bold.getStyle());
            assertEquals("on it", message.subSequence(message.getSpanStart(bold), message.getSpanEnd(bold)).toString());
            // The dialog is closed first so that a second failure could show a fresh dialog if the
            // once-only rule broke.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // OK

            Ui.menu(activity, R.id.menu_catalog); // fails too, within five minutes
            String nothing = activity.getString(R.string.nothing_found);
            Idle.until(() -> Ui.texts(activity.findViewById(R.id.container), R.id.state_message_label).contains(nothing));
            // Only AlertDialogs are counted among all shown dialogs. A count of 1 proves the
            // second failing screen raised no second notice.
            long shown = ShadowDialog.getShownDialogs().stream().filter(AlertDialog.class::isInstance).count();
            assertEquals(1, shown);
        } finally {
            server.failStatus = 0;
            server.incidents.remove(incident);
        }
    }

    @Test
    public void anUnscheduledIncidentIsShownUnderItsName() throws Exception {
        ReflectionHelpers.setField(ApiClient.getInstance(), "lastIncidentCheck", 0L);
        ReflectionHelpers.setField(ApiClient.getInstance(), "incidentDialogShown", false);
        // With a null time the title is just the name, with no ": time" suffix.
        server.addIncident("Search is down", "Searching finds nothing.", 1, null);
        Map<String, Object> incident = server.incidents.get(server.incidents.size() - 1);
        server.failStatus = 503;
        try {
            Ui.start();
            Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Search is down", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            server.failStatus = 0;
            server.incidents.remove(incident);
        }
    }
}
