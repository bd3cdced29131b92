// Stand-in for the Play Store's purchase screen (the BUY_INTENT of InAppBillingService): no payment can be
// made here, so it ends RESULT_CANCELED (response 1, user cancelled) unless a test recorded a purchase of
// the product (InAppBillingService.recordPurchase), when it ends RESULT_OK with the purchase data.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String purchase = InAppBillingService.purchaseData(getIntent().getStringExtra("productId"));
        Intent result = new Intent();
        if (purchase == null) {
            result.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra("RESPONSE_CODE", 0);
            result.putExtra("INAPP_PURCHASE_DATA", purchase);
            // An empty signature, where the Play Store sends a signature of the purchase data.
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
