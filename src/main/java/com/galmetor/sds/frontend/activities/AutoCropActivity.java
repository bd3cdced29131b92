/*
 * Shows a black full-screen screen with a progress dialog, reads an array of image paths from the
 * intent extras, turns the user's chosen effect into a numeric code, and posts a runnable built
 * with this activity after 500 ms. currentId survives recreation through the saved instance state,
 * and onDestroy drops any post still pending. isValidQuad filters candidate corner sets using
 * side-line intersections, corner angles and opposite-side ratios, with computeAngle supplying the
 * angles.
 */
package com.galmetor.sds.frontend.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmetor.sds.R;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.settings.AppPreferences;
import com.galmetor.sds.frontend.views.CornerPoint;

public class AutoCropActivity extends Activity {
	String[] images;
	DocumentDetector detector;
	ProgressDialog progressDialog;
	int screenHeight, screenWidth;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity.
	 */
	Handler handler = new Handler();
	/**
	 * Starts at 0 on first launch and is restored from "CURRENT_ID" on recreation.
	 */
	int currentId;
	int effectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("AutoCrop Activity", "Entered auto crop");
		if(savedInstanceState != null){
			currentId = savedInstanceState.getInt("CURRENT_ID");
		}

		// Window features must be requested before setContentView, which comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A mask of FLAG_SCALED with value 0 clears that flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SCALED, 0);

		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.BLACK);
		setContentView(ll);

		detector = DocumentDetector.getInstance();
		Bundle extras = getIntent().getExtras();
		// Without extras, no dialog is shown, no detection is posted and images stays null.
		if (extras != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;

			images = extras.getStringArray("IMAGES");

			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog_fragment);
			TextView txt = (TextView) progressDialog.findViewById(R.id.txtWarning);
			txt.setTextSize(15);
			txt.setTextColor(Color.WHITE);
			AppPreferences preferences = AppPreferences.getInstance(this);
			// The stored index must lie within effects_items, and the chosen name is then matched
			// back to a code.
			effectType = toEffectType(getResources().getStringArray(R.array.effects_items)[preferences.getEffectIndex()]);
			// Detection is posted on each creation; a recreated activity resumes from its restored
			// currentId.
			handler.postDelayed(new DetectRunnable(this), 500);
		}

	}
	
	// Maps the effect name shown to the user to the detector's effect code.
	private int toEffectType(String effectString){
		// For example, item 0 gives 2, item 1 gives 1, items 2 to 4 give 3 to 5, and any other
		// name gives 0.
		if(effectString.equals(getResources().getStringArray(R.array.effects_items)[0])){
			return 2;
		}
		else if(effectString.equals(getResources().getStringArray(R.array.effects_items)[1])){
			return 1;
		}
		else if(effectString.equals(getResources().getStringArray(R.array.effects_items)[2])){
			return 3;
		}
		else if(effectString.equals(getResources().getStringArray(R.array.effects_items)[3])){
			return 4;
		}
		else if(effectString.equals(getResources().getStringArray(R.array.effects_items)[4])){
			return 5;
		}
		return 0;
		
	}

	// A quad is rejected when the lines through its opposite sides meet inside
	// rect, when a corner angle exceeds 135 degrees, or when opposite sides
	// differ in length by more than a factor of four.
	final boolean isValidQuad(CornerPoint a, CornerPoint b, CornerPoint c,
			CornerPoint d, Rect rect) {
		boolean isValid = true;

		double num, a02x, b02x, a02y, b02y, d1, d2;

		// These are the cross-product denominators for lines ab with cd and ac with bd, and each
		// is zero when its pair of lines is parallel.
		d1 = (a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x);
		d2 = (a.x - c.x) * (b.y - d.y) - (a.y - c.y) * (b.x - d.x);

		num = (a.x * b.y - a.y * b.x) * (c.x - d.x) - (a.x - b.x)
				* (c.x * d.y - c.y * d.x);
		// For example, a=(0,0), b=(4,0), c=(0,4), d=(4,2) gives d1=-8, num=-64, so x=8 and y=0,
		// the point where cd meets line ab.
		a02x = num / d1;

		num = (a.x * b.y - a.y * b.x) * (c.y - d.y) - (a.y - b.y)
				* (c.x * d.y - c.y * d.x);
		a02y = num / d1;

		num = (a.x * c.y - a.y * c.x) * (b.x - d.x) - (a.x - c.x)
				* (b.x * d.y - b.y * d.x);
		b02x = num / d2;

		num = (a.x * c.y - a.y * c.x) * (b.y - d.y) - (a.y - c.y)
				* (b.x * d.y - b.y * d.x);
		b02y = num / d2;

		// Rect.contains takes int coordinates and excludes the right and bottom edges.
		if (rect.contains((int) a02x, (int) a02y)) {
			isValid = false;
		} else if (rect.contains((int) b02x, (int) b02y)) {
			isValid = false;
		} else if (computeAngle(a, b, c) > 135 || computeAngle(d, b, c) > 135
				|| computeAngle(b, d, a) > 135 || computeAngle(c, a, d) > 135) {
			isValid = false;
		}

		if (isValid) {
			// Each side length is approximated by the larger of |dx| and |dy|; with ab=100, cd=20
			// gives 80<100 and is rejected, while cd=25 passes.
			float ab = Math.max(Math.abs(a.x - b.x), Math.abs(a.y - b.y));
			float cd = Math.max(Math.abs(c.x - d.x), Math.abs(c.y - d.y));
			float ac = Math.max(Math.abs(a.y - c.y), Math.abs(a.x - c.x));
			float bd = Math.max(Math.abs(b.y - d.y), Math.abs(b.x - d.x));

			if (Math.min(ab, cd) * 4 < Math.max(ab, cd))
				isValid = false;
			else if (Math.min(ac, bd) * 4 < Math.max(ac, bd))
				isValid = false;
		}

		return isValid;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("CURRENT_ID", currentId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// A detection still pending belongs to this instance; the recreated one posts its own.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private double computeAngle(CornerPoint a, CornerPoint b, CornerPoint c) {
		// atan2 takes dx first, so angles are measured from the y axis; only their difference is
		// used.
		double angle1 = Math.atan2(b.x - a.x, b.y - a.y);
		double angle2 = Math.atan2(c.x - a.x, c.y - a.y);
		double result = Math.abs(Math.toDegrees(angle1 - angle2));

		// Folds the difference into 0..180, so a=(0,0), b=(1,0), c=(0,1) gives 90.
		if (result > 180.0)
			result = 360.0 - result;

		return result;
	}
}
