/*
 * Walks the user through each image listed in the launching intent in two stages. In the crop
 * stage a document outline is detected and adjusted on the ImageCropper view; in the enhance stage
 * a filter effect plus contrast, brightness and detail adjustments are applied. Work runs in
 * AsyncTasks whose UI follow-up is posted to uiHandler: SaveTask writes the accepted result and
 * loads the next path, ApplyCropTask crops and enters the enhance stage, EnhanceTask renders
 * effects, and CropTask returns from enhance to crop. The tasks share currentBitmap, imageIndex,
 * cropCorners, effectParams and the loading and finished flags, and each assumes loadNextImage has
 * already advanced imageIndex past the image on screen. Once finished is set and loading is clear,
 * SaveTask closes the activity.
 */
package com.galmetor.sds.frontend.EnhancerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.dialogs.EnhancerTutorialDialog;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.BitmapSampler;
import com.galmetor.sds.util.ExifUtils;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.document.library.ImageEnhancer;
import com.galmetor.sds.data.TextAnnotation;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.popup.ActionItem;
import com.galmetor.sds.popup.QuickPopup;
import com.galmetor.sds.popup.SeekBarItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/**
 * Owns both stages for a batch of image paths; stage holds cropMode or enhanceMode and decides
 * what Back and the accept menu item do.
 */
public class PageEnhancerActivity extends AppCompatActivity implements OnClickListener {
    private ImageCropper imageCropper;
    ImageLoader imageLoader;
    private RelativeLayout effectsAnchor;
    private RelativeLayout adjustAnchor;
    private ImageView rotateLeftBtn;
    private ImageView unCropBtn;
    private ImageView enableCropBtn;
    private ImageView effectsBtn;
    private ImageView effectsSeekBarBtn;
    private ProgressDialog progressDialog;
    private AlertDialog confirmDialog;
    private QuickPopup effectsPanel;
    private QuickPopup adjustPanel;
    private SeekBar contrastSeekBar;
    private SeekBar brightnessSeekBar;
    private SeekBar detailsSeekBar;
    private String contrastLabel;
    private String brightnessLabel;
    private String detailsLabel;
    private DocumentDetector documentDetector;
    private ImageEnhancer imageEnhancer;
    /**
     * Corners currently applied to the cropper, in full-bitmap pixel coordinates after
     * loadNextImage scales them up from the detection bitmap.
     */
    private ImageCropper.CropPoint[] cropCorners;
    /**
     * Set by loadNextImage for each image; CropTask copies it back into cropCorners so returning
     * from the enhance stage starts from the auto-detected outline.
     */
    private ImageCropper.CropPoint[] detectedCorners;
    private String dialogTag = "ImageEnahncerDialog";
    private LocalSettings prefs;
    private MenuItem acceptItem;
    /**
     * Paths from the IMAGES extra; empty strings are skipped when loading and when deleting.
     */
    private String[] imagePaths;
    private Bitmap currentBitmap;
    private Bitmap originalBitmap;
    /**
     * EXIF rotation of the image being edited, read again each time its file is decoded.
     */
    private int rotation;
    private int screenWidth;
    private int screenHeight;
    /**
     * True from onCreate until the first image's UI setup has run; while set, SaveTask skips
     * writing a file and only loads, and the cropper state is not reset before decoding.
     */
    private boolean loading;
    /**
     * Set once no non-empty path remains or an image cannot be decoded; SaveTask then closes the
     * activity instead of showing another image.
     */
    private boolean finished;
    private boolean fromGallery;
    /**
     * Either 0 or 1, flipped by the uncrop button and reset to 0 whenever a new image is shown.
     */
    private int cropInverted;
    /**
     * Index of the next path to load; after a successful load it is one past the current image, so
     * the tasks read imagePaths[imageIndex - 1].
     */
    private int imageIndex;
    /**
     * 0 for a fresh capture, where Back offers to delete the files and saving overwrites the image
     * path; any other value edits an existing page and saves to the path with "original/" removed.
     */
    private int reprocess;
    private final int cropMode = 0;
    private final int enhanceMode = 1;
    private int stage = 0;
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Effect id whose icon is currently shown as active in the effects panel.
     */
    private int selectedEffect;
    /**
     * Parameters passed to ImageEnhancer.applyEffects: index 0 is the effect id, 1 contrast, 2
     * brightness and 3 details; with the default bar range contrast and brightness span -100 to
     * 100 and details 0 to 100.
     */
    private int[] effectParams;
    private double[] detectedCoords;
    private EnhancerTutorialDialog tutorialDialog;
    /**
     * Offset derived from the contrast bar; it reaches effectParams only when the user releases
     * the bar or saved values are restored.
     */
    private int contrastValue;
    private int brightnessValue;
    private int detailsValue;
    /**
     * Page being re-edited, from the PAGE_ID extra; -1 when absent.
     */
    private int pageId = -1;

    private Handler uiHandler = new Handler();

    /**
     * Effect last requested through selectEffect; starts at -1 so the first selection always
     * renders.
     */
    private int lastEffect = -1;

