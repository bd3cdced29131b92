/*
 * Starts AutoCropActivity with an IMAGES array, as a batch capture does, and checks that it crops
 * every real image file in place, then finishes with RESULT_OK. AsyncTask work is forced onto the
 * calling thread, and the main looper is advanced 600 ms so that posted steps run. The second test
 * rebuilds the activity before that time has passed, and the crop must still complete. Photos come
 * from PageEnhancerActivityTest.writePhoto.
 */
package com.galmetor.sds.frontend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoCropActivityTest {

    @Test
    public void batchIsCroppedInPlace() throws Exception {
        // AsyncTasks run synchronously on the thread that starts them, so the crop is done within
        // the looper idling below and not on a background thread the test would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "batch");
        folder.mkdirs();
        // The empty middle entry must not stop the batch: the activity still ends with RESULT_OK,
        // and both real files are cropped.
        String[] images = {new File(folder, "Image_1.jpg").getPath(), "", new File(folder, "Image_2.jpg").getPath()};
        PageEnhancerActivityTest.writePhoto(new File(images[0]));
        PageEnhancerActivityTest.writePhoto(new File(images[2]));

        // as MyScansFragment starts it after a batch capture with auto crop on
        Intent intent = new Intent(context, AutoCropActivity.class);
        intent.putExtra("IMAGES", images);
        Activity activity = Robolectric.buildActivity(AutoCropActivity.class, intent).setup().get();
        // Advancing the main looper's clock by 600 ms runs any delayed messages that start or
        // finish the crop.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        for (String path : new String[]{images[0], images[2]}) {
            Bitmap page = BitmapFactory.decodeFile(path);
            // Each file is overwritten at its own path. The crop must be about 400x520, within 10
            // px, and a pixel near the top-left corner must be bright.
            assertEquals(400, page.getWidth(), 10);
            assertEquals(520, page.getHeight(), 10);
            assertTrue(PageEnhancerActivityTest.brightness(page.getPixel(4, 4)) > 180);
        }
    }

    @Test
    public void aScreenRecreatedBeforeTheCropStillCropsAndEnds() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getFilesDir(), "Image_1.jpg");
        PageEnhancerActivityTest.writePhoto(image);
        Intent intent = new Intent(context, AutoCropActivity.class);
        intent.putExtra("IMAGES", new String[]{image.getPath()});
        ActivityController<AutoCropActivity> controller = Robolectric.buildActivity(AutoCropActivity.class, intent).setup();
        // recreate runs destroy and create on a new instance before the clock moves. The cropped
        // file and the result code are then checked on the new instance from controller.get().
        controller.recreate(); // the device is turned
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Bitmap page = BitmapFactory.decodeFile(image.getPath());
        assertEquals(400, page.getWidth(), 10);
        assertEquals(520, page.getHeight(), 10);
    }
}
