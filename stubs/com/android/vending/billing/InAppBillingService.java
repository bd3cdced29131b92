// Stand-in for the Play Store's in-app billing service (bound with the action
// com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: nothing is owned, and the
// buy intent leads to BuyActivity, which ends RESULT_CANCELED. Only a test's own call to
// recordPurchase() records a purchase: the product is owned from then on and its buy flow ends RESULT_OK.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {
    static final int RESULT_OK = 0;
    /** productId -> INAPP_PURCHASE_DATA */
    static final Map<String, String> purchases = new LinkedHashMap<>();

    /** Records a purchase of productId (a test's own call; nothing in the app calls it). */
    public static synchronized void recordPurchase(String productId) {
        try {
            purchases.put(productId, new JSONObject().put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + productId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the recorded purchases (a test's own call). */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    static synchronized String purchaseData(String productId) {
        return purchases.get(productId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    try {
                        // Each entry has only productId, type, title and description, all taken
                        // from the sku, with none of the price fields the Play Store sends.
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                                .put("description", sku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // An owned product still gets a buy intent, where the Play Store answers
                // ITEM_ALREADY_OWNED (7).
                Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("productId", sku);
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, sku.hashCode(), buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                synchronized (InAppBillingService.class) {
                    // Every recorded purchase is listed whatever type is asked for, and no
                    // INAPP_DATA_SIGNATURE_LIST comes back, unlike the Play Store.
                    skus.addAll(purchases.keySet());
                    data.addAll(purchases.values());
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return answer;
            }
        };
    }
}
