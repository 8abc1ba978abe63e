/*
 * Shows an alert dialog about ads with a subscribe button and, once a price is known, a
 * buy-the-book section. The subscribe label names the free trial days when the active subscription
 * has a trial, and plain activation text otherwise. The purchase section is refreshed on each
 * resume and on every "skus-loaded" local broadcast received while resumed, so a price that
 * arrives after the dialog opens still reveals it. The receiver is registered in onResume and
 * removed in onPause. Both buttons dismiss the dialog before starting their purchase flow, and
 * read their source and sku from the fragment arguments.
 */
package com.zenvivex.patephone.ui.profile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
 * Explains the ads and offers a way without them: subscribe, or buy the book (shown once its
 * price is known).
 */
public class FirstAdsInfoDialog extends DialogFragment {

    /**
     * Inflated in onCreateDialog and null before that, which is why refreshPurchaseSection checks
     * it before touching any view.
     */
    private View dialogView;

    /**
     * @param source      where the dialog was opened from, passed on to the subscription offer
     * @param showBuyBook whether buying the book is offered besides the subscription
     * @param sku         the book's in-app product
     */
    public static FirstAdsInfoDialog newInstance(String source, boolean showBuyBook, String sku) {
        // The keys set here must match those read by the click handlers and
        // refreshPurchaseSection; a mismatch makes those reads return null or false.
        Bundle args = new Bundle();
        args.putString("source", source);
        args.putBoolean("show_buy_book", showBuyBook);
        args.putString("sku", sku);
        FirstAdsInfoDialog fragment = new FirstAdsInfoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause. The immediate
        // refresh covers prices that were loaded before the receiver existed, since that broadcast
        // would have been missed.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(skusLoadedReceiver, new IntentFilter("skus-loaded"));
        refreshPurchaseSection();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(skusLoadedReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_first_ads_info, null);
        builder.setView(dialogView);

        Button buttonSubs = dialogView.findViewById(R.id.button_listen_subs);
        buttonSubs.setTypeface(FontCache.loadTypeface(dialogView.getContext(), "PTSans-Regular.ttf"));
        Subscription subs = BillingManager.getInstance().getActiveProduct();
        // With 7 trial days, the plural form for 7 is formatted with 7 and inserted into the
        // button text. A null product or 0 days falls back to the activate label.
        if (subs != null && subs.getTrialDays() > 0) {
            int trialDays = subs.getTrialDays();
            String freeTrialDays = String.format(Locale.getDefault(),
                    getResources().getQuantityString(R.plurals.days, trialDays), trialDays);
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
        // The dialog is closed first so that the subscription flow runs over the activity and not
        // behind this dialog.
        dismiss();
        AppUtils.buySubscription((AppCompatActivity) requireActivity(), requireArguments().getString("source"));
    }

    private void onBuyBookClicked(View v) {
        dismiss();
        BillingManager.getInstance().launchPurchase(
                requireArguments().getString("sku"), "inapp", (AppCompatActivity) requireActivity());
    }

    private void refreshPurchaseSection() {
        String sku = requireArguments().getString("sku");
        // Leaves the section's visibility as it is when the view isn't built yet, no sku was
        // given, or buying the book isn't offered.
        if (dialogView == null || sku == null || !requireArguments().getBoolean("show_buy_book")) {
            return;
        }
        // A null price means the products are not loaded yet. The next "skus-loaded" broadcast
        // calls this method again.
        String priceLabel = BillingManager.getInstance().getPrice(sku, getContext());
        if (priceLabel != null) {
            CustomFontTextView buttonPrice = dialogView.findViewById(R.id.price_label);
            buttonPrice.setText(getString(R.string.download_button_buy_book, priceLabel));
            dialogView.findViewById(R.id.section_purchase).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created once with the fragment, so the same instance is registered in onResume and
     * unregistered in onPause.
     */
    private final BroadcastReceiver skusLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPurchaseSection();
        }
    };
}
