/*
 * Full-screen activity that steps through the image paths passed as IMAGES. For each image it
 * decodes a bitmap sized to the screen, runs corner detection and gives the four corners to the
 * ImageCropper for the user to adjust. onCreate disables the controls, shows a progress dialog and
 * posts ImageLoadRunnable after 500 ms. loadNextImage skips empty paths, advances currentIndex and
 * sets finishCropper once no image is left. OK checks the crop, updates the page state, deletes
 * the page's rows when REPROCESS is 1 and starts oneCropImageAsyncTask. Cancel and back either
 * show the delete-confirm dialog, for a new crop, or finish with RESULT_CANCELED.
 */
package com.galmetor.sds.frontend.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetor.sds.R;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.frontend.views.CropPoint;
import com.galmetor.sds.frontend.views.ImageCropper;
import com.galmetor.sds.model.PageModel;
import com.galmetor.sds.model.PageRow;
import com.galmetor.sds.util.ExifUtils;
import com.galmetor.sds.util.ImageUtils;

import java.io.File;
import java.util.List;

public class CropActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so every instance shares it; true while the progress dialog covers a load or crop,
	 * and set false just before corner detection.
	 */
	public static boolean detecting = false;
	ImageCropper imageCropper;
	ImageButton okButton;
	ImageButton cancelButton;
	ImageButton rotateLeftButton;
	ImageButton rotateRightButton;
	ImageButton uncropButton;
	/**
	 * Eight values, read by toCropPoints as four x,y pairs.
	 */
	double[] corners;
	DocumentDetector documentDetector;
	ProgressDialog progressDialog;
	/**
	 * Empty entries are skipped by both loadNextImage and deleteImageFiles.
	 */
	String[] imagePaths;
	/**
	 * Index of the next image to load; restored from saved state and advanced once per decoded
	 * image.
	 */
	int currentIndex;
	int screenWidth;
	int screenHeight;
	int orientationAngle;
	boolean imageLoading;
	/**
	 * Either 0 or 1; the uncrop button flips it and passes it to the cropper.
	 */
	int uncropped = 0;
	/**
	 * 1 means re-cropping an existing page: OK deletes its rows first, and cancel or back finish
	 * without the confirm dialog.
	 */
	int reprocess = 0;
	/**
	 * -1 means no page, so onClick skips the page state update.
	 */
	int pageId = -1;
	private AlertDialog confirmDialog;
	/**
	 * Set when no image remains; saved across recreation and checked in onActivityResult.
	 */
	boolean finishCropper;
	Handler handler = new Handler();

	static void resetUncropMode(CropActivity activity) {
		activity.uncropped = 0;
	}

	/**
	 * Once false, the next loadNextImage call resets the cropper's image before decoding.
	 */
	static void clearImageLoading(CropActivity activity) {
		activity.imageLoading = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CropActivity", " Activity Started");
		finishCropper = false;
		// On recreation, resume at the saved index instead of starting from the first image.
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("Current_ID", 0);
			finishCropper = savedInstanceState.getBoolean("Finish_Cropper", false);
			Log.d("CropActivity", "Current ID from saved instance.");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SCALED, 0);
		setContentView(R.layout.crop_activity);
		
		 // Declare and instantiate a confirm dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Built once here and reused by both the back key and the cancel button.
        builder.setTitle(R.string.DeleteDialogTitle)
               .setMessage(R.string.dialog_confirm)
               .setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this))
               .setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
        confirmDialog = builder.create();

		okButton = (ImageButton) findViewById(R.id.okButton);
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		rotateLeftButton = (ImageButton) findViewById(R.id.rotateLButton);
		rotateRightButton = (ImageButton) findViewById(R.id.rotateRButton);
		uncropButton = (ImageButton) findViewById(R.id.uncropButton);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		rotateLeftButton.setOnClickListener(this);
		rotateRightButton.setOnClickListener(this);
		uncropButton.setOnClickListener(this);
		imageCropper = (ImageCropper) findViewById(R.id.imageCropper);
		documentDetector = DocumentDetector.getInstance();

		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// With no extras nothing is loaded, and the controls are left enabled.
		if (extras != null) {

			imagePaths = extras.getStringArray("IMAGES");
			reprocess = extras.getInt("REPROCESS");// check for re-cropping
			pageId = extras.getInt("PAGE_ID", -1);


			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// Screen size is the target passed to ImageUtils.setSampleSize in loadNextImage.
			screenHeight = displaymetrics.heightPixels;
			screenWidth = displaymetrics.widthPixels;
			Log.d("CropActivity", "width: " + screenWidth);
			Log.d("CropActivity", "Height: " + screenHeight);

			detecting = true;

			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog_fragment);
			TextView txtWarning = (TextView) progressDialog.findViewById(R.id.txtWarning);
			txtWarning.setTextSize(15);
			txtWarning.setTextColor(Color.WHITE);
			// Disable every control so no action can run before the first image is shown.
			okButton.setEnabled(false);

			rotateLeftButton.setEnabled(false);
			uncropButton.setEnabled(false);

			rotateRightButton.setEnabled(false);
			cancelButton.setEnabled(false);

			imageLoading = true;

			// Load the first image after a short delay.
			handler.postDelayed(new ImageLoadRunnable(this), 500);
		}

	}

	/**
	 * Loads the next non-empty image, detects its corners and shows them in
	 * the cropper.
	 */
	static void loadNextImage(CropActivity activity) {
		if (activity.imagePaths != null) {
			// Skip empty paths; e.g. with {"", "a.jpg"} and index 0 the loop stops at index 1.
			while (activity.currentIndex < activity.imagePaths.length && activity.imagePaths[activity.currentIndex].equals("")) {
				activity.currentIndex++;
			}
			if (activity.currentIndex < activity.imagePaths.length) {
				// After the first image, clear the previous one from the cropper before decoding
				// the next.
				if (!activity.imageLoading) {
					activity.imageCropper.resetImage();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				ImageUtils.setSampleSize(options, activity.imagePaths[activity.currentIndex], activity.screenWidth, activity.screenHeight);
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(activity.imagePaths[activity.currentIndex], options);
					// The post-increment advances currentIndex here, even when decodeFile returned
					// null; if decodeFile throws OutOfMemoryError first, the index is not
					// advanced.
					activity.orientationAngle = ExifUtils.getOrientationAngle(activity, activity.imagePaths[activity.currentIndex++]);
					Log.d("CropActivity", "Orientation angle: " + activity.orientationAngle);
					if (bitmap != null) {
						Log.d("CropActivity", "result width: " + bitmap.getWidth() + " result height: " + bitmap.getHeight());
						// Halve large images before detection.
						if (bitmap.getWidth() > 1800 || bitmap.getHeight() > 1800) {
							// e.g. 3264x2448 becomes 1632x1224, scaled without filtering.
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
							// The original is freed once the scaled copy exists, so only one large
							// bitmap is held.
							bitmap.recycle();
							bitmap = scaledBitmap;
						}
						detecting = false;
						// Corners are in the coordinates of the bitmap that was analysed, which
						// may be the halved copy.
						activity.corners = DocumentDetector.detectCorners(bitmap);
						CropPoint[] cropPoints = toCropPoints(activity.corners);
						activity.imageCropper.setCropRectangle(cropPoints);
						// Only the points go to the cropper, so the bitmap is freed after
						// detection.
						bitmap.recycle();
					} else {
						Log.d("CropActivity", "Cannot load image");
					}
				} catch (OutOfMemoryError error) {
					Log.d("CropActivity", "memory exception !");
				}
			} else {
				// No image left; onActivityResult finishes the activity on a result for request
				// code 1.
				activity.finishCropper = true;
			}
		}
	}

	/**
	 * Build CropPoints from double array.
	 */
	static CropPoint[] toCropPoints(double[] cornerPoints) {
		// point advances twice per iteration, and Java evaluates arguments left to right, so each
		// pair is read as x then y; e.g. {10,20,30,20,30,40,10,40} gives (10,20), (30,20),
		// (30,40), (10,40).
		int point = 0;
		CropPoint[] cropPoints = new CropPoint[4];
		for (int i = 0; i < cropPoints.length; i++) {
			cropPoints[i] = new CropPoint((float) cornerPoints[point++], (float) cornerPoints[point++]);
		}
		return cropPoints;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent returnIntent = new Intent();
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			imageCropper.cancelCrop();
			setResult(RESULT_CANCELED, returnIntent);

			// For a new crop the confirm dialog's listeners decide what happens next; a re-crop
			// finishes at once.
			if (reprocess == 0) {
				confirmDialog.show();
			} else {
				finish();
			}
			// Returning true consumes the back key, so the default finish does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent returnIntent = new Intent();

		switch (v.getId()) {
			case R.id.okButton:
	
				// On an invalid crop only a toast is shown, and the controls stay enabled.
				if (imageCropper.isValidCrop()) {
					progressDialog = ProgressDialog.show(this, null, null);
					detecting = true;
					okButton.setEnabled(false);
					rotateLeftButton.setEnabled(false);
					uncropButton.setEnabled(false);

					rotateRightButton.setEnabled(false);
					cancelButton.setEnabled(false);


					if (pageId != -1) {
						// The page is marked with state -1 before cropping starts;
						// deletePageRecords sets it back to 0.
						PageModel.getPage(pageId, this).updateState(pageId, -1);
					}
					
					// Delete all previously extracted data.
					if (reprocess == 1) {
						// Rows are deleted before the crop task starts, not after it.
						deletePageRecords();
					}

					new oneCropImageAsyncTask(this).execute();
					// RESULT_OK is set right away while the task keeps running.
					setResult(RESULT_OK, returnIntent);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.corrupted_img), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case R.id.cancelButton:
				imageCropper.cancelCrop();
				if (reprocess == 0) {
					confirmDialog.show();
					// For a new crop the break leaves the result and finishing to the dialog
					// listeners.
					break;
				}
				setResult(RESULT_CANCELED, returnIntent);
				finish();
				break;
			case R.id.rotateLButton:
				imageCropper.setImageRotation(0);
				break;
			case R.id.rotateRButton:
				imageCropper.setImageRotation(1);
				break;
			case R.id.uncropButton:
				// 1 - x flips 0 to 1 and 1 to 0.
				uncropped = 1 - uncropped;
				if (uncropped == 1) {
					uncropButton.setImageResource(R.drawable.btn_crop);
				} else {
					uncropButton.setImageResource(R.drawable.btn_uncrop);
				}
				imageCropper.setUncropped(uncropped);
				break;
		}

	}
	
	/**
	 * Delete all rows of the page and reset its state.
	 */
	private void deletePageRecords() {
		
		List<PageRow> pageRows = PageRow.getRows(pageId, this);
		

		for (int  i = 0 ; i < pageRows.size() ; i++) {
			PageRow.deleteRow(pageId, pageRows.get(i).rowId, this);
		}
		
		// State 0 after the rows are gone replaces the -1 set in onClick.
		PageModel.getPage(pageId, this).updateState(pageId, 0);
	}

	/**
	 * Deletes the images, their copies in the "original" folder and both
	 * folders when they are left empty.
	 */
	static void deleteImageFiles(CropActivity activity) {
		// Both stay empty when every path is empty, which skips the folder cleanup below.
		String folderPath = "";
		String originalFolderPath = "";
		for (int i = 0; i < activity.imagePaths.length; i++) {
			if (!activity.imagePaths[i].equals("")) {
				new File(activity.imagePaths[i]).delete();
				int lastIndexOf = activity.imagePaths[i].lastIndexOf("/");
				folderPath = activity.imagePaths[i].substring(0, lastIndexOf);
				// e.g. /x/p/a.jpg has its copy at /x/p/original/a.jpg, and its folder is /x/p.
				originalFolderPath = activity.imagePaths[i].substring(0, lastIndexOf) + "/original";
				String originalPath = originalFolderPath + "/" + activity.imagePaths[i].substring(lastIndexOf + 1);
				new File(originalPath).delete();
			}
		}
		// Only the folder of the last non-empty path is checked, and a folder is deleted only once
		// it holds no files.
		if (!folderPath.equals("")) {
			File folder = new File(folderPath);
			File originalFolder = new File(originalFolderPath);
			if (originalFolder.exists() && originalFolder.listFiles().length == 0) {
				originalFolder.delete();
			}
			if (folder.listFiles().length == 0) {
				folder.delete();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("Current_ID", currentIndex);
		savedInstanceState.putBoolean("Finish_Cropper", finishCropper);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 1 ends the activity only after loadNextImage has run out of
		// images.
		if (requestCode == 1 && finishCropper) {
			finish();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
