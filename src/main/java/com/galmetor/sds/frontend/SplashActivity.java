/*
 * Shows a splash screen with the logo set 35% down the display, then after 3000 ms opens either
 * the walkthrough or the main screen. onCreate posts a delayed FinishSplashRunnable and starts
 * LaunchSetupTask, which runs initTrialPeriod on a background thread to store the first launch
 * date, a two-day trial end and a random install id. firstLaunch is read before that task starts,
 * so it reflects the stored state from when the splash opened. An isRunning flag saved in the
 * instance state stops a recreated activity from scheduling the delay and setup again.
 */
package com.galmetor.sds.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.Walkthrough.WalkthroughActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class SplashActivity extends Activity {
	/**
	 * Set by navigate so the next screen is started at most once.
	 */
	boolean navigationDone = false;
	/**
	 * True once the delay and setup are scheduled; carried across recreation under the bundle key
	 * isRunning.
	 */
	private boolean isRunning = false;

	LocalSettings preferences;
	// the first launch shows the walkthrough, later ones go straight to My Scans
	boolean firstLaunch;

	/**
	 * Stores the billing binder in billingService on connect and clears it on disconnect;
	 * onDestroy unbinds only while it is non-null.
	 */
	ServiceConnection serviceConnection = new BillingServiceConnection(this);
	IInAppBillingService billingService;
	Handler handler;

	Runnable finishSplash = new FinishSplashRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		preferences = new LocalSettings(this);
		// An empty first date means initTrialPeriod has not recorded a launch yet; this is read
		// before LaunchSetupTask starts, so the setup cannot hide a first launch.
		firstLaunch = preferences.getFirstDate().equals("");

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		ImageView imgLogo = (ImageView) findViewById(R.id.sdsLogo);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		// Puts the logo's top edge at 35% of the screen height, e.g. 0.35 × 1920 = 672 pixels,
		// truncated to int.
		params.topMargin = (int) (.35f * metrics.heightPixels);
		imgLogo.setLayoutParams(params);

		if (savedInstanceState != null) {
			isRunning = savedInstanceState.getBoolean("isRunning", false);

		}

		if (!isRunning) {
			isRunning = true;
			handler = new Handler();
			handler.postDelayed(finishSplash, 3000);
			// The navigation timer does not wait for this task, so navigation can happen before
			// the setup finishes.
			new LaunchSetupTask(this).execute();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isRunning", isRunning);
		super.onSaveInstanceState(outState);

	}

	// First run: records the first date, starts the trial and makes the install id; later runs keep them.
	public synchronized static void initTrialPeriod(Activity activity) {

		// The method is synchronized on the class, so concurrent callers cannot both see an empty
		// first date and both write one.
		LocalSettings preferences = new LocalSettings(activity);

		// First run action
		if (preferences.getFirstDate().equals("")) {

			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",
					Locale.US);

			// Written as dd/MM/yyyy with Locale.US, so the digits do not depend on the device
			// language.
			preferences.setFirstDate(format.format(now.getTime()));

			// two-day trial, unless a free period is already set
			if (preferences.getEndFreePeriodDate() == -1L) {
				// now still holds the current time, so the trial ends exactly two calendar days
				// from this moment, stored as epoch milliseconds; -1 marks no end set.
				now.add(Calendar.DAY_OF_MONTH, 2);
				preferences.setEndFreePeriodDate(now.getTimeInMillis());
			}
		}

		// Checked apart from the first date, so an install id is created even when a first date
		// already exists.
		if (preferences.getInstallId().equals("")) {
			preferences.setInstallId(UUID.randomUUID().toString());
		}
	}

	// Leaves the splash for the walkthrough (first launch) or My Scans, once.
	void navigate() {
		// Stops a second start and any start from an activity that is already finishing.
		if (navigationDone || isFinishing()) {
			return;
		}
		navigationDone = true;
		// firstLaunch was fixed in onCreate, so a first launch still reaches the walkthrough
		// although the setup task has since stored a date.
		Intent intent = new Intent(this, firstLaunch ? WalkthroughActivity.class : MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The nested helpers are static and keep the activity in an explicit field instead of an
	 * implicit outer reference.
	 */
	static class FinishSplashRunnable implements Runnable {
		final SplashActivity activity;

		FinishSplashRunnable(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.navigate();
		}
	}

	static class LaunchSetupTask extends AsyncTask<Void, Void, Void> {
		final SplashActivity activity;

		LaunchSetupTask(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			initTrialPeriod(activity);
			return null;
		}
	}

	static class BillingServiceConnection implements ServiceConnection {
		final SplashActivity activity;

		BillingServiceConnection(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the raw binder into the billing interface proxy.
			activity.billingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.billingService = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingService != null) {
			Log.d("Splash Activity", "Service disconnected");
			this.unbindService(serviceConnection);
		}
	}

}