    /**
     * Static, so the value outlives the activity instance; set true when images arrive and on
     * accept, and flipped by toggleCropBorder after each image is shown.
     */
    public static boolean editingMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_enhancer);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        finished = false;
        fromGallery = false;

        paint = new Paint();
        // The cropper gets a reference to this activity, and the bottom buttons all route through
        // onClick below.
        imageCropper = (ImageCropper) findViewById(R.id.imageCropper);
        imageCropper.setActivity(this);
        effectsAnchor = (RelativeLayout) findViewById(R.id.quickaction);
        adjustAnchor = (RelativeLayout) findViewById(R.id.seekbar_quickaction);
        rotateLeftBtn = (ImageView) findViewById(R.id.rotateLeftBtn);
        // Rotate and uncrop stay disabled until the first image has been loaded and its crop
        // applied.
        rotateLeftBtn.setEnabled(false);
        unCropBtn = (ImageView) findViewById(R.id.unCropBtn);
        unCropBtn.setEnabled(false);
        enableCropBtn = (ImageView) findViewById(R.id.enableCropBtn);
        effectsBtn = (ImageView) findViewById(R.id.effectsBtn);
        effectsSeekBarBtn = (ImageView) findViewById(R.id.effectsSeekBarBtn);

        /* set listeners */
        rotateLeftBtn.setOnClickListener(this);
        unCropBtn.setOnClickListener(this);
        enableCropBtn.setOnClickListener(this);
        effectsBtn.setOnClickListener(this);
        effectsSeekBarBtn.setOnClickListener(this);

        this.documentDetector = DocumentDetector.getInstance();
        this.imageEnhancer = ImageEnhancer.getInstance();
        prefs = new LocalSettings(this);

        // Labels end with a space so the seek bar listeners can append the percentage, e.g. the
        // contrast label followed by 75%.
        contrastLabel = this.getResources().getString(R.string.effects_contrast) + " ";
        brightnessLabel = this.getResources().getString(R.string.effects_brightness) + " ";
        detailsLabel = this.getResources().getString(R.string.effects_details) + " ";

		/* create effects popups */
        setupEffectsPanel();
        setupAdjustPanel();

		/* create confirm dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DeleteDialogTitle).setMessage(R.string.dialog_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Confirming discards the whole batch: the files are deleted, result code 6 is
                    // returned and the activity closes.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        imageCropper.hideWarning();
                        deleteImageFiles();
                        setResult(6);
                        // Either bitmap may not be set yet (the first image loads after a delay),
                        // hence the null checks.
                        if (currentBitmap != null) {
                            currentBitmap.recycle();
                        }
                        if (originalBitmap != null) {
                            originalBitmap.recycle();
                        }
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        confirmDialog = builder.create();

        // Without extras no image is ever loaded and the cropper stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imagePaths = extras.getStringArray("IMAGES");
            reprocess = extras.getInt("REPROCESS");
            pageId = extras.getInt("PAGE_ID", -1);
            fromGallery = extras.getBoolean("add from gallery", false);
            DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(display);
            screenHeight = display.heightPixels;
            screenWidth = display.widthPixels;

            Log.d("DocumentEnhancerActiv", "width: " + screenWidth);
            Log.d("DocumentEnhancerActiv", "Height: " + screenHeight);

            // loading stays true until the first SaveTask finishes, so that task only calls
            // loadNextImage without writing anything.
            editingMode = true;
            loading = true;
            // Read before the tutorial flag is set below, so on the very first launch the progress
            // dialog is suppressed while the tutorial dialog is on screen.
            final boolean openedBefore = prefs.isImageEnhancerOpenedBefore();
            // The first load is deferred by 500 ms, letting the layout and any tutorial dialog
            // appear before decoding begins.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SaveTask() {
                        {
                            showProgress = openedBefore;
                        }
                    }.execute();
                }
            }, 500);
        }

        if (!prefs.isImageEnhancerOpenedBefore()) {
            tutorialDialog = new EnhancerTutorialDialog();
            tutorialDialog.show(getFragmentManager(), dialogTag);
            prefs.setImageEnhancerOpenedBefore(true);
        }

        imageLoader = ImageLoader.getInstance();

        // The activity opens in the crop stage; the effect buttons stay hidden until ApplyCropTask
        // switches to the enhance stage.
        rotateLeftBtn.setVisibility(View.VISIBLE);
        unCropBtn.setVisibility(View.VISIBLE);
        effectsBtn.setVisibility(View.GONE);
        effectsSeekBarBtn.setVisibility(View.GONE);
        this.setTitle(R.string.crop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRecycled check avoids recycling a second time after SaveTask or the confirm dialog
        // has already recycled the bitmap before finishing.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        imageCropper.releaseBitmaps();
    }

    @Override
    public void onBackPressed() {
        // Back first only closes an open panel or dialog; it changes stage or leaves only when no
        // panel was showing.
        if (adjustPanel.isShowing() || effectsPanel.isShowing()) {
            adjustPanel.dismiss();
            effectsPanel.dismiss();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            confirmDialog.dismiss();
        } else {
            adjustPanel.dismiss();
            effectsPanel.dismiss();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            confirmDialog.dismiss();

            if (stage == cropMode) {
                Intent intent = new Intent();
                // A fresh capture asks through confirmDialog whether to discard the images;
                // re-editing simply cancels.
                if (reprocess == 0) {
                    confirmDialog.show();
                } else {
                    imageCropper.hideWarning();
                    finish();
                    this.setResult(Activity.RESULT_CANCELED, intent);
                }
            } else {
                // In the enhance stage, Back reloads the current image and restores the detected
                // corners, returning to the crop stage.
                new CropTask().execute();
            }
        }
    }

    private void setupEffectsPanel() {
        // add items for quick pop
        ImageView ic_image_original_enhance = new ImageView(this);
        ic_image_original_enhance.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal));
        ImageView ic_light_enhance = new ImageView(this);
        ic_light_enhance.setImageDrawable(getResources().getDrawable(R.drawable.btn_light));
        ImageView ic_magic_enhance = new ImageView(this);
        ic_magic_enhance.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic));
        ImageView ic_gray_enhance = new ImageView(this);
        ic_gray_enhance.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2));
        ImageView ic_bw_enhance = new ImageView(this);
        ic_bw_enhance.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw));
        ImageView ic_wb_enhance = new ImageView(this);
        ic_wb_enhance.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb));

        // Action ids 0 to 5 must match the order the items are added, because updateEffectButtons
        // finds an item's view by using the effect id as a child index.
        ActionItem original_enhance = new ActionItem(0, this.getResources().getString(R.string.original),
                ic_image_original_enhance);
        ActionItem light_enhance = new ActionItem(1, this.getResources().getString(R.string.lighten),
                ic_light_enhance);
        ActionItem magic_enhance = new ActionItem(2, this.getResources().getString(R.string.magic_color),
                ic_magic_enhance);
        ActionItem gray_enhance = new ActionItem(3, this.getResources().getString(R.string.gray), ic_gray_enhance);
        ActionItem bw_enhance = new ActionItem(4, this.getResources().getString(R.string.black_white), ic_bw_enhance);
        ActionItem wb_enhance = new ActionItem(5, this.getResources().getString(R.string.white_black), ic_wb_enhance);

        original_enhance.setSelected(true);
        light_enhance.setSelected(true);
        magic_enhance.setSelected(true);
        gray_enhance.setSelected(true);
        bw_enhance.setSelected(true);
        wb_enhance.setSelected(true);

        effectsPanel = new QuickPopup(this);
        adjustPanel = new QuickPopup(this, 1);

        effectsPanel.addActionItem(original_enhance);
        effectsPanel.addActionItem(light_enhance);
        effectsPanel.addActionItem(magic_enhance);
        effectsPanel.addActionItem(gray_enhance);
        effectsPanel.addActionItem(bw_enhance);
        effectsPanel.addActionItem(wb_enhance);

        // setup the action item click listener
        effectsPanel.setActionListener(new QuickPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(QuickPopup source, int pos, int actionId) {
                selectEffect(actionId);
            }
        });
    }

    private void setupAdjustPanel() {
        // create seekbar items
        SeekBarItem reset = new SeekBarItem(0, contrastLabel + "50%", null,
                getResources().getDrawable(R.drawable.btn_reset), null);
        SeekBarItem contrast = new SeekBarItem(1, null, getResources().getDrawable(R.drawable.img_low_contrast),
                getResources().getDrawable(R.drawable.img_high_contrast), new SeekBar(this));
        SeekBarItem brightness = new SeekBarItem(2, null, getResources().getDrawable(R.drawable.img_low_brightness),
                getResources().getDrawable(R.drawable.img_high_brightness), new SeekBar(this));
        SeekBarItem details = new SeekBarItem(3, null, getResources().getDrawable(R.drawable.img_low_detailes),
                getResources().getDrawable(R.drawable.img_high_detailes), new SeekBar(this));

        contrast.setSelected(true);
        brightness.setSelected(true);
        details.setSelected(true);

        adjustPanel = new QuickPopup(this, 1);
        adjustPanel.addSeekBarItem(reset);
        adjustPanel.addSeekBarItem(contrast);
        adjustPanel.addSeekBarItem(brightness);
        adjustPanel.addSeekBarItem(details);

        // binding seekbars to be able to apply effects
        bindAdjustSeekBars();
    }

    private void bindAdjustSeekBars() {
        ViewGroup trackContainer = adjustPanel.getTrackContainer();

		/* Add onClick listener to reset button */
        ViewGroup resetView = (ViewGroup) trackContainer.getChildAt(0);
        final TextView label = (TextView) resetView.getChildAt(0);
        ImageView resetBtn = (ImageView) resetView.getChildAt(3);
        resetBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moving the bars fires onProgressChanged whenever a value changes, so the three
                // fields return to 0 before they are copied into effectParams and rendered.
                contrastSeekBar.setProgress(50);
                brightnessSeekBar.setProgress(50);
                detailsSeekBar.setProgress(100);
                effectParams[1] = contrastValue;
                effectParams[2] = brightnessValue;
                effectParams[3] = detailsValue;
                applyAdjustments();
            }
        });

        ViewGroup contrastView = (ViewGroup) trackContainer.getChildAt(1);
        contrastSeekBar = (SeekBar) contrastView.getChildAt(2);

        ViewGroup brightnessView = (ViewGroup) trackContainer.getChildAt(2);
        brightnessSeekBar = (SeekBar) brightnessView.getChildAt(2);

        ViewGroup detailsView = (ViewGroup) trackContainer.getChildAt(3);
        detailsSeekBar = (SeekBar) detailsView.getChildAt(2);

        // Contrast and brightness start centered and details at full, which all map to an
        // adjustment of 0.
        contrastSeekBar.setProgress(50);
        brightnessSeekBar.setProgress(50);
        detailsSeekBar.setProgress(100);

        contrastSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                effectParams[1] = contrastValue;
                applyAdjustments();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(contrastLabel + progress + "%");
                // Maps 0..100 to -100..100 around the midpoint: progress 75 gives (75 - 50) * 2 =
                // 50 and progress 0 gives -100.
                contrastValue = (progress - 50) * 2;
            }
        });

        brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                effectParams[2] = brightnessValue;
                applyAdjustments();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(brightnessLabel + progress + "%");
                // Same mapping as contrast: progress 40 gives (40 - 50) * 2 = -20.
                brightnessValue = (progress - 50) * 2;
            }
        });

        detailsSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                effectParams[3] = detailsValue;
                applyAdjustments();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(detailsLabel + progress + "%");
                // Inverted mapping: the default progress 100 gives 0, and progress 30 gives 70.
                detailsValue = 100 - progress;
            }
        });

    }

    /**
     * Re-renders with the effect already stored in effectParams[0], so the adjustment fields must
     * be copied into effectParams before this is called.
     */
    private void applyAdjustments() {
        new EnhanceTask(effectParams[0]).execute();
    }

    private void selectEffect(int effectId) {
        // Re-selecting the active effect does nothing; otherwise the icons and adjustments are
        // reset and the new effect is rendered from currentBitmap.
        if (lastEffect != effectId) {
            lastEffect = effectId;
            updateEffectButtons(effectId);
            new EnhanceTask(effectId).execute();
        }
    }

    /**
     * Swaps the previous item's icon back to its normal drawable and gives the new item its active
     * drawable, using both ids as child indexes of the panel.
     */
    private Bitmap updateEffectButtons(int effectId) {
        ViewGroup trackContainer = effectsPanel.getTrackContainer();
        ImageView newIcon = (ImageView) ((ViewGroup) trackContainer.getChildAt(effectId)).getChildAt(0);
        ImageView oldIcon = (ImageView) ((ViewGroup) trackContainer.getChildAt(selectedEffect)).getChildAt(0);

        switch (selectedEffect) {
            case 0:
                oldIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_img_orignal));
                break;
            case 1:
                oldIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_light));
                break;
            case 2:
                oldIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_magic));
                break;
            case 3:
                oldIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_gray2));
                break;
            case 4:
                oldIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_bw));
                break;
            case 5:
                oldIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_wb));
                break;
        }

        Bitmap original = null;

        switch (effectId) {
            case 0:
                original = currentBitmap;
                newIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_img_orignal_active));
                break;
            case 1:
                newIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_light_active));
                break;
            case 2:
                newIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_magic_active));
                break;
            case 3:
                newIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_gray2_pressed));
                break;
            case 4:
                newIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_bw_active));
                break;
            case 5:
                newIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_wb_pressed));
                break;
        }

        // selectedEffect is updated only after the old icon is restored, since the first switch
        // reads it.
        selectedEffect = effectId;

        // effectParams may still be null if no image has been loaded yet, so it is created here on
        // demand.
        if (effectParams == null) {
            effectParams = new int[4];
        }
        effectParams[0] = effectId;

        // Changing effect clears the adjustments and moves the bars back to their defaults;
        // callers restoring saved values must do so after this call.
        effectParams[1] = 0;
        effectParams[2] = 0;
        effectParams[3] = 0;
        contrastSeekBar.setProgress(50);
        brightnessSeekBar.setProgress(50);
        detailsSeekBar.setProgress(100);
        return original;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rotateLeftBtn:
                // Each tool closes both panels first so no popup stays over the image while the
                // cropper changes.
                adjustPanel.dismiss();
                effectsPanel.dismiss();
                imageCropper.setImageRotation(0);
                break;

            case R.id.unCropBtn:
                adjustPanel.dismiss();
                effectsPanel.dismiss();
                // 1 - x flips between 0 and 1; the icon then shows the action the next tap will
                // perform.
                cropInverted = 1 - cropInverted;
                if (cropInverted == 1) {
                    unCropBtn.setImageResource(R.drawable.btn_crop);
                } else {
                    unCropBtn.setImageResource(R.drawable.btn_uncrop);
                }
                imageCropper.applyCropPreset(cropInverted);
                break;

            case R.id.enableCropBtn:
                adjustPanel.dismiss();
                effectsPanel.dismiss();
                toggleCropBorder();
                break;

            case R.id.effectsBtn:
                adjustPanel.dismiss();
                // The two panels are exclusive: opening one first dismisses the other, and tapping
                // the same button again closes it.
                if (effectsPanel.isShowing()) {
                    effectsPanel.dismiss();
                } else {
                    effectsPanel.showAt(effectsAnchor);
                }
                imageCropper.invalidate();
                break;

            case R.id.effectsSeekBarBtn:
                effectsPanel.dismiss();
                if (adjustPanel.isShowing()) {
                    adjustPanel.dismiss();
                } else {
                    adjustPanel.showAt(adjustAnchor);
                }
                imageCropper.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Flips the static editingMode flag and redraws the cropper; runs after every image is shown
     * and from the crop-border button.
     */
    private void toggleCropBorder() {
        effectsPanel.dismiss();
        adjustPanel.dismiss();
        editingMode = !editingMode;
        imageCropper.invalidate();
    }

    private Paint paint;

    /**
     * Gives the cropper the current bitmap with the stored EXIF rotation and the corners in
     * cropCorners; used once a loaded image is ready to show in the crop stage.
     */
    private void applyCropToImage() {
        currentBitmap = imageCropper.applyRotation(currentBitmap, rotation, true);
        imageCropper.setCropRectangle(cropCorners);
    }

    /**
     * Runs on a task's background thread, decoding the next non-empty path, applying its EXIF
     * rotation and auto-detecting its document corners.
     */
    private void loadNextImage() {
        startTime = new Date().getTime();
        if (imagePaths != null) {
            // Skip empty paths
            while (imageIndex < imagePaths.length && imagePaths[imageIndex].equals("")) {
                imageIndex++;
            }
            if (imageIndex < imagePaths.length) {
                // Cropper state is left untouched for the very first image and reset for later
                // ones.
                if (!loading) {
                    imageCropper.resetState();
                }
                Bitmap b = decodeImage(imagePaths[imageIndex], true);
                if (b != null) {
                    currentBitmap = b;
                    // imageIndex is advanced here, only after a successful decode, so it ends one
                    // past the current image.
                    rotation = ExifUtils.getExifRotation(this, imagePaths[imageIndex++]);
                    imageCropper.setBorderEnabled(true);
                    currentBitmap = imageCropper.applyRotation(currentBitmap, rotation, false);
                    endTime = new Date().getTime();
                    Log.d("Import time", "" + (endTime - startTime));
                    AppUtils.trackTiming("Import Timing", (endTime - startTime), "Import Timing", "Import Timing");
                    startTime = new Date().getTime();
                    Bitmap scaledDown = currentBitmap;
                    // Detection runs on a third-size copy when either side exceeds 1800 pixels;
                    // for example a 4000x3000 bitmap is detected at 1333x1000.
                    if (scaledDown.getWidth() > 1800 || scaledDown.getHeight() > 1800) {
                        scaledDown = Bitmap.createScaledBitmap(scaledDown, scaledDown.getWidth() / 3,
                                scaledDown.getHeight() / 3, true);
                    }
                    detectedCoords = documentDetector.detect(scaledDown);
                    cropCorners = toCropPoints(detectedCoords);
                    // Both operands are ints, so each factor is an integer quotient: 4000 / 1333
                    // gives 3 and 3000 / 1000 gives 3, which scale the detected corners back to
                    // full-size coordinates.
                    float factorX = currentBitmap.getWidth() / scaledDown.getWidth();
                    float factorY = currentBitmap.getHeight() / scaledDown.getHeight();
                    for (int i = 0; i < 4; i++) {
                        cropCorners[i].coordX *= factorX;
                        cropCorners[i].coordY *= factorY;
                    }
                    // detectedCorners refers to the same array as cropCorners, not a copy.
                    detectedCorners = cropCorners;
                    endTime = new Date().getTime();
                    Log.d("Detection time", "" + (endTime - startTime));
                    AppUtils.trackTiming("Auto Cropping Timing", (endTime - startTime), "Auto Cropping Timing",
                            "Auto Cropping Timing");
                    startTime = new Date().getTime();
                    // A fresh parameter array resets the effect and all adjustments to 0 for the
                    // new image.
                    effectParams = new int[4];

                } else {
                    // The failure toast is posted to the UI thread because this method runs inside
                    // doInBackground; it also ends the batch.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.corrupted_img), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            finished = true;
                            loading = false;
                        }
                    });
                }
            } else {
                // Reached only when every remaining path was empty, which ends the batch after
                // this save.
                finished = true;
            }
        }
    }

    /**
     * Pairs consecutive values into four points; Java evaluates arguments left to right, so {x0,
     * y0, x1, y1, ...} becomes (x0, y0), (x1, y1) and so on, and at least eight values are
     * required.
     */
    public static ImageCropper.CropPoint[] toCropPoints(double[] corners) {
        ImageCropper.CropPoint[] cropPoints = new ImageCropper.CropPoint[4];
        int index = 0;
        for (int i = 0; i < cropPoints.length; i++)
            cropPoints[i] = new ImageCropper.CropPoint((float) corners[index++], (float) corners[index++]);
        return cropPoints;
    }

    private void deleteImageFiles() {
        String imagesDirectory = "";
        String originalsDirectory = "";
        for (int i = 0; i < imagePaths.length; i++) {
            if (!imagePaths[i].equals("")) {
                // For "/a/b/img.jpg" the loop removes "/a/b/img.jpg", "/a/b/img_cropped.jpg" and
                // "/a/b/original/img.jpg".
                String cropPath = imagePaths[i].replace(".jpg", "_cropped.jpg");
                new File(imagePaths[i]).delete();
                new File(cropPath).delete();

                int start = imagePaths[i].lastIndexOf("/");
                imagesDirectory = imagePaths[i].substring(0, start);
                originalsDirectory = imagePaths[i].substring(0, start) + "/original";
                String originPath = originalsDirectory + "/" + imagePaths[i].substring(start + 1);
                new File(originPath).delete();
            }
        }
        // The directories come from the last non-empty path; nothing more is removed when every
        // path was empty or the images came from the gallery.
        if (imagesDirectory.equals("") || fromGallery) {
            return;
        }
        File imagesFolder = new File(imagesDirectory);
        File originImagesFolder = new File(originalsDirectory);
        // Each folder is deleted only when already empty, the originals folder first so that the
        // image folder can become empty.
        if (originImagesFolder.exists() && originImagesFolder.listFiles().length == 0) {
            originImagesFolder.delete();
        }
        if (imagesFolder.exists() && imagesFolder.listFiles().length == 0) {
            imagesFolder.delete();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page_enhancer, menu);
        acceptItem = menu.findItem(R.id.action_acceptEditing);
        // Accept stays disabled until the first image is shown; each task re-enables it when its
        // UI setup completes.
        acceptItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_acceptEditing:
                // Disabled immediately so a second tap cannot start another task while one is
                // running.
                acceptItem.setEnabled(false);
                if (effectsPanel.isShowing()) {
                    effectsPanel.dismiss();
                }
                if (adjustPanel.isShowing()) {
                    adjustPanel.dismiss();
                }
                if (stage == cropMode) {
                    // Cropping proceeds only when isCropValid() returns true; otherwise a
                    // CropFail toast is shown and the stage stays unchanged.
                    if (imageCropper.isCropValid()) {
                        editingMode = true;
                        new ApplyCropTask().execute();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.CropFail), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    Intent intent = new Intent();
                    editingMode = true;
                    if (reprocess == 1) {
                        // Re-editing an existing page deletes its text annotations and clears its
                        // OCR data before the new image is saved.
                        deletePageRecords();
                    }
                    if (effectParams[0] < 0 || effectParams[0] > 6) {
                        effectParams[0] = 0;
                        lastEffect = 0;
                    }
                    // effectParams[0] indexes the event-name array, hence the range check just
                    // above.
                    AppUtils.trackEvent(this, "Enhancement", this.getResources()
                            .getStringArray(R.array.utils_effects_items_events)[effectParams[0]], 1L);
                    // The bar positions and effect are stored so the next image or session starts
                    // from the same settings.
                    prefs.setLastContrast(contrastSeekBar.getProgress());
                    prefs.setLastBrightness(brightnessSeekBar.getProgress());
                    prefs.setLastDetails(detailsSeekBar.getProgress());
                    prefs.setLastEnhancementMode(lastEffect);
                    // The result is set at once while the save, and the load of the next image,
                    // continue in the background.
                    new SaveTask().execute();
                    setResult(RESULT_OK, intent);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void deletePageRecords() {
        // Looks up records by pageId, which holds the PAGE_ID extra.
        List<TextAnnotation> annotations = TextAnnotation.listForPage(pageId, this);
        for (int i = 0; i < annotations.size(); i++) {
            TextAnnotation.delete(pageId, annotations.get(i).getId(), this);
        }
        DocumentPage page = DocumentPage.findById(pageId, this);
        page.clearOcr(page.getFileId(), 0);
    }

    /**
     * Public so other code can show or hide the uncrop button; true shows it and false removes it
     * from the layout.
     */
    public void setUncropVisible(Boolean visibility) {
        if (!visibility) {
            unCropBtn.setVisibility(View.GONE);
        } else {
            unCropBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns from the enhance stage to the crop stage by re-decoding the current image, rather
     * than reversing the effects.
     */
    public class CropTask extends AsyncTask<Void, Integer, Void> {

        boolean showProgress = true;

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null,
                        getResources().getString(R.string.crop_processing));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!loading) {
                imageCropper.resetState();
            }
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }
            // imageIndex - 1 is the image on screen because loadNextImage advanced the index after
            // decoding it.
            Bitmap b = decodeImage(imagePaths[imageIndex - 1], true);
            rotation = ExifUtils.getExifRotation(PageEnhancerActivity.this, imagePaths[imageIndex - 1]);
            if (b != null) {
                currentBitmap = b;
                imageCropper.setBorderEnabled(true);
                currentBitmap = imageCropper.applyRotation(currentBitmap, rotation, false);
                // Restores the automatically detected outline, discarding the crop the user had
                // applied.
                cropCorners = detectedCorners;
                effectParams = new int[4];

            } else {
                Log.d("DocumentEnhancerActiv", "Cannot load image");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stage = cropMode;
            setTitle(R.string.crop);
            rotateLeftBtn.setVisibility(View.VISIBLE);
            unCropBtn.setVisibility(View.VISIBLE);
            effectsBtn.setVisibility(View.GONE);
            effectsSeekBarBtn.setVisibility(View.GONE);
            // The cropper update runs through the UI handler with a zero delay, after the task
            // completes.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyCropToImage();
                    if (showProgress && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    loading = false;
                    rotateLeftBtn.setEnabled(true);
                    unCropBtn.setEnabled(true);
                    acceptItem.setEnabled(true);
                    // The uncrop toggle returns to its initial state for the reloaded image.
                    cropInverted = 0;
                    unCropBtn.setImageResource(R.drawable.btn_uncrop);
                    toggleCropBorder();
                }
            }, 0);
        }
    }

    /**
     * Renders one effect from currentBitmap, which this task never replaces, so successive effects
     * never stack on each other's output.
     */
    public class EnhanceTask extends AsyncTask<Void, Integer, Void> {

        int effectIndex;
        Bitmap result;

        public EnhanceTask(int effectId) {
            this.effectIndex = effectId;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is opened only when none is showing, since applyAdjustments can run right
            // after selectEffect and each starts a task.
            if (!progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null,
                        getResources().getString(R.string.effects_processing));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The unaltered original with no adjustments needs no processing, so the cropped
            // bitmap itself is displayed; the check reads the adjustment fields rather than
            // effectParams.
            if (effectIndex == 0 && brightnessValue == 0 && contrastValue == 0 && detailsValue == 0) {
                result = currentBitmap;
            } else {
                result = imageEnhancer.applyEffects(currentBitmap, effectParams[0], effectParams[1], effectParams[2],
                        effectParams[3]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The rendered bitmap is handed to the cropper together with the rotation
                    // angle the cropper already has.
                    imageCropper.setRotatedImage(EnhanceTask.this.result, imageCropper.getRotationAngle());
                }
            }, 0);
        }

    }

    /**
     * Writes the accepted image when loading is false, then loads the next image; the same task
     * also performs the initial load from onCreate.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {

        boolean showProgress = true;
        boolean saved = true;

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null,
                        getResources().getString(R.string.crop_processing));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!loading) {
                startTime = new Date().getTime();
                // The path captured here is the one just edited, before loadNextImage advances
                // imageIndex.
                String imagePath = imagePaths[imageIndex - 1];
                if (reprocess == 0) {
                    File pic = new File(imagePath);
                    try (FileOutputStream fos = new FileOutputStream(pic)) {
                        // Writes the cropper's last image as JPEG at quality 85 over the image
                        // path; saved records whether compression succeeded.
                        saved = imageCropper.getLastImage().compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        saved = false;
                    }
                } else {
                    // Re-editing loads from the originals folder, so the result is written one
                    // level up: "/a/b/original/img.jpg" is saved to "/a/b/img.jpg".
                    String originalPath = imagePaths[imageIndex - 1].replace("original/", "");
                    File pic = new File(originalPath);
                    try (FileOutputStream fos = new FileOutputStream(pic)) {
                        saved = imageCropper.getLastImage().compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        saved = false;
                    }
                }
                // A failed write keeps the _cropped intermediate and stays on this image, so the
                // user can accept again.
                if (!saved) {
                    return null;
                }
                // Once the final image is written, the intermediate produced by ApplyCropTask is
                // deleted.
                String cropPath = imagePath.replace(".jpg", "_cropped.jpg");
                new File(cropPath).delete();
                endTime = new Date().getTime();
                Log.d("Processing time", "" + (endTime - startTime));
                AppUtils.trackTiming("Image saving and processing Timing", (endTime - startTime),
                        "Image saving and processing Timing", "Image saving and processing Timing");
            }
            loadNextImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the stage and buttons are left as they were, so the user stays in the
            // enhance stage with accept enabled again.
            if (!saved) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.save_failed, Toast.LENGTH_LONG).show();
                acceptItem.setEnabled(true);
                return;
            }
            stage = cropMode;
            setTitle(R.string.crop);
            rotateLeftBtn.setVisibility(View.VISIBLE);
            unCropBtn.setVisibility(View.VISIBLE);
            effectsBtn.setVisibility(View.GONE);
            effectsSeekBarBtn.setVisibility(View.GONE);
            // The batch ends only after the first load has completed and no image remains.
            if (!loading && finished) {
                // Closing also records the capture-mode flag in the settings and frees both
                // bitmaps.
                finish();
                prefs.setFromCaptureMode(true);
                if (currentBitmap != null) {
                    currentBitmap.recycle();
                }
                if (originalBitmap != null) {
                    originalBitmap.recycle();
                }
            } else {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the newly loaded image with its detected corners in the crop
                        // stage.
                        applyCropToImage();
                        // Dismissing can throw if the window is no longer attached; that case is
                        // only logged.
                        try {
                            if (showProgress && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            Log.d("DocumentEnhancerActiv", "View not attached");
                        }
                        if (stage != cropMode) {
                            selectEffect(prefs.getLastEnhancementMode());
                        }
                        // Clearing loading here lets the next SaveTask write files;
                        // toggleCropBorder then flips editingMode for the new image.
                        loading = false;
                        rotateLeftBtn.setEnabled(true);
                        unCropBtn.setEnabled(true);
                        acceptItem.setEnabled(true);
                        cropInverted = 0;
                        unCropBtn.setImageResource(R.drawable.btn_uncrop);
                        if (stage != cropMode) {
                            contrastSeekBar.setProgress(prefs.getLastContrast());
                            brightnessSeekBar.setProgress(prefs.getLastBrightness());
                            detailsSeekBar.setProgress(prefs.getLastDetails());
                        }
                        toggleCropBorder();
                    }
                }, 0);
            }
        }
    }

    /**
     * Crops the current image to the chosen outline, writes it to the _cropped file, and enters
     * the enhance stage with the last-used effect and adjustments.
     */
    public class ApplyCropTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Field initializers run when the task is constructed, so both paths refer to the image on
         * screen at that moment.
         */
        String sourcePath = imagePaths[imageIndex - 1];
        String croppedPath = sourcePath.replace(".jpg", "_cropped.jpg");

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null,
                    getResources().getString(R.string.crop_processing));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Bitmap origin = imageCropper.getLastImage();
            // The cropped file on disk is what the enhance stage reads back, decoded with the
            // display sizing rather than the detection sizing.
            documentDetector.cropAndSave(origin, imageCropper.getCropRectangle(), croppedPath);
            Bitmap b = decodeImage(croppedPath, false);
            // If decoding fails, currentBitmap keeps the previously loaded image.
            if (b != null) {
                currentBitmap = b;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            imageCropper.resetState();
            // The EXIF rotation is read from the cropped file and passed to both applyRotation
            // calls.
            rotation = ExifUtils.getExifRotation(PageEnhancerActivity.this, croppedPath);
            imageCropper.setBorderEnabled(false);
            currentBitmap = imageCropper.applyRotation(currentBitmap, rotation, false);
            currentBitmap = imageCropper.applyRotation(currentBitmap, rotation, true);

            // Only the rotate and effect tools remain visible in the enhance stage.
            stage = enhanceMode;
            rotateLeftBtn.setVisibility(View.VISIBLE);
            unCropBtn.setVisibility(View.GONE);
            enableCropBtn.setVisibility(View.GONE);
            effectsBtn.setVisibility(View.VISIBLE);
            effectsSeekBarBtn.setVisibility(View.VISIBLE);
            acceptItem.setEnabled(true);
            rotateLeftBtn.setEnabled(true);
            unCropBtn.setEnabled(true);
            // The last-used effect is selected first, which resets the bars; the saved bar
            // positions are restored afterwards so they are not overwritten.
            effectParams[0] = prefs.getLastEnhancementMode();
            progressDialog.dismiss();
            selectEffect(effectParams[0]);
            contrastSeekBar.setProgress(prefs.getLastContrast());
            brightnessSeekBar.setProgress(prefs.getLastBrightness());
            detailsSeekBar.setProgress(prefs.getLastDetails());
            // setProgress updated the three fields through onProgressChanged, and they are copied
            // here so applyAdjustments renders the restored values.
            effectParams[1] = contrastValue;
            effectParams[2] = brightnessValue;
            effectParams[3] = detailsValue;
            applyAdjustments();
            setTitle(R.string.help_enhance_title);
            // The effects panel opens automatically so the user can pick a filter right away.
            effectsPanel.showAt(effectsAnchor);
        }
    }

    /**
     * Decodes a file at a size based on the screen and on purpose; in both branches detection
     * decodes ask for larger targets than display decodes.
     */
    private Bitmap decodeImage(String filePath, boolean forDetection) {
        // Clears ImageLoader's memory cache before each decode to free memory for the new bitmap.
        ImageLoader.getInstance().clearMemoryCache();
        Bitmap b = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 921600 is 1280 x 720. A 480 x 800 screen (384000) asks for 960 x 1600 when detecting and
        // 720 x 1200 otherwise, while a 1080 x 1920 screen asks for 1620 x 2880 and 1080 x 1920.
        if (screenHeight * screenWidth < 921600) { // 1280x720p or less
            if (forDetection) {
                BitmapSampler.calculateInSampleSize(options, filePath, screenWidth * 2, screenHeight * 2);
            } else {
                BitmapSampler.calculateInSampleSize(options, filePath, (float) (screenWidth * 1.5),
                        (float) (screenHeight * 1.5));
            }
        } else {
            if (forDetection) {
                BitmapSampler.calculateInSampleSize(options, filePath, (float) (screenWidth * 1.5),
                        (float) (screenHeight * 1.5));
            } else {
                BitmapSampler.calculateInSampleSize(options, filePath, screenWidth, screenHeight);
            }
        }
        // Exceptions are only printed, so callers receive null when decoding fails and must check
        // for it.
        try {
            b = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
}
