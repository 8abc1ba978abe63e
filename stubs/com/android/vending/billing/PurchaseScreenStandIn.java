// Stand-in for the Play Store's purchase screen, which the billing service's buy intent opens. No
// purchase goes through here: the screen closes at once with Play's answer for an item that can't
// be bought (RESULT_OK, RESPONSE_CODE 4 ITEM_UNAVAILABLE, no INAPP_PURCHASE_DATA).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreenStandIn extends Activity {
    static final int RESULT_ITEM_UNAVAILABLE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE));
        finish();
    }
}
