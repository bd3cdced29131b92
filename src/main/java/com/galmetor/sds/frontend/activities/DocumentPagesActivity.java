package com.galmetor.sds.frontend.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.galmetor.sds.R;
import com.galmetor.sds.e.AppPreferences;
import com.galmetor.sds.e.AppUtils;
import com.galmetor.sds.frontend.b.RecommendUsDialog;
import com.galmetor.sds.frontend.c.PagesListFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPagesActivity extends Activity {

	PagesListFragment listFragment;
	
	AppPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_pages);
		AppUtils.applyTheme(this);
		if (savedInstanceState == null){
			listFragment = new PagesListFragment();
			listFragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction()
			.add(R.id.lstPagesLayout, listFragment,"DocumentPagesListFragment")
			.commit();
			
		}else
			listFragment = (PagesListFragment) getFragmentManager()
			.findFragmentById(R.id.lstPagesLayout);
		
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(actionBarView);
	    actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_HOME
          | android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		prefs = AppPreferences.getInstance(this);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001)
			if (resultCode == RESULT_OK){
				AppPreferences prefs = AppPreferences.getInstance(this);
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

			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && listFragment != null){
			return listFragment.handleBackPress();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    	AppUtils.initAnalytics(this);
        if (prefs.isRecommendEnabled() && prefs.isRecommendPending()){
	    	long daysSince = AppUtils.daysSince(prefs.getFirstLaunchTime());
	        if (daysSince >= 6) {
	    	    RecommendUsDialog dialog = new RecommendUsDialog();
	    	    dialog.show(getFragmentManager(), "RecommendUsDialog");
	    	    prefs.markRecommendShown();
	        }
        }
		prefs.setActive(false);
        
    }

}
