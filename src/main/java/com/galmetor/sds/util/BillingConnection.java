/*
 * Binds to the in-app billing service and, once connected, asks it for the user's subscription
 * purchases and stores the outcome in LocalSettings. A successful reply marks the in-app check as
 * done and records whether at least one subscription is owned. Any exception is printed and leaves
 * the settings unchanged. The constructor's context is used only to open those settings.
 */
package com.galmetor.sds.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.SDSApplication;

import java.util.ArrayList;

public class BillingConnection implements ServiceConnection{

    //-------------------------------------------------------------------------------------------
    //	DATA MEMBERS:

    Context context;
    IInAppBillingService billingService;

    //-------------------------------------------------------------------------------------------
    //	METHODS AREA:

    //constructor -------------------------------------------------------------------------------
    public BillingConnection(Context aContext){
        context = aContext;
    }

    //_when service connects ----------------------------------------------------------------------
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // Wraps the raw binder in the billing interface; onServiceDisconnected clears the
        // reference again.
        billingService = IInAppBillingService.Stub.asInterface(service);

        try{
            // Asks with API version 3 and the subs item type; the null continuation token requests
            // the first page of purchases.
            Bundle ownedItems = billingService.getPurchases(3,
                    SDSApplication.packageName,  "subs", null);

            int response = ownedItems.getInt("RESPONSE_CODE");

            // 0 is the success code; any other code changes no setting.
            if(response == 0){
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                LocalSettings settings = new LocalSettings(context);
                settings.setRunInAppService(false);

                // An empty or missing list counts as no purchase.
                if(ownedSkus != null && ownedSkus.size()>0){
                    settings.setUserPurchased(true);
                    Log.d("Purchase", "TRUE");
                }
                else {
                    settings.setUserPurchased(false);
                    Log.d("Purchase", "FALSE");
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //_when service disconnected ----------------------------------------------------------------
    @Override
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }
}
