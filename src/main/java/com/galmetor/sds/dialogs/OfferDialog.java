/*
 * Shows the given description with Buy and Not now buttons. Buy records a tracking event and binds
 * to the store app's billing service. Once the connection comes up, it passes the service
 * interface, the activity and the product id to AppUtils.runInAppPurchase. The purchase therefore
 * starts from the connection callback, not from the click itself.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

/**
 * A store offer (description and product id from the store's details): Buy starts the purchase
 * of that product through the billing service; the result comes back to the activity (1001).
 */
public class OfferDialog extends DialogFragment {

    String description;
    String productId;

    /**
     * Needed so the platform can instantiate the fragment; it leaves description and productId
     * null.
     */
    public OfferDialog() {
    }

    @SuppressLint("ValidFragment")
    public OfferDialog(String description, String productId) {
        this.description = description;
        this.productId = productId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is captured once, so the click and the later connection callback use the
        // same context.
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.offer_title)
                .setMessage(description)
                .setPositiveButton(R.string.offer_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.trackEvent(activity, "Offer", "Buy " + productId, 1L);
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        // setPackage makes the service intent explicit, which bindService
                        // requires, and ties the binding to the store app's package.
                        serviceIntent.setPackage("com.android.vending");
                        activity.bindService(serviceIntent, new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                // asInterface wraps the raw binder as the billing interface; if
                                // binding fails, this callback never runs and no purchase starts.
                                AppUtils.runInAppPurchase(IInAppBillingService.Stub.asInterface(service), activity, productId);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                            }
                        }, Context.BIND_AUTO_CREATE);
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
