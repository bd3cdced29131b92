package com.galmetor.sds.frontend.activities;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galmetor.sds.R;
import com.galmetor.sds.d.PremiumLicenseChecker;
import com.galmetor.sds.e.AppPreferences;
import com.galmetor.sds.e.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoPremiumActivity extends Activity {

	GoPremiumActivity activity;
	IInAppBillingService billingService;
	ServiceConnection service = new BillingServiceConnection2(this);
	Button claimButton;
	
	@SuppressLint("SetJavaScriptEnabled")
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		Toast.makeText(getApplicationContext(), 
				"sdfsdf    sdfdsfsdfdf ", Toast.LENGTH_LONG).show();
		activity = this;
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.go_premium_layout);
		((Button)findViewById(R.id.prem_btn))
		.setOnClickListener(new PremiumButtonListener(this));
		claimButton =((Button)findViewById(R.id.claim_btn));
		
		AppPreferences prefs = AppPreferences.getInstance(this);
		if (prefs.hasPendingLicense())
			claimButton.setText(R.string.register_license);
		claimButton.setOnClickListener(new ClaimButtonListener(this));
		if (prefs.isLicenseClaimed())
			claimButton.setClickable(false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 15){
			if (resultCode == Activity.RESULT_OK){
				AppPreferences prefs = AppPreferences.getInstance(this);
				PremiumLicenseChecker checker = new PremiumLicenseChecker();
				String gmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (prefs.hasPendingLicense() && !prefs.isLicenseClaimed()){
					new Thread(new LicenseClaimTask(this, checker, gmail, prefs)).start();
				}else{
					new Thread(new LicenseRestoreTask(this, checker, gmail, prefs)).start();
				}
			}else{
				claimButton.setClickable(true);
			}
		}
		
		if (requestCode == 1001)
			if (resultCode == RESULT_OK){
				AppPreferences prefs = AppPreferences.getInstance(activity);
				prefs.onPurchaseCompleted();	
				String response = data.getStringExtra("INAPP_PURCHASE_DATA");
				String productId = "sds_premium_limited_offer1";
				try {
					JSONObject jo = new JSONObject(response);
					productId = jo.getString("productId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppUtils.trackPurchase(prefs.getUserId() + " : " + prefs.getEmail() + " : " + prefs.getDeviceId() 
						, productId);
			}else{
				if (billingService != null){
					unbindService(service);
				}
			}
	}

	final void pickGoogleAccount(){
		try{
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (status == ConnectionResult.SUCCESS){
				String[] accountTypes = new String[]{"com.google"};
				Intent intent = AccountPicker.newChooseAccountIntent(
						null,
						null,
						accountTypes,
						true,
						null,
						null,
						null,
						null);
				startActivityForResult(intent, 15);
			}else{
				GooglePlayServicesUtil.getErrorDialog(status, this, 7).show();
			}
		}catch(Exception e){
			Toast.makeText(this, getResources().getString(R.string.GooglePlayServicesNotFound), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
     
    }
		
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		finish();
    		return true;
    	}else{
    		return super.onKeyDown(keyCode, event);	
    	}
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingService != null){
        	if (stopService(getIntent())){
                Log.d("Splash Activity", "Service disconnected");
        		unbindService(service);
        	}
        }
    }

}
