/*
 * Hosts a RecorderFragment in the recorder container and passes the launching intent's extras on
 * as its arguments. Both the action bar home button and the back key finish the activity.
 */
package com.galmetor.sds.frontend.navigation;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.fragments.RecorderFragment;

public class RecorderActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recorder_layout);
		
		// Added only on first creation; after recreation the fragment manager restores the
		// existing fragment, so adding it again would create a second copy.
		if (savedInstanceState == null) {
			RecorderFragment recorderFragment = new RecorderFragment();
			recorderFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.recorder, recorderFragment, "Recorder Fragment").commit();
		}
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// app icon in action bar clicked; go home
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes directly and consumes the event instead of running the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
