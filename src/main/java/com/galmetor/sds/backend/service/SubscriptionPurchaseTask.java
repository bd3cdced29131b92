/*
 * Starts a Play in-app billing purchase for one subscription SKU. On the background thread it
 * queries the SKU through billing API version 3, and on an OK response it launches the buy flow on
 * the activity with request code 1001, so the outcome arrives in that activity's onActivityResult.
 * The purchased field carries the result from the background thread to onPostExecute, which shows
 * a centered toast when no buy intent was obtained.
 */
package com.galmetor.sds.backend.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;

import java.util.ArrayList;
import java.util.Random;

public class SubscriptionPurchaseTask extends AsyncTask<Void, Void, Void> {


    private Activity activity;
    private IInAppBillingService billingService;
    private String productId = null;
    private boolean purchased = false;

    public SubscriptionPurchaseTask(IInAppBillingService billingService, Activity activity, String productId) {

        this.billingService = billingService;
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return purchase(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showAccountCheckMessage(result);
    }


    protected Void purchase(Void... params) {
        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(productId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            // Only the response code is checked; the returned SKU details are not read.
            Bundle skuDetails = billingService.getSkuDetails(3, SDSApplication.packageName, "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // 0 is the billing OK response; any other code leaves purchased false, so the toast is
            // shown.
            if (response == 0) {
                // The developer payload is a random long written as a decimal string; this class
                // does not keep it.
                String productItem = "" + new Random().nextLong();
                Bundle buyIntentBundle = billingService.getBuyIntent(3, SDSApplication.packageName, productId, "subs", productItem);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // True here means a buy intent was obtained, not that the user finished paying.
                purchased = pendingIntent != null;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

            }
        } catch (Exception ex) {
            // Any exception, including a remote billing error, is logged and leaves purchased
            // false.
            ex.printStackTrace();
        }
        return null;
    }

    protected void showAccountCheckMessage(Void result) {
        // Also requires a non-null activity, since the toast needs one as its context.
        if (!purchased && activity != null) {
            Toast toast = Toast.makeText(activity, R.string.network_account_check, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
