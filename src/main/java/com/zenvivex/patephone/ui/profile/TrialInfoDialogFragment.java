/*
 * Shows a dialog offering either a subscription, labelled with its trial length when it has one,
 * or a single-item purchase for the "sku" argument. onCreateDialog inflates the view and wires
 * both buttons. The purchase section is revealed only once BillingManager can report a price for
 * that sku. While the fragment is resumed, it listens for a local "skus-loaded" broadcast and
 * retries the refresh on each one, and it stops listening once the section is shown or the
 * fragment pauses.
 */
package com.zenvivex.patephone.ui.profile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Subscription;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.BillingManager;
import com.zenvivex.patephone.infrastructure.util.FontCache;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.Locale;

/**
 * A simple dialog to inform user about free trial period
 *
 */
public class TrialInfoDialogFragment extends DialogFragment {

    /**
     * Kept from onCreateDialog so refreshPurchaseSection and the receiver can reach the child
     * views; it is null until the dialog is created.
     */
    private View dialogView;

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(skusLoadedReceiver, new IntentFilter("skus-loaded"));
        // Refreshes immediately in case prices were loaded before the receiver was registered,
        // because a broadcast sent earlier would be missed.
        refreshPurchaseSection();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(skusLoadedReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_trial_info, null);
        builder.setView(dialogView);

        Button buttonSubs = dialogView.findViewById(R.id.button_listen_subs);
        buttonSubs.setTypeface(FontCache.loadTypeface(dialogView.getContext(), "PTSans-Regular.ttf"));
        Subscription subs = BillingManager.getInstance().getActiveProduct();
        // A trial length above zero picks the plural form for that count and formats the count
        // into the button text; for example, 7 selects the plural for 7 with 7 substituted.
        // Otherwise the plain activate label is used.
        if (subs != null && subs.getTrialDays() > 0) {
            int trialDays = subs.getTrialDays();
            String freeTrialDaysFmt = getResources().getQuantityString(R.plurals.days, trialDays);
            String freeTrialDays = String.format(Locale.getDefault(), freeTrialDaysFmt, trialDays);
            buttonSubs.setText(getString(R.string.first_ads_dialog_button_subs, freeTrialDays));
        } else {
            buttonSubs.setText(R.string.button_activate);
        }
        buttonSubs.setOnClickListener(this::onListenSubsClicked);

        Button buttonBuyBook = dialogView.findViewById(R.id.button_buy_book);
        buttonBuyBook.setTypeface(FontCache.loadTypeface(dialogView.getContext(), "PTSans-Regular.ttf"));
        buttonBuyBook.setOnClickListener(this::onBuyBookClicked);

        return builder.create();
    }

    private void onListenSubsClicked(View v) {
        // Both click handlers dismiss the dialog before starting the billing flow.
        getDialog().dismiss();

        AppUtils.buySubscription((AppCompatActivity) getActivity(), "Player info screen");
    }

    private void onBuyBookClicked(View v) {
        getDialog().dismiss();

        // The sku comes from the fragment arguments, which this method and refreshPurchaseSection
        // read without a null check, so the fragment must be created with an arguments bundle.
        String sku = getArguments().getString("sku", null);
        BillingManager.getInstance().launchPurchase(
                sku, "inapp", (AppCompatActivity) getActivity());
    }

    private void refreshPurchaseSection() {
        if (dialogView == null) {
            return;
        }
        boolean showButton = false;
        String sku = getArguments().getString("sku", null);
        // A missing sku or an unknown price leaves the section at its layout-defined visibility
        // and keeps the receiver registered, so a later broadcast can retry.
        if (sku != null) {
            String priceLabel = BillingManager.getInstance().getPrice(sku, getContext());
            if (priceLabel != null) {
                CustomFontTextView buttonPrice =
                        dialogView.findViewById(R.id.price_label);
                buttonPrice.setText(getString(R.string.download_button_buy_book, priceLabel));
                showButton = true;
            }
        }

        if (showButton) {
            dialogView.findViewById(R.id.section_purchase).setVisibility(View.VISIBLE);
            // Once the section is shown there is nothing more to wait for, so the receiver is
            // dropped now rather than at onPause.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(skusLoadedReceiver);
        }
    }

    private final BroadcastReceiver skusLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPurchaseSection();
        }
    };
}
