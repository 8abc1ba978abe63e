/*
 * Builds the settings screen from the preferences XML and wires its entries once the view exists.
 * onViewCreated checks whether UserSession holds a user id. With one, the push toggle, merchant id
 * entry and reset entry get listeners; without one, they are disabled and the merchant id summary
 * shows a missing-id text. The other handlers broadcast a local cover-art change, pass the push
 * setting to UserSession, copy the stored merchant id, show a confirmation dialog that clears the
 * session, or start activities for the privacy policy and the licenses. getTitle supplies the
 * action bar title in the app typeface.
 */
package com.zenvivex.patephone.ui.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.util.BillingManager;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

/**
 * A simple fragment for displaying available settings.
 *
 */

public class ProfileSettingsFragment extends PreferenceFragmentCompat implements ActionBarTitleProvider {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the hierarchy from R.xml.preferences; every findPreference call in
        // onViewCreated depends on keys defined there, and a key that is absent makes
        // findPreference return null.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context ctx = view.getContext();
        // A null user id is the only test for whether the account-bound entries are usable. The
        // result is read once, so the entries are not re-enabled if a user appears while the
        // screen is shown.
        boolean hasUser = UserSession.getInstance(ctx).getUserId() != null;

        Preference pushPref = findPreference("pref_receive_push");
        Preference merchantIdPref = findPreference(getString(R.string.pref_merchant_id));
        Preference resetUserPref = findPreference(getString(R.string.pref_reset_user));

        // The cover-art listener is attached whether or not a user exists.
        findPreference("pref_show_cover_art").setOnPreferenceChangeListener((preference, newValue) ->
                ProfileSettingsFragment.onCoverArtPrefChanged(preference, newValue));
        if (hasUser) {
            pushPref.setOnPreferenceChangeListener((preference, newValue) -> onReceivePushChanged(ctx, preference, newValue));

            // The summary is filled from the stored value once, at view creation.
            merchantIdPref.setSummary(getString(R.string.merchant_id_format,
                    UserSession.getInstance(ctx).loadStoredValue(ctx)));
            merchantIdPref.setOnPreferenceClickListener(pref -> copyMerchantId(ctx, pref));

            resetUserPref.setOnPreferenceClickListener(pref -> showResetUserDialog(ctx, pref));
        } else {
            pushPref.setEnabled(false);

            merchantIdPref.setEnabled(false);
            merchantIdPref.setSummary(R.string.missing_merchant_id);

            resetUserPref.setEnabled(false);
        }
        findPreference(getString(R.string.pref_privacy_policy)).setOnPreferenceClickListener(pref -> openPrivacyPolicy(pref));
        findPreference(getString(R.string.pref_licenses)).setOnPreferenceClickListener(pref -> openLicenses(ctx, pref));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Notifies other components through a local-only broadcast that the cover-art setting changed;
     * returning true lets the preference store the new value.
     */
    private static boolean onCoverArtPrefChanged(Preference preference, Object newValue) {
        LocalBroadcastManager.getInstance(preference.getContext())
                .sendBroadcast(new Intent("coverArtPrefChanged"));
        return true;
    }

    private static boolean onReceivePushChanged(Context ctx,
                                                Preference preference,
                                                Object newValue) {
        // newValue is cast to boolean, so the preference must be a two-state one; any other value
        // type throws a ClassCastException.
        UserSession.getInstance(ctx).updateProfileSetting((boolean)newValue, ctx);
        return true;
    }

    private static boolean copyMerchantId(Context ctx, Preference preference) {
        // The value is reloaded rather than taken from the summary. Nothing is copied when it is
        // null or when the clipboard service is unavailable, and the click is consumed in every
        // case.
        String merchantId = UserSession.getInstance(ctx).loadStoredValue(ctx);
        if (merchantId != null) {
            ClipboardManager clipboard =
                    (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("merchant id", merchantId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ctx, R.string.merchant_id_copied, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Builds a two-button confirmation where only the positive button leads to resetUser;
     * returning true marks the click handled.
     */
    private boolean showResetUserDialog(Context ctx, Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.reset_user_alert_title);
        builder.setMessage(R.string.reset_user_alert_message);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> resetUser(ctx, dialogInterface, i));

        builder.create().show();
        return true;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void resetUser(Context ctx, DialogInterface dialogInterface, int i) {
        // Clears the stored session, then resyncs purchases through BillingManager, then pops the
        // back stack so the user leaves this screen, whose entries were set up for the old
        // session.
        UserSession.getInstance(ctx).clearSession(ctx);
        BillingManager billingManager = BillingManager.getInstance();
        billingManager.syncPurchases(ctx, null);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean openPrivacyPolicy(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/privacy.html"));
        startActivity(intent);
        return true;
    }

    private boolean openLicenses(Context ctx, Preference preference) {
        Intent intent = new Intent(ctx, OssLicensesMenuActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * @return  {@link SpannableString} object to be used as ActionBar title
     */
    @Override
    public SpannableString getTitle() {
        // Wraps the localized settings label in a span covering its full length, so the whole
        // title renders in the PT Sans regular face.
        CharSequence title = getString(R.string.action_settings);
        SpannableString spannableString = new SpannableString(title);

        spannableString.setSpan(
                new TypefaceSpan(getActivity(), "PTSans-Regular.ttf"),
                0,
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
