package com.galmetor.sds.frontend.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.c.ImageEffectsFragment;

public class ImageEditor extends Activity {

	private ImageEffectsFragment effectsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effects_activity);
		if (savedInstanceState == null){
			effectsFragment = new ImageEffectsFragment();
			effectsFragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction()
			.add(R.id.effects, effectsFragment,"ImageEffectsActivity")
			.commit();
			
		}else
			effectsFragment = (ImageEffectsFragment) getFragmentManager()
			.findFragmentById(R.id.effects);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			effectsFragment.finishEditing();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			effectsFragment.finishEditing();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);	
		}
	}
	
}
