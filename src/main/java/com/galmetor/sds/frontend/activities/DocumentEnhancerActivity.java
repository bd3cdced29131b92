/*
 * Runs the screen where scanned page images are loaded one at a time, cropped to detected document
 * corners, and given a color effect plus contrast, brightness and detail adjustments before
 * saving. onCreate reads the image paths and flags from the intent, disables the buttons and posts
 * a delayed start task; loadNextImage skips empty paths, decodes and downsizes the next file,
 * hands it to the ImageCropper and runs corner detection on it. The effect panel and the seek-bar
 * panel are overlays, and opening one dismisses the other; picking an effect swaps button icons
 * and either sets the effect image at once or starts an ApplyEffectTask. The OK button checks the
 * crop, updates the page record and preferences, and starts SaveCropTask. currentImageIndex and
 * cropFinished survive recreation through the saved-instance bundle.
 */
package com.galmetor.sds.frontend.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetor.sds.R;
import com.galmetor.sds.database.Annotation;
import com.galmetor.sds.database.Scan;
import com.galmetor.sds.quickaction.EffectItem;
import com.galmetor.sds.quickaction.EffectPanel;
import com.galmetor.sds.quickaction.SeekBarItem;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.document.library.ImageEnhancer;
import com.galmetor.sds.utils.AppPreferences;
import com.galmetor.sds.utils.AppUtils;
import com.galmetor.sds.utils.BitmapOptionsHelper;
import com.galmetor.sds.utils.ExifOrientationHelper;
import com.galmetor.sds.frontend.dialogs.FirstUseDialog;
import com.galmetor.sds.frontend.views.CornerPoint;
import com.galmetor.sds.frontend.views.ImageCropper;

import java.io.File;
import java.util.List;

/**
 * Handles clicks for the OK, cancel, rotate and uncrop buttons itself; dialog, seek-bar and effect
 * listeners are separate classes that call back into package-private members here.
 */
