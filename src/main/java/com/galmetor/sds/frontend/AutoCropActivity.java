/*
 * Runs automatic document cropping over the image paths passed in the "IMAGES" extra while a
 * progress dialog is shown, then finishes with RESULT_OK. onCreate reads the screen size and the
 * last enhancement mode, then schedules a CropTask. The task's background loop decodes each image,
 * detects four corners on a copy that is shrunk if large, scales the corners back to the decoded
 * image and passes them with the path to the detector's cropAndSave. currentId is shared by the
 * loop and onSaveInstanceState, and the destroyed flag lets onDestroy stop the loop between
 * images.
 */
package com.galmetor.sds.frontend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmetor.sds.R;
import com.galmetor.sds.util.BitmapSampler;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.document.library.DocumentDetector;

public class AutoCropActivity extends Activity {
	private int screenHeight;
	private int screenWidth;
	private String[] imagePaths;
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	private DocumentDetector detector;
	private int currentId;
	private int effectType;
	/**
	 * Written on the main thread by onDestroy and read by the background loop; volatile makes that
	 * write visible to the loop's thread.
	 */
	private volatile boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AutoCrop Activity", "Entered auto crop");
		// With no saved state, currentId keeps its default of 0 and cropping starts at the first
		// image.
		if (savedInstanceState != null) {
			currentId = savedInstanceState.getInt("CURRENT_ID");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SCALED,
				0);

		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		setContentView(layout);

		detector = DocumentDetector.getInstance();

		Bundle extras = getIntent().getExtras();

		// Without extras nothing is scheduled, so the activity stays on its black layout with no
		// dialog and never finishes by itself.
		if (extras != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;

			imagePaths = extras.getStringArray("IMAGES");

			this.progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog_fragment);

			TextView warning = (TextView) progressDialog
					.findViewById(R.id.txtWarning);
			warning.setTextSize(15);

			LocalSettings settings = new LocalSettings(this);
			String[] effectNames = getResources().getStringArray(
					R.array.effects_items);
			// The stored mode is used directly as an index, so it must lie within the effects
			// list.
			String sEffect = effectNames[settings.getLastEnhancementMode()];

			effectType = effectNameToType(sEffect);

			// The crop starts 500 ms later, at currentId, so a recreated activity goes on where the
			// destroyed one stopped.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					(new CropTask()).execute();
				}
			}, 500);
		}
	}

	// Maps an effect name from the effects list to its enhancement code
	private int effectNameToType(String name) {
		// The first five names map to 2, 1, 3, 4 and 5 in that order, so the second name gives 1.
		// Any other name gives 0.
		if (name.equals(getResources().getStringArray(R.array.effects_items)[0]))
			return 2;
		else if (name.equals(getResources().getStringArray(R.array.effects_items)[1]))
			return 1;
		else if (name.equals(getResources().getStringArray(R.array.effects_items)[2]))
			return 3;
		else if (name.equals(getResources().getStringArray(R.array.effects_items)[3]))
			return 4;
		else if (name.equals(getResources().getStringArray(R.array.effects_items)[4]))
			return 5;

		return 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("CURRENT_ID", currentId);
		super.onSaveInstanceState(outState);
	}

	private Bitmap decodeBitmap(String path, boolean enlarge) {
		// Empties the image loader's memory cache before each decode.
		ImageLoader.getInstance().clearMemoryCache();

		BitmapFactory.Options options = new BitmapFactory.Options();

		// The enlarge option aims the sample size at 1.5 times the screen; a 1080×1920 screen
		// gives a 1620×2880 target.
		if (enlarge) {
			BitmapSampler.calculateInSampleSize(options, path,
					(float) (screenWidth * 1.5),
					(float) (screenHeight * 1.5));
		} else {
			BitmapSampler.calculateInSampleSize(options, path, screenWidth,
					screenHeight);
		}

		Bitmap result = null;

		// A decode error is printed and null is returned, and the crop loop then skips that image.
		try {
			result = BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Runs on the dialog shown in onCreate and reads imagePaths and currentId from the activity.
	 */
	public class CropTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Log.d("AutoCrop Activity", "Entered auto crop");
			// Sets the same dialog layout and text size that onCreate set.
			progressDialog.setContentView(R.layout.progress_dialog_fragment);

			TextView warning = (TextView) progressDialog
					.findViewById(R.id.txtWarning);
			warning.setTextSize(15);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Once the activity is destroyed, the task stops after the image it is cropping. currentId
			// is the next image to start, so the value saved on recreation skips that image.
			for (int i = currentId; i < imagePaths.length && !destroyed; i++) {
				// This is set before the image is processed, so a save taken during the work
				// already points past it.
				currentId = i + 1;
				// Empty path strings are skipped, but they still advance currentId.
				if (i < imagePaths.length && !imagePaths[i].equals("")) {
					Bitmap original = decodeBitmap(imagePaths[i], true);

					if (original == null) {
						continue;
					}

					Bitmap bitmap = original;

					// If either side is over 1800 pixels, detection runs on a copy a third the
					// size on each side. For example, 2400×3200 becomes 800×1066.
					if (original != null
							&& (original.getWidth() > 1800 || original
									.getHeight() > 1800)) {
						bitmap = Bitmap.createScaledBitmap(original,
								original.getWidth() / 3,
								original.getHeight() / 3, true);
					}

					// Each pair of the first eight values is read as one x,y corner in the
					// coordinates of the detection copy.
					double[] source = detector.detect(bitmap);

					// These are ratios of the decoded image to the detection copy: 2400 / 800
					// gives 3, and an unscaled image gives 1.
					float scaleX = original.getWidth() / bitmap.getWidth();
					float scaleY = original.getHeight() / bitmap.getHeight();

					// Even indices hold x values and odd ones hold y values, so each corner is
					// mapped back onto the decoded image before cropping.
					for (int j = 0; j < 8; j += 2) {
						source[j] *= scaleX;
						source[j + 1] *= scaleY;
					}

					detector.cropAndSave(original, source, imagePaths[i]);

					original.recycle();
					bitmap.recycle();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishWithResult(result);
		}

		/**
		 * Posting to the handler runs dismiss, setResult and finish on the main thread. The
		 * dismiss call may throw IllegalArgumentException when the dialog's window is gone; the
		 * exception is logged and finishing goes on.
		 */
		protected void finishWithResult(Void result) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
						Log.d("AutoCrop Activity",
								"Dialog is dismissed after rotation!");
					}

					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);

					finish();
				}
			}, 0);
		}
	}
}
