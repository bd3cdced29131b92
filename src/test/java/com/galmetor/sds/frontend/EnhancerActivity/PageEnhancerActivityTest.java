/*
 * Robolectric tests that drive PageEnhancerActivity through its crop stage, its enhance stage and
 * its final save, using a synthetic photo written into app storage before each test. setUp writes
 * the same photo twice: once as the working image and once as its copy under original/. start
 * launches the activity with the capture extras, then runs the looper and draws the window so that
 * views are sized and the detected corners are in place. The helpers turn cropper coordinates into
 * photo pixels, replay touch sequences and reach the private popup panels by reflection. The
 * assertions check the bitmaps written to disk, the titles and the activity results.
 */
package com.galmetor.sds.frontend.EnhancerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.TextAnnotation;
import com.galmetor.sds.popup.ActionItem;
import com.galmetor.sds.popup.QuickPopup;
import com.galmetor.sds.popup.SeekBarItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Native graphics makes Bitmap, Canvas and JPEG encoding produce real pixels, which the brightness
 * and size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEnhancerActivityTest {
    // a 600x800 photo: a light page from (100,140) to (500,660) on a dark desk
    static final int[] PAGE = {100, 140, 500, 660};

    private final Context context = RuntimeEnvironment.getApplication();
    private File folder;
    private File image;
    private File original;

    @Before
    public void setUp() throws IOException {
        // Any AsyncTask work then runs inline on the calling thread, so loading and saving have
        // finished by the time the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = new File(context.getFilesDir(), "scan1");
        // mkdirs creates both scan1 and its original subfolder in one call.
        new File(folder, "original").mkdirs();
        image = new File(folder, "Image_1.jpg");
        original = new File(folder, "original/Image_1.jpg");
        writePhoto(image);
        writePhoto(original);
    }

    /**
     * Writes a dark 600x800 frame with a light page rectangle, and eleven dark bars at y = 200,
     * 240, …, 580 inside it that stand in for text lines. Because the bars stay 40 px inside the
     * page, the page edges and corners stay light. JPEG quality 95 keeps the colours close to
     * those drawn.
     */
    public static void writePhoto(File file) throws IOException {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(50, 45, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 228, 220));
        canvas.drawRect(PAGE[0], PAGE[1], PAGE[2], PAGE[3], paint);
        paint.setColor(Color.rgb(30, 30, 60));
        for (int y = 200; y < 620; y += 40) {
            canvas.drawRect(140, y, 440, y + 8, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** As MyScansFragment starts it after a capture. */
    private PageEnhancerActivity start() {
        Intent intent = new Intent(context, PageEnhancerActivity.class);
        intent.putExtra("IMAGES", new String[]{image.getPath()});
        intent.putExtra("FOLDER_NAME", folder.getPath());
        return start(intent);
    }

    private static PageEnhancerActivity start(Intent intent) {
        // setup() runs create, start and resume; the clock is then advanced 600 ms so that delayed
        // messages posted during startup run before the views are read.
        PageEnhancerActivity activity = Robolectric.buildActivity(PageEnhancerActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        render(activity);
        return activity;
    }

    /** Draws the window as the system does on each frame. */
    static void render(Activity activity) {
        // The first idle flushes pending layout. Drawing the decor into an offscreen bitmap of the
        // same size calls every view's onDraw, and the second idle runs whatever the draw posted.
        // The window must already be laid out, because a zero width or height makes createBitmap
        // throw.
        shadowOf(getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
    }

    private static ImageCropper cropper(Activity activity) {
        return (ImageCropper) activity.findViewById(R.id.imageCropper);
    }

    /** The crop corners in the photo's pixels (TL, TR, BR, BL). */
    private double[] cropInPhoto(PageEnhancerActivity activity) {
        // getCropRectangle gives eight values in view coordinates (x,y for TL, TR, BR, BL).
        // Subtracting guide_circle_width plus 20 from every value assumes the photo is drawn at
        // scale 1 behind that margin. For example, a 12 px dimension gives a border of 32, and a
        // corner at (132,172) maps to (100,140).
        double[] quad = cropper(activity).getCropRectangle();
        int border = (int) context.getResources().getDimension(R.dimen.guide_circle_width) + 20;
        for (int i = 0; i < 8; i++) {
            quad[i] -= border;
        }
        return quad;
    }

    private static void accept(PageEnhancerActivity activity) {
        // The first accept crops and moves to the enhance stage; a second accept saves and
        // finishes, as the save tests show.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_acceptEditing));
        render(activity);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All three events share the same downTime t, so the view sees them as one gesture: a
        // single move straight to the target, then the release there.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener is attached, so an unwired button
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        render(activity);
    }

    private static void assertNear(double expected, double actual) {
        // A 10-pixel tolerance absorbs the error from corner detection and JPEG encoding.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 10);
    }

    public static int brightness(int color) {
        // Averages the red, green and blue bytes and ignores alpha, giving 0–255. The page colour
        // rgb(230,228,220) gives 678/3 = 226, and the desk rgb(50,45,40) gives 135/3 = 45.
        return ((color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff)) / 3;
    }

    @Test
    public void opensCaptureAndDetectsPageCorners() {
        PageEnhancerActivity activity = start();
        assertEquals(context.getString(R.string.crop), activity.getTitle());
        double[] quad = cropInPhoto(activity);
        // Expected corners in TL, TR, BR, BL order: x values {100,500,500,100} and y values
        // {140,140,660,660}, compared with quad[2i] and quad[2i+1].
        int[] xs = {PAGE[0], PAGE[2], PAGE[2], PAGE[0]};
        int[] ys = {PAGE[1], PAGE[1], PAGE[3], PAGE[3]};
        for (int i = 0; i < 4; i++) {
            assertNear(xs[i], quad[2 * i]);
            assertNear(ys[i], quad[2 * i + 1]);
        }
    }

    @Test
    public void acceptCropWritesCroppedPage() {
        PageEnhancerActivity activity = start();
        accept(activity);

        // The crop is written beside the working image as Image_1_cropped.jpg.
        Bitmap cropped = BitmapFactory.decodeFile(image.getPath().replace(".jpg", "_cropped.jpg"));
        assertNear(400, cropped.getWidth());
        assertNear(520, cropped.getHeight());
        // only paper is left: its corners are light
        assertTrue(brightness(cropped.getPixel(3, 3)) > 180);
        assertTrue(brightness(cropped.getPixel(cropped.getWidth() - 4, cropped.getHeight() - 4)) > 180);
        assertEquals(context.getString(R.string.help_enhance_title), activity.getTitle());
    }

    @Test
    public void dragCornerAndEdgesMoveTheirHandles() {
        PageEnhancerActivity activity = start();
        ImageCropper cropper = cropper(activity);
        float x = cropper.topLeft.coordX, y = cropper.topLeft.coordY;
        // A corner drag moves the topLeft handle by exactly the drag delta.
        drag(cropper, x, y, x + 10, y + 30);
        assertEquals(x + 10, cropper.topLeft.coordX, 0.01);
        assertEquals(y + 30, cropper.topLeft.coordY, 0.01);

        // the top edge now slants; the right edge's corners slide along their own top and bottom
        // sides
        float trY = cropper.topRight.coordY, brY = cropper.bottomRight.coordY, brX = cropper.bottomRight.coordX;
        drag(cropper, cropper.rightMid.coordX, cropper.rightMid.coordY,
                cropper.rightMid.coordX + 10, cropper.rightMid.coordY);
        // The bottom edge is still horizontal, so bottomRight keeps its y and takes the full 10 px
        // in x. topRight follows the top edge, which now slants, so its y shifts as well.
        assertEquals(brY, cropper.bottomRight.coordY, 0.1);
        assertEquals(brX + 10, cropper.bottomRight.coordX, 0.1);
        assertTrue(Math.abs(cropper.topRight.coordY - trY) > 1);

        float bottomY = cropper.bottomLeft.coordY;
        drag(cropper, cropper.bottomMid.coordX, cropper.bottomMid.coordY,
                cropper.bottomMid.coordX, cropper.bottomMid.coordY - 10);
        // Both bottom corners move up by 10; only the y of bottomLeft is checked, because it
        // slides along the slanted left edge and its x shifts too.
        assertEquals(bottomY - 10, cropper.bottomLeft.coordY, 0.1);
        assertTrue(cropper.isCropValid());
    }

    @Test
    public void crossedCornersAreRefused() {
        PageEnhancerActivity activity = start();
        ImageCropper cropper = cropper(activity);
        // Dragging topLeft 5 px past bottomRight makes the quadrilateral cross itself.
        drag(cropper, cropper.topLeft.coordX, cropper.topLeft.coordY,
                cropper.bottomRight.coordX + 5, cropper.bottomRight.coordY + 5);
        assertFalse(cropper.isCropValid());

        accept(activity);
        // A refused crop shows the CropFail toast, writes no cropped file and leaves the activity
        // in the crop stage.
        assertEquals(context.getString(R.string.CropFail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(image.getPath().replace(".jpg", "_cropped.jpg")).exists());
        assertEquals(context.getString(R.string.crop), activity.getTitle());
    }

    @Test
    public void uncropTakesWholePhotoAndRestoreBringsDetection() {
        PageEnhancerActivity activity = start();
        ImageCropper cropper = cropper(activity);
        float x = cropper.topLeft.coordX, y = cropper.topLeft.coordY;
        // unCropBtn toggles: the first press spreads the corners to the whole photo, the second
        // brings back the detected corners, and the third takes the whole photo again before
        // accept.
        click(activity, R.id.unCropBtn);
        assertTrue(cropper.topLeft.coordX < x - 5 && cropper.topLeft.coordY < y - 5);
        click(activity, R.id.unCropBtn);
        assertEquals(x, cropper.topLeft.coordX, 0.01);
        click(activity, R.id.unCropBtn);

        accept(activity);
        Bitmap cropped = BitmapFactory.decodeFile(image.getPath().replace(".jpg", "_cropped.jpg"));
        // The whole 600x800 photo is cropped.
        assertNear(600, cropped.getWidth());
        assertNear(800, cropped.getHeight());
    }

    @Test
    public void rotateLeftTurnsThePage() {
        PageEnhancerActivity activity = start();
        click(activity, R.id.rotateLeftBtn);
        // A left turn is reported as 270 degrees, and the shown portrait photo becomes landscape.
        assertEquals(270, cropper(activity).getRotationAngle());
        Bitmap shown = cropper(activity).getLastImage();
        assertTrue(shown.getWidth() > shown.getHeight());

        accept(activity);
        Bitmap cropped = BitmapFactory.decodeFile(image.getPath().replace(".jpg", "_cropped.jpg"));
        // The crop is rotated too, so the page's 400x520 becomes about 520x400.
        assertNear(520, cropped.getWidth());
        assertNear(400, cropped.getHeight());
    }

    @Test
    public void filtersAndAdjustmentsChangeTheShownPage() {
        PageEnhancerActivity activity = start();
        // After one accept the cropper shows the cropped page; plain holds that image before any
        // effect is applied.
        accept(activity);
        ImageCropper cropper = cropper(activity);
        Bitmap plain = cropper.getLastImage();

        // effects popup row i is effect i
        ViewGroup panel = trackContainer(activity, "effectsPanel");
        // Row 3 makes the paper pixel at (10,10) grey; rows 4 and 5 turn it pure white and pure
        // black; row 1 makes it brighter than in plain.
        panel.getChildAt(3).performClick();
        render(activity);
        int grey = cropper.getLastImage().getPixel(10, 10);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));

        panel.getChildAt(4).performClick();
        render(activity);
        Bitmap bw = cropper.getLastImage();
        assertEquals(Color.WHITE, bw.getPixel(10, 10));
        panel.getChildAt(5).performClick();
        render(activity);
        assertEquals(Color.BLACK, cropper.getLastImage().getPixel(10, 10));

        panel.getChildAt(1).performClick();
        render(activity);
        int light = brightness(cropper.getLastImage().getPixel(10, 10));
        assertTrue(light > brightness(plain.getPixel(10, 10)));

        // brightness down to 0%: every pixel darker
        click(activity, R.id.effectsSeekBarBtn);
        // In the adjust panel, row 2 is a container whose third child is the brightness SeekBar.
        SeekBar brightnessBar = (SeekBar) ((ViewGroup) trackContainer(activity, "adjustPanel").getChildAt(2)).getChildAt(2);
        tap(brightnessBar, 0);
        assertEquals(0, brightnessBar.getProgress());
        // Dropping brightness to 0 must darken the pixel by more than 50 from its value under
        // effect 1.
        assertTrue(brightness(cropper.getLastImage().getPixel(10, 10)) < light - 50);
    }

    private static ViewGroup trackContainer(PageEnhancerActivity activity, String panel) {
        try {
            // Reads the private QuickPopup field named by panel; a wrong name fails the test with
            // an AssertionError.
            Field field = PageEnhancerActivity.class.getDeclaredField(panel);
            field.setAccessible(true);
            return ((QuickPopup) field.get(activity)).getTrackContainer();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the bar at the given fraction of its width. */
    private static void tap(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings. For example, width 300 with 16 px
        // padding on each side at 0.5 gives 16 + 0.5·268 = 150; a fraction of 0 lands on the left
        // padding edge.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // The touch goes down and up at the same point, at half the bar's height, which is a plain
        // tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void saveWritesThePageAndFinishes() {
        PageEnhancerActivity activity = start();
        accept(activity);
        // The second accept saves over Image_1.jpg, removes the temporary _cropped file and
        // finishes with RESULT_OK, while the copy under original/ keeps its full 800 px height.
        accept(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        assertNear(400, saved.getWidth());
        assertNear(520, saved.getHeight());
        assertFalse(new File(image.getPath().replace(".jpg", "_cropped.jpg")).exists());
        assertEquals(800, BitmapFactory.decodeFile(original.getPath()).getHeight());
    }

    @Test
    public void reprocessSavesOverThePageAndClearsItsText() {
        // Builds a saved document with one page record that points at image and carries OCR text,
        // the OCRed flag and a text annotation; reprocessing must clear all of these.
        DocumentModel document = new DocumentModel(null, context);
        document.setName("Scan");
        document.save(true);
        DocumentPage page = new DocumentPage(context, document.getDocumentId(), image.getPath(), 1, image.getPath());
        page.appendOcr("old text");
        page.setOcred(true);
        int pageId = page.insert();
        new TextAnnotation(context, pageId, "note", 10, 20).save();

        // as ViewPagesActivity starts it: the original copy, REPROCESS 1, PAGE_ID
        Intent intent = new Intent(context, PageEnhancerActivity.class);
        // Only the original path is passed, with no FOLDER_NAME; the crop must still land on the
        // page's image while original keeps its 600 px width.
        intent.putExtra("IMAGES", new String[]{original.getPath()});
        intent.putExtra("REPROCESS", 1);
        intent.putExtra("PAGE_ID", pageId);
        PageEnhancerActivity activity = start(intent);
        accept(activity);
        accept(activity);

        assertTrue(activity.isFinishing());
        assertNear(400, BitmapFactory.decodeFile(image.getPath()).getWidth());
        assertEquals(600, BitmapFactory.decodeFile(original.getPath()).getWidth());
        assertEquals(0, TextAnnotation.listForPage(pageId, context).size());
        assertFalse(DocumentPage.findById(pageId, context).isOcred());
    }

    @Test
    public void discardingACaptureDeletesItsFiles() throws IOException {
        PageEnhancerActivity activity = start();
        // Back opens a confirmation, and its positive button discards the capture: the activity
        // finishes with result code 6 and deletes both photos and their folder.
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(6, shadowOf(activity).getResultCode());
        assertFalse(image.exists() || original.exists());
        assertFalse(folder.exists());

        // discarded before the first image has loaded
        setUp();
        Intent intent = new Intent(context, PageEnhancerActivity.class);
        intent.putExtra("IMAGES", new String[]{image.getPath()});
        activity = Robolectric.buildActivity(PageEnhancerActivity.class, intent).setup().get();
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertFalse(image.exists());
    }

    @Test
    public void aPopupActionRowAfterASeekBarRowReportsItsActionIndex() {
        // In the popup, child 0 is a seek bar row and child 1 an action row; the action row must
        // report position 0, its index among the action items, together with id 7. Both slots
        // start at -1, so a listener that never fires fails the test.
        QuickPopup popup = new QuickPopup(Robolectric.buildActivity(Activity.class).setup().get(), 1);
        popup.addSeekBarItem(new SeekBarItem(0, "Reset", null, null, null));
        popup.addActionItem(new ActionItem(7, "Gray", null));
        final int[] picked = {-1, -1};
        popup.setActionListener((source, pos, actionId) -> { picked[0] = pos; picked[1] = actionId; });
        popup.getTrackContainer().getChildAt(1).performClick();
        assertEquals(0, picked[0]);
        assertEquals(7, picked[1]);
    }
}
