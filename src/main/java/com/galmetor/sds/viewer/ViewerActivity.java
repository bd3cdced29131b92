/*
 * Hosts the document details screen under a custom action bar whose Up button hides the keyboard
 * and closes the activity. It also handles the result for request code 1001: on success it marks
 * the app as purchased and reports the purchase with a payload built from stored preferences.
 */
package com.galmetor.sds.viewer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import com.galmetor.sds.R;
import com.galmetor.sds.util.AppPreferences;
import com.galmetor.sds.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);

        setContentView(R.layout.doc_viewer);

        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            DocumentDetailsFragment fragment = new DocumentDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.detailsView, fragment).commit();
        }

        // Show The Up Button in ActionBar
        ActionBar actionBar;
        View customView;

        customView = this.getLayoutInflater().inflate(
                R.layout.actionbar_customview, null);
        actionBar = getActionBar();
        actionBar.setCustomView(customView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The keyboard is hidden before finish so it does not stay open over the previous
                // screen.
                this.getWindow().setSoftInputMode(
                        LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                finish();

                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {

                AppPreferences appPreferences = AppPreferences.getInstance(this);
                // Purchased is recorded before the data is read, so it stays set even if parsing
                // fails below.
                appPreferences.setPurchased();

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                // Fallback product id, used when the purchase data cannot be parsed as JSON or has
                // no productId; the error is only printed.
                String finalSku = "sds_premium_limited_offer1";

                try {
                    JSONObject jo = new JSONObject(purchaseData);

                    finalSku = jo.getString("productId");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Joins the stored key, unique identity and stored SKU with " : "; it is reported
                // together with the product id taken from the purchase data.
                String payload = appPreferences.getKey() + " : " + appPreferences.getUniqueIdentity() + " : " + appPreferences.getSku();

                AppUtils.reportPurchase(payload, finalSku);

            }
        }

    }

}