public class DocumentEnhancerActivity extends FragmentActivity implements
		View.OnClickListener {
	ImageButton okButton;
	ImageButton cancelButton;
	ImageButton rotateLeftButton;
	ImageButton rotateRightButton;
	ImageButton uncropButton;
	ImageCropper imageCropper;
	private RelativeLayout quickActionLayout;
	private RelativeLayout seekBarQuickActionLayout;
	/**
	 * Four corners built from detectedCorners by toCropPoints; cropSourceBitmap passes them to the
	 * cropper, so loadNextImage must have run first.
	 */
	private CornerPoint[] cropPoints;
	/**
	 * Paths from the "IMAGES" extra; empty strings are placeholders that loadNextImage and
	 * deleteTempFiles skip.
	 */
	String[] imagePaths;
	int imageOrientation;
	private boolean addedFromGallery;
	private int currentEffect;
	/**
	 * Holds the chosen effect id at index 0 and zeros at 1 to 3; the OK handler uses index 0 to
	 * pick the effect name from R.array.utils_effects_items, so it must stay within that array.
	 */
	int[] effectParams;
	boolean cropFinished;
	/**
	 * Static, so its value is shared by every instance and outlives the activity; true means
	 * preview, false means crop editing.
	 */
	public static boolean isPreviewMode;
	/**
	 * Points at the next image to load, because loadNextImage advances it right after reading the
	 * file it decodes.
	 */
	int currentImageIndex;
	/**
	 * Inputs to renderPreview for the details, contrast and brightness passes.
	 */
	int contrastValue, brightnessValue, detailsValue;

	DocumentDetector documentDetector;
	ImageEnhancer imageEnhancer;
	private AlertDialog exitConfirmDialog;
	private Paint paint;
	/**
	 * Created in renderPreview over resultBitmap; applyContrast and applyBrightness draw through
	 * it, so they depend on renderPreview having made it.
	 */
	private Canvas canvas;
	Handler handler = new Handler();
	ProgressDialog progressDialog;
	boolean isLoading;
	Bitmap sourceBitmap, resultBitmap;

	SeekBar contrastBar;
	SeekBar brightnessBar;
	SeekBar detailsBar;

	/**
	 * Filled only when intent extras are present; used as the target size when choosing the decode
	 * sample size.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Flat coordinate array from the document detector, read as x, y pairs by toCropPoints.
	 */
	private double[] detectedCorners;

	String contrastLabel, brightnessLabel, detailsLabel;

	/**
	 * uncropState toggles between 0 and 1 and is passed to applyCropPreset; reprocessMode comes
	 * from the "REPROCESS" extra, and 0 means exiting needs confirmation while 1 means the page's
	 * annotations are removed on save.
	 */
	int uncropState = 0, reprocessMode = 0;
	/**
	 * -1 means no page record; the OK handler touches Scan and Annotation data only for other
	 * values.
	 */
	private int pageId = -1;

	private EffectPanel effectsPanel;
	private EffectPanel seekBarPanel;

	AppPreferences prefs;
	private int enhanceMode;
	private FirstUseDialog firstUseDialog;
	private String dialogTag = "ImageEnahncerDialog";

	// Lets the effect selection listener reach the private applyEffect.
	static void selectEffect(DocumentEnhancerActivity activity, int effectId) {
		activity.applyEffect(effectId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("DocumentEnhancerActiv", "Activity Started");
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.crop_activity);

		// Defaults first, then overwritten from the saved bundle when the activity is recreated.
		cropFinished = false;
		addedFromGallery = false;
		if (savedInstanceState != null) {
			Log.d("DocumentEnhancerActiv", "Current ID from saved instance.");
			currentImageIndex = savedInstanceState.getInt("Current_ID", 0);
			cropFinished = savedInstanceState
					.getBoolean("Finish_Cropper", false);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				DocumentEnhancerActivity.this);

		dialogBuilder
				.setTitle(R.string.DeleteDialogTitle)
				.setMessage(R.string.dialog_confirm)
				.setPositiveButton(android.R.string.ok, new ConfirmListener(this))
				.setNegativeButton(R.string.cancel, new CancelListener(this));
		// Built once and reused by the cancel button, the home item and the back key.
		exitConfirmDialog = dialogBuilder.create();

		paint = new Paint();

		okButton = (ImageButton) findViewById(R.id.okButton);
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		rotateLeftButton = (ImageButton) findViewById(R.id.rotateLButton);
		rotateRightButton = (ImageButton) findViewById(R.id.rotateRButton);
		uncropButton = (ImageButton) findViewById(R.id.uncropButton);
		imageCropper = (ImageCropper) findViewById(R.id.imageCropper);
		quickActionLayout = (RelativeLayout) findViewById(R.id.quickaction);
		seekBarQuickActionLayout = (RelativeLayout) findViewById(R.id.seekbar_quickaction);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		rotateLeftButton.setOnClickListener(this);
		rotateRightButton.setOnClickListener(this);

		documentDetector = DocumentDetector.getInstance();
		imageEnhancer = ImageEnhancer.getInstance();
		Bundle extras = getIntent().getExtras();
		contrastLabel = getResources().getString(R.string.effects_contrast)
				+ " ";
		brightnessLabel = getResources()
				.getString(R.string.effects_brightness) + " ";
		detailsLabel = getResources().getString(R.string.effects_details) + " ";
		prefs = AppPreferences.getInstance(getApplicationContext());

		// Order matters: initEffectPanel also assigns seekBarPanel, and initSeekBarPanel then
		// replaces it with the panel that holds the items, so swapping these calls would leave an
		// empty seek-bar panel.
		initEffectPanel();
		initSeekBarPanel();

		if (extras != null) {
			imagePaths = extras.getStringArray("IMAGES");
			reprocessMode = extras.getInt("REPROCESS");
			pageId = extras.getInt("PAGE_ID", -1);
			addedFromGallery = extras.getBoolean("add from gallery",false);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;

			Log.d("DocumentEnhancerActiv", "width: " + screenWidth);
			Log.d("DocumentEnhancerActiv", "Height: " + screenHeight);

			// Loading setup happens only with extras; without them no image is loaded and the
			// buttons stay enabled.
			isPreviewMode = true;
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog_fragment);
			TextView txtWarning = (TextView) progressDialog
					.findViewById(R.id.txtWarning);
			txtWarning.setTextSize(15);
			txtWarning.setTextColor(Color.WHITE);

			// All buttons stay disabled while isLoading is true so no action runs on an image that
			// is not decoded yet.
			okButton.setEnabled(false);
			rotateLeftButton.setEnabled(false);
			uncropButton.setEnabled(false);
			rotateRightButton.setEnabled(false);
			cancelButton.setEnabled(false);
			isLoading = true;
			// The first load is delayed by 500 ms and runs in DelayedStartTask rather than inside
			// onCreate.
			handler.postDelayed(new DelayedStartTask(this), 500);
		}
		uncropButton.setOnClickListener(this);
		// The preference flag is set as the dialog is shown, so it appears only on the first
		// visit.
		if (!prefs.isEnhancerDialogShown()) {
			showFirstUseDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the progress dialog's window from outliving the activity's window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void showFirstUseDialog() {
		if (firstUseDialog == null) {
			firstUseDialog = new FirstUseDialog();
		} else {
			firstUseDialog = new FirstUseDialog();
		}
		firstUseDialog.show(getFragmentManager(), dialogTag);
		prefs.setEnhancerDialogShown(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.image_effects_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Same as the back key: reprocessMode 0 asks for confirmation, anything else cancels at
		// once.
		case android.R.id.home:
			imageCropper.clearWarning();
			setResult(RESULT_CANCELED, new Intent());
			if (reprocessMode == 0) {
				exitConfirmDialog.show();
			} else {
				finish();
			}
			break;

		case R.id.enableCropAction:
			toggleCrop();
			break;

		case R.id.effectsAction:
			// Only one overlay is visible at a time; opening either panel leaves preview mode and
			// disables uncrop.
			seekBarPanel.dismiss();

			if (effectsPanel.isShowing()) {
				effectsPanel.dismiss();
			} else {
				effectsPanel.show(quickActionLayout);
				isPreviewMode = false;
			}
			imageCropper.invalidate();
			uncropButton.setEnabled(false);
			break;

		case R.id.effect_seekbar_actions:
			effectsPanel.dismiss();

			if (seekBarPanel.isShowing()) {
				seekBarPanel.dismiss();

			} else {
				seekBarPanel.show(seekBarQuickActionLayout);
				isPreviewMode = false;
			}
			imageCropper.invalidate();
			uncropButton.setEnabled(false);

		}
		return true;
	}

	final void toggleCrop() {
		 effectsPanel.dismiss();
		seekBarPanel.dismiss();
		// Flipping the mode and invalidating the cropper redraws it; uncrop is usable only in crop
		// mode, when isPreviewMode is false.
		isPreviewMode = !isPreviewMode;
		imageCropper.invalidate();
		uncropButton.setEnabled(!isPreviewMode);
	}

	private void initEffectPanel() {
		ImageView originalEffectView = new ImageView(this);
		originalEffectView.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_img_orignal));

		ImageView brightView = new ImageView(this);
		brightView.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_light));

		ImageView contrastView = new ImageView(this);
		contrastView.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_magic));

		ImageView grayView = new ImageView(this);
		grayView.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_gray2));

		ImageView blackWhiteView = new ImageView(this);
		blackWhiteView.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_bw));

		ImageView whiteBlackView = new ImageView(this);
		whiteBlackView.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_wb));

		// The ids 0 to 5 must match the order of addItem below, since createEffectBitmap finds
		// each button by container child index equal to the id.
		EffectItem origEffect = new EffectItem(0,
				getResources().getString(R.string.original), originalEffectView);
		EffectItem brightEffect = new EffectItem(1,
				getResources().getString(R.string.lighten), brightView);
		EffectItem contrastEffect = new EffectItem(2,
				getResources().getString(R.string.magic_color), contrastView);
		EffectItem grayEffect = new EffectItem(3,
				getResources().getString(R.string.gray), grayView);
		EffectItem blackWhiteEffect = new EffectItem(4,
				getResources().getString(R.string.black_white),
				blackWhiteView);
		EffectItem whiteBalckEffect = new EffectItem(5,
				getResources().getString(R.string.white_black),
				whiteBlackView);

		origEffect.setSticky(true);
		brightEffect.setSticky(true);
		contrastEffect.setSticky(true);
		grayEffect.setSticky(true);
		blackWhiteEffect.setSticky(true);
		whiteBalckEffect.setSticky(true);

		effectsPanel = new EffectPanel(this);
		seekBarPanel = new EffectPanel(this, 1);
		effectsPanel.addItem(origEffect);
		effectsPanel.addItem(brightEffect);
		effectsPanel.addItem(contrastEffect);
		effectsPanel.addItem(grayEffect);
		effectsPanel.addItem(blackWhiteEffect);
		effectsPanel.addItem(whiteBalckEffect);
		effectsPanel.setOnItemClickListener(new EffectSelectListener(this));
	}

	private void applyEffect(int id) {
		this.enhanceMode = id;
		// Effects 4 and 5 are built off the UI thread: createEffectBitmap returns null for them
		// and only updates icons and resets parameters, then ApplyEffectTask gets 0 for 4 and 1
		// for 5. This uses progressDialog, which is created only in onCreate with extras or by the
		// OK button.
		if (id == 4 || id == 5) {
			createEffectBitmap(id);
			progressDialog.show();
			if (id == 4) {
				new ApplyEffectTask(this, 0).execute();
			}else{
			new ApplyEffectTask(this, 1).execute();
			}
		} else {
			// Other effects are computed on the UI thread and applied with the cropper's current
			// rotation so the preview keeps its angle.
			imageCropper.setEffectImage(createEffectBitmap(id), imageCropper.getRotationAngle());
		}
	}

	private void initSeekBarPanel() {
		// Item 0 has no seek bar; it is only the label row whose TextView the seek-bar listeners
		// update.
		SeekBarItem contrastItem = new SeekBarItem(0, contrastLabel + "50%",
				null, null, null);
		SeekBarItem brightnessItem = new SeekBarItem(1, null,
				getResources().getDrawable(R.drawable.img_low_contrast),
				getResources().getDrawable(R.drawable.img_high_contrast),
				new SeekBar(this));
		SeekBarItem detailsItem = new SeekBarItem(2, null, getResources()
				.getDrawable(R.drawable.img_low_brightness), getResources()
				.getDrawable(R.drawable.img_high_brightness), new SeekBar(this));
		SeekBarItem sharpenItem = new SeekBarItem(3, null, getResources()
				.getDrawable(R.drawable.img_low_detailes), getResources()
				.getDrawable(R.drawable.img_high_detailes), new SeekBar(this));

		// Binding is by position in bindSeekBars: item 1 (contrast icons) feeds contrastBar, item
		// 2 (brightness icons) feeds brightnessBar, item 3 (details icons) feeds detailsBar.
		brightnessItem.setSticky(true);
		detailsItem.setSticky(true);
		sharpenItem.setSticky(true);

		seekBarPanel = new EffectPanel(this, 1);
		seekBarPanel.addItem(contrastItem);
		seekBarPanel.addItem(brightnessItem);
		seekBarPanel.addItem(detailsItem);
		seekBarPanel.addItem(sharpenItem);

		bindSeekBars();
	}

	private Bitmap createEffectBitmap(int id) {
		Bitmap result = null;
		// Relies on each container child being a group whose first child is the effect's
		// ImageView, in the order items were added.
		ViewGroup effectsViews = effectsPanel.getItemContainer();
		ViewGroup parentView = (ViewGroup) effectsViews.getChildAt(id);
		ImageView effectView = (ImageView) parentView.getChildAt(0);
		ViewGroup unPressedParent = (ViewGroup) effectsViews
				.getChildAt(currentEffect);
		ImageView unPressedEffectView = (ImageView) unPressedParent
				.getChildAt(0);
		// Puts the previously active button back to its normal icon before the new one is marked
		// active.
		switch (currentEffect) {
		case 0:
			unPressedEffectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_img_orignal));
			break;

		case 1:
			unPressedEffectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_light));
			break;

		case 2:
			unPressedEffectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_magic));
			break;

		case 3:
			unPressedEffectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_gray2));
			break;

		case 4:
			unPressedEffectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_bw));
			break;

		case 5:
			unPressedEffectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_wb));
			break;

		}

		switch (id) {
		case 0:
			result = sourceBitmap;
			effectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_img_orignal_active));
			break;

		case 1:
			result = imageEnhancer.lighten(sourceBitmap);
			effectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_light_active));
			break;

		case 2:

			result = imageEnhancer.magicColor(sourceBitmap);
			effectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_magic_active));
			break;

		case 3:

			result = imageEnhancer.toGray(sourceBitmap);
			effectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_gray2_pressed));
			break;

		// Ids 4 and 5 leave result null; their bitmaps are produced by ApplyEffectTask instead.
		case 4:

			effectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_bw_active));
			break;

		case 5:
		
			effectView.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_wb_pressed));

			break;

		}

		currentEffect = id;
		
		// Every new effect starts from neutral adjustments: effectParams becomes {id, 0, 0, 0} and
		// the bars return to 50, 50 and 100.
		if(effectParams ==null){
			effectParams = new int[4];
		}
		
		effectParams[0] = id;
		effectParams[1] = 0;
		effectParams[2] = 0;
		effectParams[3] = 0;
		contrastBar.setProgress(50);
		brightnessBar.setProgress(50);
		detailsBar.setProgress(100);
		return result;
	}

	private void bindSeekBars() {
		// Depends on the item order set in initSeekBarPanel: row 0 holds the label at child 0, and
		// rows 1 to 3 hold their SeekBar at child index 2.
		ViewGroup views = seekBarPanel.getItemContainer();
		ViewGroup parentView = (ViewGroup) views.getChildAt(0);
		TextView textView = (TextView) parentView.getChildAt(0);

		parentView = (ViewGroup) views.getChildAt(1);
		contrastBar = (SeekBar) parentView.getChildAt(2);

		parentView = (ViewGroup) views.getChildAt(2);
		brightnessBar = (SeekBar) parentView.getChildAt(2);

		parentView = (ViewGroup) views.getChildAt(3);
		detailsBar = (SeekBar) parentView.getChildAt(2);

		contrastBar.setProgress(50);
		brightnessBar.setProgress(50);
		detailsBar.setProgress(100);
		contrastBar.setOnSeekBarChangeListener(new ContrastSeekListener(this,
				textView));
		brightnessBar
				.setOnSeekBarChangeListener(new BrightnessSeekListener(this,
						textView));
		detailsBar.setOnSeekBarChangeListener(new DetailsSeekListener(this,
				textView));
	}

	final void renderPreview() {
		// The details pass produces the bitmap that the canvas then draws into, so contrast and
		// brightness are applied in place on it; Canvas needs that bitmap to be mutable.
		resultBitmap = imageEnhancer.enhanceDetails(imageCropper.getCurrentImage(), detailsValue);
		canvas = new Canvas(resultBitmap);
		resultBitmap = applyContrast(resultBitmap, contrastValue);
		resultBitmap = applyBrightness(resultBitmap, brightnessValue);
		imageCropper.setImageBitmap(resultBitmap);
	}

	// Draws the brightness-shifted image, then keeps only the area covered by the cropper's filter mask.
	private Bitmap applyBrightness(Bitmap src, int value) {
		// The color matrix adds value to each of red, green and blue and leaves alpha alone; for
		// example value 20 turns a channel of 100 into 120, with results clamped to 0..255.
		Bitmap mask = imageCropper.getFilterMask();

		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] { 1, 0, 0, 0, value, 0, 1, 0, 0, value, 0, 0, 1, 0,
				value, 0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		Matrix mat = new Matrix();
		canvas.drawBitmap(src, mat, paint);
		// DST_IN keeps the drawn pixels only where the mask has alpha, scaled by that alpha, so
		// areas outside the filter mask become transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);
		return resultBitmap;
	}

	private Bitmap applyContrast(Bitmap bmp1, int value) {
		// Scales each color channel by s = value/100 + 1 and offsets it by (0.5 - s/2) * 255 so
		// mid-gray 127.5 stays fixed. For example value 50 gives s = 1.5 and offset -63.75, so 200
		// becomes 236.25; value 0 gives the identity.
		float brightness = value / 100.0f + 1.0f;
		float contrast = (0.5f - brightness * 0.5f) * 255.0f;
		ColorMatrix cm1 = new ColorMatrix();
		cm1.set(new float[] { brightness, 0, 0, 0, contrast, 0, brightness, 0,
				0, contrast, 0, 0, brightness, 0, contrast, 0, 0, 0, 1, 0, });
		paint.setColorFilter(new ColorMatrixColorFilter(cm1));
		Matrix mat1 = new Matrix();
		canvas.drawBitmap(bmp1, mat1, paint);
		return resultBitmap;
	}

	final void loadNextImage() {
		if (imagePaths != null) {
			while (currentImageIndex < imagePaths.length
					&& imagePaths[currentImageIndex].equals("")) {
				currentImageIndex++;
			}

			if (currentImageIndex < imagePaths.length) {
				// The cropper is reset only for later images; during the first load isLoading is
				// still true and there is nothing to clear.
				if (isLoading == false) {
					imageCropper.reset();
				}
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				Bitmap loadedBitmap;

				// Decoding is first subsampled toward the screen size, then downscaled further
				// below.
				bitmapOptions.inPurgeable = true;

				BitmapOptionsHelper.setSampleSize(bitmapOptions,
						imagePaths[currentImageIndex], screenWidth,
						screenHeight);
				try {
					loadedBitmap = BitmapFactory.decodeFile(
							imagePaths[currentImageIndex], bitmapOptions);
					// The post-increment moves the index to the next path, whatever the decode
					// result, so a failed file is not retried.
					imageOrientation = ExifOrientationHelper.getRotation(this,
							imagePaths[currentImageIndex++]);
					Log.d("DocumentEnhancerActiv", "Orientation angle: "
							+ imageOrientation);
					if (loadedBitmap != null) {
						Log.d("DocumentEnhancerActiv",
								"result width: " + loadedBitmap.getWidth()
										+ " result height: "
										+ loadedBitmap.getHeight());

						// Downscale large images to a third, medium ones to a half.
						if (loadedBitmap.getWidth() > 1800
								|| loadedBitmap.getHeight() > 1800) {
							// For example 2400x3200 becomes 800x1066 here, while 1200x1600 takes
							// the next branch and becomes 600x800; the decoded bitmap is recycled
							// once its scaled copy exists.
							sourceBitmap = Bitmap.createScaledBitmap(
									loadedBitmap, loadedBitmap.getWidth() / 3,
									loadedBitmap.getHeight() / 3, true);
							loadedBitmap.recycle();
						} else if (loadedBitmap.getWidth() > 900
								|| loadedBitmap.getHeight() > 900) {
							sourceBitmap = Bitmap.createScaledBitmap(
									loadedBitmap, loadedBitmap.getWidth() / 2,
									loadedBitmap.getHeight() / 2, true);
							loadedBitmap.recycle();
						} else {
							sourceBitmap = loadedBitmap;
						}

						Log.d("DocumentEnhancerActiv",
								"scaled width: " + sourceBitmap.getWidth()
										+ " scaled height: "
										+ sourceBitmap.getHeight());

						// The cropper returns the bitmap after applying the EXIF rotation, and
						// corner detection runs on that returned bitmap, so the corners match what
						// is displayed.
						sourceBitmap = imageCropper.loadBitmap(sourceBitmap,
								imageOrientation, false);

						detectedCorners = documentDetector.detectCorners(sourceBitmap);
						cropPoints = toCropPoints(detectedCorners);
						effectParams = new int[4];
					} else {
						Log.d("DocumentEnhancerActiv",
								"Cannot load image");
						// Posted to the UI thread because loadNextImage can run from a background
						// task.
						runOnUiThread(new ImageLoadFailureTask(this));
					}
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError the error is only logged; sourceBitmap, cropPoints and
					// effectParams keep their earlier values.
					Log.d("DocumentEnhancerActiv",
							"memory exception !");
				}

			} else {
				cropFinished = true;
			}
		}
	}

	final void cropSourceBitmap() {
		// Calls loadBitmap with the flag set to true on the already loaded bitmap, then installs
		// the detected corners as the crop rectangle.
		sourceBitmap = imageCropper.loadBitmap(sourceBitmap, imageOrientation,
				true);
		imageCropper.setCropRectangle(cropPoints);
		
	}

	// Turns the flat x, y coordinate array into four corner points.
	public static CornerPoint[] toCropPoints(double[] corners) {
		// Needs at least eight values in x, y order; for example {10, 20, 300, 20, 300, 400, 10,
		// 400} yields (10,20), (300,20), (300,400), (10,400).
		CornerPoint[] cornerPoints = new CornerPoint[4];
		for (int i = 0, c = 0; i < cornerPoints.length; ++i) {
			cornerPoints[i] = new CornerPoint((float) corners[c++],
					(float) corners[c++]);
		}
		return cornerPoints;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent data = new Intent();

		// Back always sets RESULT_CANCELED first, so a confirmed exit still reports cancellation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			imageCropper.clearWarning();
			setResult(RESULT_CANCELED, data);
			if (reprocessMode == 0) {
				exitConfirmDialog.show();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		switch (v.getId()) {
		case R.id.cancelButton:
			if (reprocessMode == 0) {
				exitConfirmDialog.show();
			} else {
				imageCropper.clearWarning();
				setResult(RESULT_CANCELED, data);
				finish();
			}
			break;
		case R.id.rotateLButton:
			// 0 rotates left and 1 rotates right in the cropper.
			imageCropper.setImageRotation(0);

			break;
		case R.id.rotateRButton:
			imageCropper.setImageRotation(1);
			break;

		case R.id.uncropButton:
			// Flips 0 and 1; in state 1 the button shows the crop icon, so it offers the way back
			// to the cropped preset.
			uncropState = 1 - uncropState;
			if (uncropState == 1) {
				uncropButton.setImageResource(R.drawable.btn_crop);
			} else {
				uncropButton.setImageResource(R.drawable.btn_uncrop);
			}
			imageCropper.applyCropPreset(uncropState);
			break;
		case R.id.okButton:
			// Saving goes ahead only when isCropValid() returns true; otherwise the CropFail
			// toast is shown.
			if (imageCropper.isCropValid()) {
				progressDialog = ProgressDialog.show(this, null, null);
				isPreviewMode = true;
				okButton.setEnabled(false);
				rotateLeftButton.setEnabled(false);
				uncropButton.setEnabled(false);
				rotateRightButton.setEnabled(false);
				cancelButton.setEnabled(false);
				// When reprocessMode is 1 as well, removePageRecords runs next and sets the state
				// again to 0, so the page ends at 0 rather than -1.
				if (pageId != -1) {
					Scan.find(pageId, this).setState(pageId, -1);
				}
				if (reprocessMode == 1) {
					removePageRecords();
				}
				// The effect name comes from effectParams[0], which is 0 (original) until an
				// effect is picked.
				String effectionName = getResources().getStringArray(
						R.array.utils_effects_items)[effectParams[0]];
				
				AppUtils.trackEvent(this, "Enhancement", effectionName, Long.valueOf(1L));
				// The bar positions and effect are stored so they can be read from preferences
				// later.
				prefs.setContrast(contrastBar.getProgress());
				prefs.setBrightness(brightnessBar.getProgress());
				prefs.setDetails(detailsBar.getProgress());
				prefs.setEnhanceMode(enhanceMode);
				(new SaveCropTask(this)).execute();
				// The save runs as an asynchronous task, so RESULT_OK is set here before saving
				// completes.
				setResult(RESULT_OK, data);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.CropFail),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}

		// Runs after every click, including an invalid crop, so both overlays always close.
		effectsPanel.dismiss();
		seekBarPanel.dismiss();

	}

	private void removePageRecords() {
		List<Annotation> annotations = Annotation.findByPage(pageId,
				this);
		// Deletes each annotation of the page by id, then resets the page's state to 0.
		for (int i = 0; i < annotations.size(); i++) {
			Annotation.delete(pageId,
					annotations.get(i).getId(), this);
		}
		Scan.find(pageId, this).setState(
				pageId, 0);
	}

	final void deleteTempFiles() {
		String temporaryScanPath = "";
		String originalsPath = "";
		// For a path such as /a/b/scan1.jpg this deletes that file and /a/b/original/scan1.jpg;
		// each non-empty path needs a '/', since lastIndexOf would return -1 and substring would
		// throw.
		for (int i = 0; i < imagePaths.length; i++) {
			if (!imagePaths[i].equals("")) {
				File currentScanToDelete = new File(imagePaths[i]);
				currentScanToDelete.delete();

				int lastSepatorIndex = imagePaths[i].lastIndexOf("/");
				temporaryScanPath = imagePaths[i].substring(0, lastSepatorIndex);
				originalsPath = imagePaths[i].substring(0, lastSepatorIndex) + "/original";

				String originalScanPath = originalsPath + "/"
						+ imagePaths[i].substring(lastSepatorIndex + 1);

				File currentOriginalScanToDelete = new File(originalScanPath);
				currentOriginalScanToDelete.delete();
			}
		}

		// The directory paths come from the last non-empty entry; if all entries were empty,
		// nothing more is removed.
		if (!temporaryScanPath.equals("")) {
			// Directories are removed only for camera captures, not gallery imports. The originals
			// folder goes first so the temporary folder can then be empty and removable too.
			if (!addedFromGallery) {
				File temporaryScanDirectory = new File(temporaryScanPath);
				
				File originalsDirectory = new File(originalsPath);
				if (originalsDirectory.exists()) {
					if (originalsDirectory.listFiles().length == 0) {
						originalsDirectory.delete();
					}
				}
				
				if (temporaryScanDirectory.exists()) {
					if (temporaryScanDirectory.listFiles().length == 0) {
						temporaryScanDirectory.delete();
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved with the already advanced index, so after recreation loading resumes with the
		// image after the one last decoded.
		outState.putInt("Current_ID", currentImageIndex);
		outState.putBoolean("Finish_Cropper", cropFinished);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
