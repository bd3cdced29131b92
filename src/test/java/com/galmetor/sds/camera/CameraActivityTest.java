package com.galmetor.sds.camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.stubs.CameraStandIn;
import com.galmetor.sds.stubs.PreviewSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandIn.class)
public class CameraActivityTest {
    /**
     * The scan folder shared by all helpers in one test; pages are written directly in it and
     * copies under original/.
     */
    private File folder;

    @Before
    public void setUp() {
        // as MyScansFragment.startCamera: a new folder with original/ inside
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan1");
        // The activity expects original/ to exist already, as the caller leaves it.
        new File(folder, "original").mkdirs();
        // AsyncTask work then runs synchronously on the posting thread, so a captured picture is
        // on disk by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private CameraActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("FolderName", folder.getPath());
        // With an empty image name and sequence 1, the first shot is written as Image_1.jpg, as
        // the helpers below expect.
        bundle.putString("ImageName", "");
        bundle.putInt("Sequence", 1);
        intent.putExtras(bundle);
        // setup() takes the activity through create, start and resume, so the camera is opened
        // before the preview surface is brought up.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        assertEquals(1, PreviewSurface.bringUp(activity));
        // Idling runs the work the surface callbacks posted, such as starting the preview, before
        // any click.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button without a handler
        // fails here rather than silently doing nothing.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    private static Camera.Parameters camera() {
        // the camera the screen opened last
        return CameraStandIn.getLastOpened().getParameters();
    }

    private File image(int n) {
        return new File(folder, "Image_" + n + ".jpg");
    }

    private File original(int n) {
        return new File(folder, "original/Image_" + n + ".jpg");
    }

