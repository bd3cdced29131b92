/*
 * Hosts a ScanSettingsFragment in the scan_settings container and hands it the launching intent's
 * extras as its arguments. The fragment is added only on a fresh start, because after recreation
 * the fragment manager restores the one already added under the Scan Settings Fragment tag. The up
 * button and the back key both finish the activity.
 */
package com.galmetor.sds.frontend.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.galmetor.sds.R;
import com.galmetor.sds.utils.AppUtils;
import com.galmetor.sds.frontend.fragments.ScanSettingsFragment;

public class ScanSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AppUtils.prepareActivity(this);
		setContentView(R.layout.scan_settings_activity);
		
		if (savedInstanceState == null) {

			ScanSettingsFragment settingsFragment = new ScanSettingsFragment();
			// Extras may be null, in which case the fragment gets no arguments.
			settingsFragment.setArguments(getIntent().getExtras());
			
			getFragmentManager().beginTransaction()
					.add(R.id.scan_settings, settingsFragment, "Scan Settings Fragment").commit();
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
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
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:		
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
