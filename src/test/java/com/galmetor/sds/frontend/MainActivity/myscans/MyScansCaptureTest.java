/*
 * Drives MainActivity through its three ways of making a new document and checks what the host
 * receives at the end. Each test clicks a start control, reads the started intent with next, and
 * runs the started screen itself. capture builds the camera screen and presses its capture button.
 * enhance waits out the enhancer's background loading and accepts both of its steps. Both helpers
 * hand the finished screen's result back to MainActivity with receiveResult, which leads
 * MainActivity to start the next screen. Before every test the permissions are granted and the
 * million-user dialog is turned off; after each test, page loads still running are awaited.
 */
package com.galmetor.sds.frontend.MainActivity.myscans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.camera.CameraActivity;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.PdfCreatorTest;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.stubs.CameraStandIn;
import com.galmetor.sds.stubs.PreviewSurface;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** New documents from the camera (through capture and enhance), from the gallery, and for a caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class MyScansCaptureTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new LocalSettings(app).setShowMillionUserDialog(false);
    }

    /**
     * Advances the main looper by 200 ms five times, a second of posted work in all. After each
     * step it sleeps 30 ms of real time so background threads can post their results before the
     * next step; each call costs about 150 ms of wall time.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Pops the next started intent, so each call consumes one. If nothing was started, or the
     * intent has no component, getComponent fails with a NullPointerException before the class
     * names are compared.
     */
    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Takes one picture on the camera screen as started; hands its result back. */
    static void capture(Activity host, Intent started) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        PreviewSurface.bringUp(camera);
        idle();
        camera.findViewById(R.id.btnCapture).performClick();
        idle();
        // receiveResult matches the started intent to the host's pending request and delivers the
        // camera's result code and data to it; the caller reads the screen the host starts next
        // with next.
        shadowOf(host).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
    }

    /** Accepts the crop and the enhancement on the enhancer screen as started; hands its result back. */
    static void enhance(Activity host, Intent started) {
        PageEnhancerActivity enhancer = Robolectric.buildActivity(PageEnhancerActivity.class, started).setup().get();
        // Pass 0 accepts the crop stage and pass 1 the enhancement stage. Each pass first waits
        // until the enhancer has its image loaded (loading false, imageIndex nonzero) and its
        // stage equals the pass.
        for (int i = 0; i < 2; i++) {
            // the image loads (and the crop applies) in the background
            for (int n = 0; n < 200 && ((Boolean) field(enhancer, "loading") || (Integer) field(enhancer, "imageIndex") == 0
                    || (Integer) field(enhancer, "stage") != i); n++) {
                idle();
            }
            idle();
            View decor = enhancer.getWindow().getDecorView();
            // Draws the whole window once into an offscreen bitmap of its own size before
            // accepting, as a real frame would.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            enhancer.onOptionsItemSelected(new RoboMenuItem(R.id.action_acceptEditing));
        }
        // Accepting the last stage finishes the enhancer in the background; up to 100 rounds wait
        // for isFinishing before its result is read.
        for (int n = 0; n < 100 && !enhancer.isFinishing(); n++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(enhancer).getResultCode());
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(enhancer).getResultIntent());
        idle();
    }

    /**
     * Looks the field up on the object's own class only, not its superclasses; a missing name
     * fails the test with an AssertionError.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newDocumentFromTheCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.cameraButton).performClick();
        idle();
        Intent camera = next(activity, CameraActivity.class);
        capture(activity, camera);
        Intent enhancer = next(activity, PageEnhancerActivity.class);
        // With one capture the array holds one path, so joining it yields that path; the first
        // picture is saved as Image_1.jpg.
        assertTrue(String.join("", enhancer.getStringArrayExtra("IMAGES")).endsWith("Image_1.jpg"));
        enhance(activity, enhancer);

        Intent opened = next(activity, DocumentPagesActivity.class);
        // Loads the document the pages screen was opened for and checks that the one capture
        // became its only page.
        DocumentModel doc = DocumentModel.loadDocument(opened.getIntExtra("documentId", -1), app, false);
        assertEquals(1, doc.getPages().size());
    }

    @Test
    public void importFromTheGallery() throws Exception {
        File picture = new File(app.getCacheDir(), "holiday.jpg");
        PdfCreatorTest.writeImage(picture, 300, 400);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.galleryButton).performClick();
        idle();
        // The gallery button opens a choice dialog. Item 0 is the single-picture route through an
        // ACTION_PICK intent; item 1, used in the next test, is the multi-select album picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer is the file URI of the 300 by 400 picture written above.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        Intent enhancer = next(activity, PageEnhancerActivity.class);
        File page = new File(String.join("", enhancer.getStringArrayExtra("IMAGES"))); // "" for the originals folder
        // Equal lengths show that the picture reached the enhancer as a copy of the same size.
        assertEquals(picture.length(), page.length());
        enhance(activity, enhancer);
        next(activity, DocumentPagesActivity.class);
    }

    @Test
    public void importSeveralFromTheAlbumPickerKeepsOnlyImages() throws Exception {
        ArrayList<com.darsh.multipleimageselect.models.Image> chosen = new ArrayList<>();
        // All three files are written as images, but the test expects only the .jpg and .PNG names
        // to become pages, as Image_1 and Image_2 with no Image_3. So the extension check ignores
        // case and rejects pdf.
        for (String name : new String[] {"a.jpg", "b.PNG", "c.pdf"}) {
            File file = new File(app.getCacheDir(), name);
            PdfCreatorTest.writeImage(file, 300, 400);
            chosen.add(new com.darsh.multipleimageselect.models.Image(file.getPath()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.galleryButton).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        Intent pick = next(activity, AlbumSelectActivity.class);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", chosen));
        idle();

        Intent enhancer = next(activity, PageEnhancerActivity.class);
        // The paths are joined with spaces so a failed assertion prints all of them.
        String images = String.join(" ", enhancer.getStringArrayExtra("IMAGES"));
        assertTrue(images, images.contains("Image_1.jpg") && images.contains("Image_2.jpg") && !images.contains("Image_3"));
    }

    @Test
    public void captureRequestReturnsTheImagePaths() {
        // Launched with this action, MainActivity starts the camera at once without a click. After
        // the enhancer it finishes and returns the page paths to its caller instead of opening the
        // pages screen.
        Intent request = new Intent("com.galmetor.sds.CAPTURE_DOCUMENT");
        request.setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        idle();
        capture(activity, next(activity, CameraActivity.class));
        enhance(activity, next(activity, PageEnhancerActivity.class));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the saved image paths as the string array extra "data": one capture
        // gives one path, to a file that exists.
        String[] paths = shadowOf(activity).getResultIntent().getStringArrayExtra("data");
        assertEquals(1, paths.length);
        assertTrue(new File(paths[0]).isFile());
    }
}
