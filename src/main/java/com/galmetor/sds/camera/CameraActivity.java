/*
 * Runs a full-screen camera screen that writes JPEG pictures to paths given by the launching
 * intent and returns a result to the caller. onCreate builds the preview, overlay and controls.
 * onResume opens the camera and sets picture size and focus, and onPause releases it, so the
 * camera field is set only between those two calls. A capture click either starts autofocus, whose
 * callback calls takePicture, or calls takePicture directly. The picture callback saves the bytes
 * and then either finishes (single mode) or advances the file number and resumes the preview
 * (batch mode), while flash, grid, balancer and resolution choices persist through LocalSettings.
 */
package com.galmetor.sds.camera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CameraActivity extends Activity implements View.OnClickListener, CameraPreview.OnSurfaceCreatedListener,
    ClearImagesTask.OnClearFinishedListener {

  /**
   * Set in onResume and cleared to null in onPause; onClick ignores every click while it is null,
   * and updateRotation returns early.
   */
  private Camera camera;
  private CameraPreview preview;
  private RelativeLayout captureLayout;
  private DeviceOrientationListener orientationListener;
  /**
   * Labels for the resolution dialog, index-aligned with pictureSizes so a chosen row index
   * selects the matching Size.
   */
  private CharSequence[] resolutionLabels;
  private Toast toast;
  private LocalSettings cameraSettings;

  private ImageButton flashButton;
  private ImageButton balancerButton;
  private ImageButton singleBatchButton;
  private ImageButton multipleBatchButton;
  private ImageButton resolutionButton;
  private CaptureButton captureButton;
  private ImageButton settingsButton;
  private ImageButton gridButton;
  private ImageButton saveBatchButton;
  private ImageButton cancelBatchButton;
  private SensorLevelView gridOverlay;
  private ImageView focusIndicator;
  private VerticalSeekBar zoomSeekBar;

  /**
   * 0 is single-picture mode and 1 is batch mode; it starts at 0, and each switch method changes
   * it only from the other value.
   */
  private int captureMode;
  /**
   * True while saveImage writes a picture; mode switches, takePicture and updateRotation do
   * nothing while it is set, and onResume resets it.
   */
  private boolean saving = false;
  /**
   * Set by onSurfaceCreated and never cleared here; takePicture and the zoom restore in onResume
   * both require it.
   */
  private boolean surfaceReady = false;
  private int screenWidth, screenHeight;
  private int pictureWidth, pictureHeight;
  private boolean zoomSupported = false;
  /**
   * True only when the camera falls back to FOCUS_MODE_AUTO; with continuous-picture focus, a
   * capture click skips the autofocus call.
   */
  private boolean autoFocusSupported;
  private boolean hasNavigationKeys;
  /**
   * Stays -1 unless onSurfaceCreated finds zoom support.
   */
  private int maxZoom = -1;

  private Dialog resolutionDialog;
  private LinearLayout settingsLayout;

  private Boolean settingsVisible = false;

  /**
   * Number put into saved file names: it starts from the intent's Sequence extra and grows by one
   * after each batch picture, while firstSequence keeps the start for ClearImagesTask and for
   * spotting the first batch shot.
   */
  private Integer sequence;
  private Integer firstSequence;
  /**
   * Count of pictures saved in the current batch, shown on the capture button.
   */
  private Integer batchCount = 0;
  private String folderName;
  private String imageName;

  private boolean controlsEnabled = true;

  /**
   * Wall-clock milliseconds at the capture click and after the save; their difference is logged
   * and sent to AppUtils.trackTiming.
   */
  private long captureStartTime = 0;
  private long captureEndTime = 0;

  /**
   * Offered picture sizes, largest megapixels first, each paired with its megapixel value; rebuilt
   * by every loadPictureSizes call.
   */
  ArrayList<Pair<Double, Size>> pictureSizes;

  /** Handles data for jpeg picture */
  private PictureCallback pictureCallback = new PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      // The preview is paused first so the captured frame stays on screen while the bytes are
      // written.
      preview.pausePreview();
      // In single mode saveImage calls finish, but the rest of this callback still runs.
      saveImage(data);
      captureButton.setEnabled(true);

      // set focus mode
      Camera.Parameters cameraParameters = CameraActivity.this.camera.getParameters();
      // Cancels any pending autofocus and selects continuous-picture focus again, falling back to
      // auto, as onResume does, so the next shot starts from the same focus setup.
      CameraActivity.this.camera.cancelAutoFocus();
      List<String> focusModes = cameraParameters.getSupportedFocusModes();
      if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        // set the focus mode
        cameraParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      else if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
        // set the focus mode
        cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
      }
      CameraActivity.this.camera.setParameters(cameraParameters);

      // In batch mode the save and cancel buttons hidden by takePicture return once the picture
      // has been handled.
      if (captureMode == 1) {
        saveBatchButton.setVisibility(View.VISIBLE);
        cancelBatchButton.setVisibility(View.VISIBLE);
      }

      // Timed from the capture click, so focusing, exposure and the file save all count; a click
      // at 1000 ms and an end at 2350 ms log 1350.
      captureEndTime = new Date().getTime();
      long diff = captureEndTime - captureStartTime;
      Log.d("Capture time", diff + "");

      AppUtils.trackTiming("Scan Timing", diff, "Scan Timing", "Scan Timing");
    }
  };

  private ShutterCallback shutterCallback = new ShutterCallback() {

    @Override
    public void onShutter() {
    }
  };

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Screen size in pixels; onPreviewRectChanged compares the preview height against
    // screenHeight.
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    screenWidth = size.x;
    screenHeight = size.y;

    // Extras give the naming inputs that saveImage uses: the starting sequence number, the folder,
    // and an optional full image path.
    Bundle b = getIntent().getExtras();

    if (b != null) {
      sequence = b.getInt("Sequence");
      firstSequence = sequence;
      folderName = b.getString("FolderName");
      imageName = b.getString("ImageName");
      Log.d("Bug", "SEQ: " + sequence);
      Log.d("Bug", "FolderNmae: " + folderName);
      Log.d("Bug", "ImageName: " + imageName);
    }

    cameraSettings = new LocalSettings(getBaseContext());

    orientationListener = new DeviceOrientationListener(this);

    // The preview is the content view; the overlay and then the controls are stacked on it with
    // addContentView, so add order sets drawing order.
    preview = new CameraPreview(this);
    setContentView(preview);

    preview.setOnZoomChangedListener(zoomChangeListener);
    preview.setOnSurfaceCreatedListener(this);

    ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);

    gridOverlay = new SensorLevelView(this);
    addContentView(gridOverlay, matchParentParams);

    // Balancer state comes from saved settings and is read back from gridOverlay below to pick the
    // button icon.
    gridOverlay.setListening(cameraSettings.isBalancer());

    LayoutInflater inflater = LayoutInflater.from(getBaseContext());
    // Inflated with no parent and then added as content; the findViewById calls below reach its
    // controls through the activity window.
    View root = inflater.inflate(R.layout.camera_controllers, null);
    addContentView(root, matchParentParams);

    captureLayout = (RelativeLayout) root.findViewById(R.id.captureLayout);

    zoomSeekBar = (VerticalSeekBar) root.findViewById(R.id.zoomSeekBar);
    zoomSeekBar.setOnSeekBarChangeListener(zoomListener);
    // The zoom bar hides itself 3000 ms after use; onPreviewTouched shows it again.
    zoomSeekBar.setAutoHide(true, 3000L);

    resolutionButton = (ImageButton) findViewById(R.id.btnResoluation);
    resolutionButton.setOnClickListener(this);

    gridButton = (ImageButton) findViewById(R.id.btnGrid);
    gridButton.setOnClickListener(this);

    // Stored value 1 is grid and 2 is corner; any other value leaves the overlay's default mode
    // and the layout's icon.
    if (cameraSettings.getGridCorner() == 1) {
      gridOverlay.setMode(1);
      gridButton.setImageResource(R.drawable.btn_grid);
    }
    else if (cameraSettings.getGridCorner() == 2) {
      gridOverlay.setMode(2);
      gridButton.setImageResource(R.drawable.btn_corner_on);
    }

    balancerButton = (ImageButton) findViewById(R.id.btnBalancer);
    balancerButton.setOnClickListener(this);

    if (gridOverlay.isListening()) {
      balancerButton.setImageResource(R.drawable.btn_balancer_on);
    }
    else {
      balancerButton.setImageResource(R.drawable.btn_balancer_off);
    }

    flashButton = (ImageButton) findViewById(R.id.btnFlash);
    flashButton.setOnClickListener(this);

    captureButton = (CaptureButton) findViewById(R.id.btnCapture);
    captureButton.setOnClickListener(this);

    settingsButton = (ImageButton) findViewById(R.id.btnSettings);
    settingsButton.setOnClickListener(this);

    settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
    settingsLayout.setVisibility(View.INVISIBLE);

    singleBatchButton = (ImageButton) findViewById(R.id.btnSingleBatch);
    singleBatchButton.setOnClickListener(this);
    // Single mode is the default since captureMode starts at 0, so its button starts highlighted.
    singleBatchButton.setBackgroundColor(getResources().getColor(R.color.orangeColorLight));

    multipleBatchButton = (ImageButton) findViewById(R.id.btnMultipleBatch);
    multipleBatchButton.setOnClickListener(this);

    focusIndicator = (ImageView) findViewById(R.id.imgFocus);

    saveBatchButton = (ImageButton) findViewById(R.id.btnSaveBatch);
    saveBatchButton.setOnClickListener(this);

    cancelBatchButton = (ImageButton) findViewById(R.id.btnCancelBatch);
    cancelBatchButton.setOnClickListener(this);

    // Missing hardware back or home keys are read as on-screen navigation keys: the capture bar is
    // lifted 60 dp off the bottom (120 px at density 2.0), and onPreviewRectChanged later uses a
    // smaller margin.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Check device has soft keys
      boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
      boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

      if (!hasBackKey || !hasHomeKey) {
        hasNavigationKeys = true;

        // Adjust layout parameters of capture button to account for soft keys space at the bottom
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
            .getDisplayMetrics()));

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        captureLayout.setLayoutParams(params);
      }
    }

    // settingsVisible starts false, so this call shows the settings row that was made invisible
    // above.
    toggleSettings();
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.d("Bug", "onResume");

    // Clears any save flag left over from before the pause.
    saving = false;

    // onPause always drops sensor registration; it is restored only when the balancer is on.
    if (gridOverlay.isListening()) {
      gridOverlay.updateSensorRegistration(true);
    }

    try {
      // Camera.open opens the first back-facing camera, returning null when there is none;
      // failures to open throw RuntimeException, caught below.
      camera = Camera.open();

      preview.setCamera(camera);

      // Must run before setPictureSize because it fills pictureWidth and pictureHeight from saved
      // settings or the largest offered size.
      resolutionLabels = loadPictureSizes();

      Parameters cameraParameters = camera.getParameters();
      cameraParameters.setPictureSize(pictureWidth, pictureHeight);
      cameraParameters.setPictureFormat(ImageFormat.JPEG);

      // Set focus mode
      camera.cancelAutoFocus();

      List<String> focusModes = cameraParameters.getSupportedFocusModes();
      if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }

      camera.setParameters(cameraParameters);

      preview.resumePreview();
      preview.initSurface();
    }
    catch (RuntimeException rt) {
      rt.printStackTrace();

      Toast.makeText(this, getResources().getString(R.string.FatalCameraError), Toast.LENGTH_LONG).show();
    }

    // Reached with a null camera both when open threw and when it returned null.
    if (camera == null) {
      Toast.makeText(this, getResources().getString(R.string.CameraError), Toast.LENGTH_LONG).show();
    }
    else if (surfaceReady) {
      preview.setZoomLevel(zoomSeekBar.getProgress() + 1);
      preview.invalidate();

      Camera.Parameters cameraParameters = camera.getParameters();
      cameraParameters.setZoom(zoomSeekBar.getProgress());

      // Set focus mode
      camera.cancelAutoFocus();

      List<String> focusModes = cameraParameters.getSupportedFocusModes();
      if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }

      camera.setParameters(cameraParameters);

      setControlsEnabled(true);
    }

    // The listener is enabled after the camera setup and disabled first in onPause.
    orientationListener.enable();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Turns the controls to follow the device. Above Honeycomb the flash, cancel and batch buttons
   * turn too, with the single and multiple buttons while they show and the save button once they
   * are hidden; below it only the capture button turns.
   */
  public void rotateButtons(int rotation) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      if (singleBatchButton.getVisibility() == View.VISIBLE) {
        ObjectAnimator.ofFloat(singleBatchButton, "rotation", rotation).start();
        ObjectAnimator.ofFloat(multipleBatchButton, "rotation", rotation).start();
      }
      else {
        ObjectAnimator.ofFloat(saveBatchButton, "rotation", rotation).start();
      }
      ObjectAnimator.ofFloat(cancelBatchButton, "rotation", rotation).start();
      ObjectAnimator.ofFloat(flashButton, "rotation", rotation).start();
    }
    ObjectAnimator.ofFloat(captureButton, "rotation", rotation).start();

  }

  @Override
  protected void onPause() {
    super.onPause();

    // Sensor and orientation listeners stop and the focus icon resets before the camera goes away.
    orientationListener.disable();

    gridOverlay.updateSensorRegistration(false);
    focusIndicator.setVisibility(View.INVISIBLE);
    focusIndicator.setImageResource(R.drawable.img_unfocused);

    // release the camera immediately on pause event
    if (camera != null) {
      // The preview is paused and detached before release, and the field is nulled so onClick and
      // updateRotation see the camera is gone.
      preview.pausePreview();
      preview.setCamera(null);
      camera.release();
      camera = null;
    }
  }

  @Override
  public void onClick(View view) {
    // Clicks that arrive while the camera is closed are dropped.
    if (camera != null) {
      switch (view.getId()) {
        case R.id.btnSettings:
          toggleSettings();
          break;
        case R.id.btnFlash:
          toggleFlash();
          break;
        case R.id.btnGrid:
          toggleGrid();
          break;
        case R.id.btnBalancer:
          toggleBalancer();
          break;
        case R.id.btnResoluation:
          showResolutionDialog();
          break;
        // Cancel runs ClearImagesTask; its onFinished callback ends the activity with
        // RESULT_CANCELED.
        case R.id.btnCancelBatch:
          submitBatch();
          break;
        case R.id.btnCapture:
          captureStartTime = new Date().getTime();
          // The capture button stays disabled until the picture callback, or takePicture's else
          // branch, enables it, so repeated taps cannot start overlapping captures.
          captureButton.setEnabled(false);
          if (autoFocusSupported) {
            // The autofocus callback calls takePicture whether or not focusing succeeded.
            camera.autoFocus(autoFocusCallback);
          }
          else {
            takePicture();
          }
          break;
        case R.id.btnSingleBatch:
          switchToSingleMode();
          break;
        case R.id.btnMultipleBatch:
          switchToBatchMode();
          break;
        case R.id.btnSaveBatch:
          // Batch pictures are already on disk, so saving just returns RESULT_OK.
          finishWithResult(RESULT_OK);
          break;
        default:
          break;
      }
    }
  }

  private void finishWithResult(int resultCode) {
    Intent data = new Intent();
    // The result carries IS_BATCH_MODE, true when the capture button is in batch mode.
    data.putExtra("IS_BATCH_MODE", captureButton.isBatchModeEnabled());
    setResult(resultCode, data);

    finish();
  }

  private void switchToSingleMode() {

    // Ignored while already in single mode or while a picture is being saved.
    if (captureMode == 1 && !saving) {
      singleBatchButton.setBackgroundColor(getResources().getColor(R.color.orangeColorLight));
      multipleBatchButton.setBackgroundColor(getResources().getColor(R.color.transparent));
      captureMode = 0;
      captureButton.setBatchModeEnabled(false);

      if (toast != null) {
        toast.cancel();
      }

      toast = Toast.makeText(this, R.string.singleModeEnabled, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }

  private void switchToBatchMode() {

    // Entering batch mode also records an analytics event and puts the current batch count on the
    // capture button.
    if (captureMode == 0 && !saving) {
      AppUtils.trackEvent(this, "Camera", "BatchMode", 1L);
      singleBatchButton.setBackgroundColor(getResources().getColor(R.color.transparent));
      multipleBatchButton.setBackgroundColor(getResources().getColor(R.color.orangeColorLight));
      captureMode = 1;
      captureButton.setBatchModeEnabled(true);
      captureButton.setSequence(batchCount.toString());
      if (toast != null) {
        toast.cancel();
      }
      toast = Toast.makeText(this, R.string.batchModeEnabled, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }

  private void toggleSettings() {
    if (!settingsVisible) {
      settingsLayout.setVisibility(View.VISIBLE);
      settingsVisible = true;
    }
    else {
      settingsLayout.setVisibility(View.INVISIBLE);
      settingsVisible = false;
    }
  }

  private void takePicture() {
    // Takes no picture unless the surface exists, no save is running and the preview is live.
    if (surfaceReady && !saving && preview.isPreviewing()) {
      // The chosen size is set again before every shot, since updateRotation writes back whatever
      // size the camera currently reports.
      Camera.Parameters params = camera.getParameters();
      params.setPictureSize(pictureWidth, pictureHeight);
      camera.setParameters(params);

      logCaptureEvents();
      // Save and cancel hide during a batch shot; the mode buttons hide on the first batch shot,
      // while sequence still equals firstSequence, and nothing here shows them again, so the mode
      // is fixed once a batch starts.
      if (captureButton.isBatchModeEnabled()) {
        saveBatchButton.setVisibility(View.GONE);
        cancelBatchButton.setVisibility(View.GONE);
        if (firstSequence == sequence) {
          singleBatchButton.setVisibility(View.GONE);
          multipleBatchButton.setVisibility(View.GONE);
        }
      }
      // Controls stay off until saveImage enables them again in batch mode or the activity
      // finishes.
      setControlsEnabled(false);
      camera.takePicture(shutterCallback, null, pictureCallback);
    }
    else {
      // No picture comes, so undo the disable from onClick.
      captureButton.setEnabled(true);
    }

  }

  /**
   * Cycles on, auto, off, back to on; any other current mode matches no branch and is written back
   * and saved unchanged, and applyFlashMode restores the saved mode later.
   */
  private void toggleFlash() {
    Camera.Parameters params = camera.getParameters();
    // flash on
    if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
      params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
      flashButton.setImageResource(R.drawable.btn_flash_auto);
    }
    // flash auto
    else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      flashButton.setImageResource(R.drawable.btn_flash_off);
    }
    // flash off
    else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
      params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
      flashButton.setImageResource(R.drawable.btn_flash_on);
    }

    camera.setParameters(params);
    cameraSettings.setFlash(params.getFlashMode());
  }

  /**
   * Icon, overlay listening and saved setting change together, so onCreate restores the same
   * state.
   */
  private void toggleBalancer() {
    if (gridOverlay.isListening()) {
      balancerButton.setImageResource(R.drawable.btn_balancer_off);
      gridOverlay.setListening(false);
      cameraSettings.setBalancer(false);
    }
    else {
      balancerButton.setImageResource(R.drawable.btn_balancer_on);
      gridOverlay.setListening(true);
      cameraSettings.setBalancer(true);
    }

  }

  /**
   * Cycles grid (1), corner (2), off (0), back to grid; the stored value is what onCreate reads.
   */
  private void toggleGrid() {

    // if grid in grid mode convert to corner mode
    if (gridOverlay.getMode() == 1) {
      gridOverlay.setMode(2);
      cameraSettings.setGridCorner(2);
      gridButton.setImageResource(R.drawable.btn_corner_on);
    }
    // if grid in corner mode
    else if (gridOverlay.getMode() == 2) {
      gridOverlay.setMode(0);
      cameraSettings.setGridCorner(0);
      gridButton.setImageResource(R.drawable.btn_grid_corner_off);
    }
    else {
      gridOverlay.setMode(1);
      cameraSettings.setGridCorner(1);
      gridButton.setImageResource(R.drawable.btn_grid);
    }
  }

  /**
   * The dialog is built once and reused; its checked row is found only at build time from the
   * current picture size and stays 0 when no row matches.
   */
  private void showResolutionDialog() {

    int currentResolution = 0;
    if (resolutionDialog == null) {
      for (int i = 0; i < pictureSizes.size(); i++) {
        Size size = pictureSizes.get(i).second;
        if (size.width == pictureWidth && size.height == pictureHeight) {
          currentResolution = i;
          break;
        }
      }

      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setTitle(getResources().getString(R.string.Resolution))

      .setSingleChoiceItems(resolutionLabels, currentResolution, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          resolutionDialog.dismiss();

          Camera.Parameters params = camera.getParameters();

          // which indexes pictureSizes, which stays aligned with resolutionLabels.
          Size size = pictureSizes.get(which).second;
          cameraSettings.setResolutionWidth(size.width);
          cameraSettings.setResolutionHeight(size.height);

          pictureHeight = size.height;
          pictureWidth = size.width;

          // A new resolution resets zoom to 0 on both the seek bar and the camera, and
          // requestLayout lets the preview lay itself out again for the new size.
          zoomSeekBar.setProgressAndThumb(0);
          params.setZoom(0);
          params.setPictureSize(size.width, size.height);
          params.setPictureFormat(ImageFormat.JPEG);
          Log.d("Bug", "Zoom value is :" + zoomSeekBar.getProgress());

          camera.setParameters(params);

          preview.requestLayout();

        }
      })

      ;

      resolutionDialog = b.create();

    }
    resolutionDialog.show();
  }

  private void submitBatch() {
    // Gives ClearImagesTask the folder and the sequence range from firstSequence to the current
    // sequence; this activity is its finish listener.
    new ClearImagesTask(folderName, firstSequence, sequence, this, this).execute(null, null, null);
  }

  @Override
  public void onFinished() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * A non-empty imageName is used as the path; otherwise the path is
   * folderName/Image_<sequence>.jpg, so folder "/x" and sequence 7 give "/x/Image_7.jpg". The copy
   * always goes under folderName/original with the sequence name, even when imageName was used.
   */
  private void saveImage(byte[] picture) {

    saving = true;
    String fileName = "";
    if (imageName.length() > 0) {
      fileName = imageName;
    }
    else if (folderName.length() > 0) {
      fileName = folderName + "/Image_" + sequence + ".jpg";
    }

    String originalFileName = folderName + "/original/Image_" + sequence + ".jpg";
    Log.d("Bug", "File NAME: " + fileName);

    boolean done = false;

    File f = new File(fileName);
    try {
      // The inner finally closes the stream even when write throws; the outer catch then leaves
      // done false.
      FileOutputStream outputStream = new FileOutputStream(f);
      try {
        outputStream.write(picture);
      }
      finally {
        outputStream.close();
      }

      // read image bounds only
      Options options = new Options();
      // With inJustDecodeBounds set, decodeFile fills only the size fields of options and builds
      // no bitmap.
      options.inJustDecodeBounds = true;

      BitmapFactory.decodeFile(f.getAbsolutePath(), options);

      // A failed copy is only logged; done still becomes true because the main file was written.
      try {
        FileUtils.copyFile(new File(fileName), new File(originalFileName));
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      done = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    saving = false;
    // Batch mode keeps the activity open: controls return, the next file number is taken, the
    // count is shown and the preview resumes. Single mode finishes with RESULT_OK after a good
    // write and RESULT_CANCELED otherwise.
    if (captureButton.isBatchModeEnabled()) {
      setControlsEnabled(true);
      sequence++;
      batchCount++;
      captureButton.setSequence(batchCount.toString());
      preview.resumePreview();
    }
    else if (done) {
      finishWithResult(RESULT_OK);
    }
    else {
      finishWithResult(RESULT_CANCELED);
    }
  }

  /**
   * Writes the given orientation as the JPEG rotation setting, reading back the current picture
   * size and zoom and writing them unchanged. Nothing is changed while a save runs, and a
   * RuntimeException from the parameter calls is logged and dropped.
   */
  public void updateRotation(int orientation) {

    if (camera == null) {
      return;
    }
    try {
      if (!saving) {// not saving images
        Log.d("Bug", "rotation value: " + orientation);
        Parameters cameraParameters = camera.getParameters();
        cameraParameters.setPictureSize(cameraParameters.getPictureSize().width,
            cameraParameters.getPictureSize().height);
        cameraParameters.setPictureFormat(ImageFormat.JPEG);
        cameraParameters.setRotation(orientation);
        cameraParameters.setZoom(cameraParameters.getZoom());
        camera.setParameters(cameraParameters);
      }
    }
    catch (RuntimeException e) {
      Log.d("Bug", "Exceptionnnnnnnnnnnnnnnnnnnnnn " + e);
      e.printStackTrace();
    }
  }

  @Override
  public void onSurfaceCreated() {

    // If the camera lists both continuous-picture and auto focus, continuous wins and captures
    // skip autofocus; if it lists neither, the focus mode and autoFocusSupported stay as they
    // were.
    surfaceReady = true;

    if (camera != null) {
      Camera.Parameters cameraParameters = camera.getParameters();
      // Set focus mode
      camera.cancelAutoFocus();

      List<String> focusModes = cameraParameters.getSupportedFocusModes();
      if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        autoFocusSupported = false;
      }
      else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        autoFocusSupported = true;
      }

      if (cameraParameters.isZoomSupported()) {
        maxZoom = cameraParameters.getMaxZoom();
        preview.setMaxZoom(maxZoom);
        zoomSupported = true;
      }
      else {
        zoomSeekBar.setVisibility(View.INVISIBLE);
      }

      // applyFlashMode edits this same parameters object, which is applied by the setParameters
      // call at the end.
      applyFlashMode(cameraParameters);

      resolutionLabels = loadPictureSizes();
      // The bar runs from 0 to maxZoom - 1, so a maximum zoom of 30 gives progress 0 to 29.
      zoomSeekBar.setMax(maxZoom - 1);

      camera.setParameters(cameraParameters);
    }
  }

  @Override
  public void onPreviewRectChanged(Rect previewRect) {
    int minMargin, maxMargin;

    if (hasNavigationKeys) {
      minMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
      maxMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
    }
    else {
      maxMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
      minMargin = maxMargin;
    }

    if (previewRect.height() >= screenHeight) {
      previewRect.top = maxMargin;
      previewRect.bottom = screenHeight - maxMargin;
    }
    else {
      previewRect.top += minMargin;
      previewRect.bottom -= minMargin;
    }
    gridOverlay.setBounds(previewRect);
  }

  /**
   * Sorts supported sizes by megapixels, largest first, skips widths under 1024, rounds
   * megapixels, and keeps only the first size per rounded value. Example: 4000x3000 is 12.0 MP and
   * becomes "12M (4000X3000)"; a later 3968x2976 (11.8) also rounds to 12 and is dropped.
   */
  private CharSequence[] loadPictureSizes() {

    Camera.Parameters params = camera.getParameters();

    // Load all supported picture sizes
    List<Size> resSizes = params.getSupportedPictureSizes();

    // Replaces the settings object with one built on the application context.
    cameraSettings = new LocalSettings(getApplicationContext());

    ArrayList<Pair<Double, Size>> sizes = new ArrayList<Pair<Double, Size>>();
    pictureSizes = new ArrayList<Pair<Double, Size>>();

    for (int i = 0; i < resSizes.size(); i++) {
      Size size = resSizes.get(i);
      float rawPixelSize = (float) size.width * size.height * 4;
      float rawSizeMB = rawPixelSize / (1024f * 1024f);
      float megaPixels = ((float) size.width * size.height) / (1000f * 1000f);
      sizes.add(new Pair<Double, Size>(Double.valueOf(megaPixels), size));
    }

    // Sorted ascending by the megapixel value and then reversed, so index 0 is the largest size.
    Collections.sort(sizes, new Comparator() {
      @Override
      public int compare(Object lhs, Object rhs) {
        return compareMegapixels((Pair<Double, Size>) lhs, (Pair<Double, Size>) rhs);
      }

      public int compareMegapixels(Pair<Double, Size> a, Pair<Double, Size> b) {
        return a.first.compareTo(b.first);
      }
    });
    Collections.reverse(sizes);

    ArrayList<String> resolutionLabels = new ArrayList<String>();
    ArrayList<Integer> uniqueResolutions = new ArrayList<Integer>();

    for (int i = 0; i < sizes.size(); i++) {
      Size size = sizes.get(i).second;

      // Do not allow select resolution less than 1024
      if (size.width < 1024) {
        continue;
      }

      // Round megapixels values
      int mgPixels = (int) Math.round(((double) size.width * size.height) / (1000d * 1000d));

      if (mgPixels > 0) {
        String sizeText = mgPixels + "M (" + size.width + "X" + size.height + ")";

        // Ensure megapixels labels are unique
        if (!uniqueResolutions.contains(mgPixels)) {
          pictureSizes.add(sizes.get(i));
          resolutionLabels.add(sizeText);
          uniqueResolutions.add(mgPixels);
        }
      }
    }

    // check if we didn't add any resolution yet
    if (pictureSizes.size() == 0) {
      Size size = sizes.get(0).second;
      int kPixels = (int) Math.round(((double) size.width * size.height) / 1000d);
      if (kPixels > 0) {
        String sizeText = kPixels + "K (" + size.width + "X" + size.height + ")";

        // Ensure labels are unique
        if (!uniqueResolutions.contains(kPixels)) {
          pictureSizes.add(sizes.get(0));
          resolutionLabels.add(sizeText);
          uniqueResolutions.add(kPixels);
        }
      }
    }

    // Load desired or max resolution
    if (cameraSettings.getResolutionWidth() == 0) {
      pictureHeight = pictureSizes.get(0).second.height;
      pictureWidth = pictureSizes.get(0).second.width;
    }
    else {
      pictureWidth = cameraSettings.getResolutionWidth();
      pictureHeight = cameraSettings.getResolutionHeight();
    }

    return resolutionLabels.toArray(new CharSequence[resolutionLabels.size()]);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    Log.d("Bug", "entered back");
    // In batch mode Back runs submitBatch instead of the default back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && captureButton.isBatchModeEnabled()) {
      submitBatch();
      return true;
    }
    else {

      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        switch (keyCode) {
          // A camera key press is reported as unhandled rather than passed to the default handler.
          case KeyEvent.KEYCODE_CAMERA:
            return false;
        }
      }

      return super.onKeyDown(keyCode, event);

    }
  }

  /**
   * Turns all setting and capture buttons on or off at once; the zoom callbacks also check
   * controlsEnabled.
   */
  private void setControlsEnabled(boolean enabled) {
    controlsEnabled = enabled;

    flashButton.setEnabled(controlsEnabled);
    balancerButton.setEnabled(controlsEnabled);
    captureButton.setEnabled(controlsEnabled);
    singleBatchButton.setEnabled(controlsEnabled);
    multipleBatchButton.setEnabled(controlsEnabled);
    gridButton.setEnabled(controlsEnabled);
    resolutionButton.setEnabled(controlsEnabled);
    settingsButton.setEnabled(controlsEnabled);
  }

  private OnSeekBarChangeListener zoomListener = new OnSeekBarChangeListener() {

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // The preview's zoom level is one above the camera's zoom index, so progress 0 gives preview
      // level 1 and camera zoom 0.
      preview.setZoomLevel(progress + 1);

      Camera.Parameters cameraParameters = camera.getParameters();
      cameraParameters.setZoom(progress);
      camera.setParameters(cameraParameters);
    }
  };

  private CameraPreview.OnZoomChangedListener zoomChangeListener = new CameraPreview.OnZoomChangedListener() {

    @Override
    public void onZoomChanged(int zoomLevel) {
      // The seek bar follows zoom changes reported by the preview, but not while controls are off
      // or zoom is unsupported.
      if (zoomSupported && controlsEnabled) {
        zoomSeekBar.setProgressAndThumb(zoomLevel);
      }
    }

    @Override
    public void onPreviewTouched() {
      if (zoomSupported && controlsEnabled) {
        zoomSeekBar.show();
      }
    }
  };

  private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      // success is ignored; the picture is taken even when focusing failed.
      takePicture();
    }
  };

  /**
   * Hides the flash button when the camera lacks an ON mode. Otherwise a saved mode wins; with
   * none saved, a current mode that is not auto, off or on is forced to auto. The icon then
   * follows the resulting mode.
   */
  public void applyFlashMode(Parameters params) {
    if (hasFlashSupport() == false) {
      flashButton.setVisibility(View.GONE);
    }
    else {
      flashButton.setVisibility(View.VISIBLE);

      String imageCurrentFlashMode = params.getFlashMode();
      String savedFlashMode = cameraSettings.getFlash();

      if (savedFlashMode.length() > 0) {
        params.setFlashMode(savedFlashMode);
      }
      else if (!imageCurrentFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)
          && !imageCurrentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)
          && !imageCurrentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
        {
          // force auto
          params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
      }

      if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
        flashButton.setImageResource(R.drawable.btn_flash_on);
      }
      else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
        flashButton.setImageResource(R.drawable.btn_flash_auto);
      }
      else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
        flashButton.setImageResource(R.drawable.btn_flash_off);
      }
    }
  }

  private boolean hasFlashSupport() {
    Parameters startParams = camera.getParameters();
    List<String> flashModes = startParams.getSupportedFlashModes();
    // A null list of flash modes counts as no flash; support means FLASH_MODE_ON is listed.
    if (flashModes != null) {
      Iterator<String> iterator = flashModes.iterator();

      while (iterator.hasNext()) {
        if (Camera.Parameters.FLASH_MODE_ON.equals(iterator.next())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sends three analytics events per shot: batch mode on or off, grid mode, and balancer on or
   * off.
   */
  private void logCaptureEvents() {

    AppUtils.trackEvent(this, "Camera", captureButton.isBatchModeEnabled() ? "Capture (Batch mode "
                                            + "ON)" : "Capture (Batch mode " + "OFF)", 1L);

    AppUtils.trackEvent(this, "Camera", (gridOverlay.getMode() == 1) ? "Capture (Grid mode "
                                            + "Grid)" : (gridOverlay.getMode() == 2) ? "Capture (Grid mode "
                                            + "Corner)"
                                                                          : "Capture (Grid mode " + "Off)", 1L);

    AppUtils.trackEvent(this, "Camera", gridOverlay.isListening() ? "Capture (Balancer mode " + "ON)"
                                            : "Capture (Balancer mode " + "OFF)", 1L);

  }
}