    @Test
    public void singleShotWritesPageAndOriginalCopy() {
        CameraActivity activity = start();
        click(activity, R.id.btnCapture);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("IS_BATCH_MODE", true));
        Bitmap picture = BitmapFactory.decodeFile(image(1).getPath());
        // the largest size at least 1024 wide, a light page in the middle of a dark desk
        assertEquals(2592, picture.getWidth());
        assertEquals(1944, picture.getHeight());
        // (1296, 972) is exactly half of 2592x1944, the page centre; (40, 40) lies in the corner,
        // on the desk.
        assertTrue(brightness(picture.getPixel(1296, 972)) > 200);
        assertTrue(brightness(picture.getPixel(40, 40)) < 80);
        // Equal lengths show the original is a byte-for-byte sized copy of the page, not a
        // re-encoded one.
        assertEquals(image(1).length(), original(1).length());
    }

    @Test
    public void batchShotsThenSave() {
        CameraActivity activity = start();
        // After the first batch shot the save button shows and the single-shot button hides, and
        // the activity stays open between shots.
        click(activity, R.id.btnMultipleBatch);
        click(activity, R.id.btnCapture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSaveBatch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSingleBatch).getVisibility());
        click(activity, R.id.btnCapture);
        assertFalse(activity.isFinishing());
        click(activity, R.id.btnSaveBatch);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("IS_BATCH_MODE", false));
        assertTrue(image(1).exists() && image(2).exists() && original(2).exists());
        // Saving only finishes the batch; it takes no third picture.
        assertFalse(image(3).exists());
    }

    @Test
    public void cancelBatchDeletesShotsAndCopies() {
        CameraActivity activity = start();
        click(activity, R.id.btnMultipleBatch);
        click(activity, R.id.btnCapture);
        click(activity, R.id.btnCapture);
        click(activity, R.id.btnCancelBatch);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(image(1).exists() || image(2).exists());
        // Cancelling removes the whole original/ folder, not just the copies in it.
        assertFalse(new File(folder, "original").exists());
    }

    @Test
    public void flashCyclesAndIsRemembered() {
        CameraActivity activity = start();
        // The flash cycles auto, off, on, and each click is applied to the camera at once.
        assertEquals("auto", camera().getFlashMode());
        click(activity, R.id.btnFlash);
        assertEquals("off", camera().getFlashMode());
        click(activity, R.id.btnFlash);
        assertEquals("on", camera().getFlashMode());
        activity.finish();

        // The second activity reads the stored mode and applies it to its own camera.
        start();
        assertEquals("on", new LocalSettings(RuntimeEnvironment.getApplication()).getFlash());
        assertEquals("on", camera().getFlashMode());
    }

    @Test
    public void gridCornersOffIsRemembered() {
        CameraActivity activity = start();
        // The grid mode cycles 0, 1, 2 and wraps back to 0; the second activity opened midway must
        // start at the stored 2, while clicks continue on the first.
        assertEquals(0, overlay(activity).getMode());
        click(activity, R.id.btnGrid);
        assertEquals(1, overlay(activity).getMode());
        click(activity, R.id.btnGrid);
        assertEquals(2, overlay(activity).getMode());
        assertEquals(2, overlay(start()).getMode());
        click(activity, R.id.btnGrid);
        assertEquals(0, overlay(activity).getMode());
        assertEquals(0, new LocalSettings(RuntimeEnvironment.getApplication()).getGridCorner());
    }

    @Test
    public void levelTurnsOnAndOff() {
        CameraActivity activity = start();
        // isListening reports whether the level overlay follows the sensor; it follows the stored
        // setting in a newly started activity.
        assertFalse(overlay(activity).isListening());
        click(activity, R.id.btnBalancer);
        assertTrue(overlay(activity).isListening());
        assertTrue(overlay(start()).isListening());
        click(activity, R.id.btnBalancer);
        assertFalse(overlay(activity).isListening());
        assertFalse(new LocalSettings(RuntimeEnvironment.getApplication()).isBalancer());
    }

    @Test
    public void resolutionChooserLeavesOutNarrowSizesAndIsRemembered() {
        CameraActivity activity = start();
        click(activity, R.id.btnResoluation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Sizes narrower than 1024 are left out, largest first; item 1 is therefore 3M at
        // 2048x1536.
        assertEquals(Arrays.asList("5M (2592X1944)", "3M (2048X1536)", "2M (1920X1080)", "1M (1280X960)"),
                Arrays.asList(labels(dialog)));
        shadowOf(dialog).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        activity.finish();

        CameraActivity again = start();
        assertEquals(2048, camera().getPictureSize().width);
        click(again, R.id.btnCapture);
        // The next shot uses the remembered size, so its picture is 1536 high.
        assertEquals(1536, BitmapFactory.decodeFile(image(1).getPath()).getHeight());
    }

    @Test
    public void zoomBarSetsCameraZoom() {
        CameraActivity activity = start();
        VerticalSeekBar zoom = (VerticalSeekBar) activity.findViewById(R.id.zoomSeekBar);
        // Down, move and up at x=5 and half the bar's height, with one timestamp, act as a single
        // tap on the middle of the bar, which the camera must receive as zoom 15.
        assertEquals(29, zoom.getMax());
        long now = SystemClock.uptimeMillis();
        float y = zoom.getHeight() / 2f;
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, y, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        assertEquals(15, camera().getZoom());
    }

    @Test
    public void previewResumesWithoutCamera() {
        // A preview on a plain activity has no camera; pausing and resuming it must still leave it
        // previewing instead of failing.
        CameraPreview preview = new CameraPreview(Robolectric.buildActivity(Activity.class).setup().get());
        preview.pausePreview();
        preview.resumePreview();
        assertTrue(preview.isPreviewing());
    }

    private static String[] labels(AlertDialog dialog) {
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = items[i].toString();
        }
        return labels;
    }

    private static SensorLevelView overlay(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The level overlay is the second child of the content frame, after the camera layout.
        return (SensorLevelView) content.getChildAt(1);
    }

    private static int brightness(int color) {
        // Averages the red, green and blue bytes of an ARGB colour, so 0xFF808080 gives 128 and
        // white gives 255.
        return ((color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff)) / 3;
    }
}
