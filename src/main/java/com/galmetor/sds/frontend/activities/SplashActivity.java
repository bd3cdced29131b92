package com.galmetor.sds.frontend.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.storage.StorageTask;
import com.galmetor.sds.utils.AppPreferences;
import com.galmetor.sds.utils.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SplashActivity extends Activity {
	boolean navigationDone = false;
	private boolean isRunning = false;

	AppPreferences preferences;

	ServiceConnection serviceConnection = new BillingServiceConnection(this);
	IInAppBillingService billingService;
	Handler handler;

	Runnable finishSplash = new FinishSplashRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		preferences = AppPreferences.getInstance(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		ImageView imgLogo = (ImageView) findViewById(R.id.sdsLogo);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		params.topMargin = (int) (.35f * metrics.heightPixels);
		imgLogo.setLayoutParams(params);

		if (savedInstanceState != null) {
			isRunning = savedInstanceState.getBoolean("isRunning", false);

		}

		if (!isRunning) {
			isRunning = true;
			handler = new Handler();
			handler.postDelayed(finishSplash, 3000);
			new LaunchSetupTask(this).execute();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isRunning", isRunning);
		super.onSaveInstanceState(outState);

	}

	// Resets storage and preferences on first run, otherwise marks a returning launch.
	public synchronized static void setupFirstRun(Activity activity) {

		AppPreferences preferences = AppPreferences.getInstance(activity);

		// First run action
		if (preferences.isFirstRun()) {

			// Clear an existing storage directory
			File dbDir = new File(AppUtils.getStoragePath());
			if (dbDir.exists()) {
				StorageTask.deleteRecursively(dbDir);
			}

			// Create directories
			dbDir.mkdirs();

			new StorageTask(null, activity).initialize();
			preferences.setFirstRun(false);

			SDSApplication app = (SDSApplication) activity.getApplication();
			app.getDocumentStore().refresh();

			preferences.setInstallTime(new Date().getTime());

			Calendar now = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",
					Locale.US);

			preferences.setInstallDate(format.format(now.getTime()));
			preferences.generateInstallId();
			preferences.setReturningUser(false);
			preferences.setTrialDuration(2);

		} else {
			preferences.setReturningUser(true);

			if (preferences.getInstallId().equals("")) {
				preferences.generateInstallId();
			}
		}

		AppPreferences.save();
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
