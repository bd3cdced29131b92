/*
 * A Robolectric driver that launches the app as a launcher would and follows its screens. It
 * starts the OCR pack and licence servers, routes HTTPS through the licence server's SSL factory,
 * and resolves the launcher activity. It then repeatedly builds the current activity, runs the
 * main looper, saves a PNG of the screen and waits for the next app activity that screen starts.
 * The walk stops after ten screens, or when no app screen starts within the settle time.
 */
package com.galmetor.sds;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.example.app.LicenceServer;
import com.example.ocrpacks.OcrPackServer;
import com.galmetor.sds.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): not a test and not in the default test run. Does the host's part
 * only: resolves the MAIN/LAUNCHER activity from the manifest, starts it, follows each activity
 * that is started as Android would, saves a PNG of each screen under target/screens/ and prints
 * each screen's class. The camera stand-in and the loopback servers (OCR packs, licence service)
 * are up meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandIn.class)
public class Start {

    /** Real seconds a screen may take to start the next one (the walkthrough runs ~18 s). */
    static final int SETTLE_SECONDS = Integer.getInteger("start.settle", 25);

    @Test
    public void start() throws Exception {
        OcrPackServer.start();
        // Every HttpsURLConnection opened later uses the socket factory of what
        // LicenceServer.start returns for the ServerConfig web service URL.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                LicenceServer.start(ServerConfig.getWebServiceUrl()).getSocketFactory());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        if (launchers.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        // The component is set explicitly, so the loop can read the class name from getComponent.
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        File dir = new File(System.getProperty("start.screens", "target/screens"));
        dir.mkdirs();
        Intent next = main;
        // At most ten screens are visited, so screens that keep starting one another cannot loop
        // forever.
        for (int n = 1; next != null && n <= 10; n++) {
            // The activity is built from the intent the previous screen started, so its extras and
            // data carry over as they would on a device.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // 300 ms of both real and looper time let work posted during creation run before the
            // screenshot.
            idle(300);
            // For example, a third screen of type SplashActivity is saved as
            // 03-SplashActivity.png.
            File png = new File(dir, String.format("%02d-%s.png", n, type.getSimpleName()));
            save(activity, png);
            System.out.println("screen " + n + ": " + type.getName() + " -> " + png.getPath());
            next = null;
            // Polls every 100 ms, SETTLE_SECONDS*10 times; at the default of 25 that is 250 polls,
            // stopping early once an app screen has been started.
            for (int i = 0; next == null && i < SETTLE_SECONDS * 10; i++) {
                idle(100);
                next = shadowOf(activity).getNextStartedActivity();
                // Intents without a component, such as implicit browser views, are logged and
                // skipped, and the next queued intent is checked.
                while (next != null && next.getComponent() == null) { // not one of the app's screens
                    System.out.println("  started outside the app: " + next);
                    next = shadowOf(activity).getNextStartedActivity();
                }
            }
        }
    }

    /** Lets the main looper run its due work, simulated and real time advancing together. */
    static void idle(long millis) throws InterruptedException {
        // Sleeping first lets background threads make real progress while the looper's clock
        // advances by the same amount.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void save(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports 0, so the display size is used instead.
        int w = decor.getWidth() > 0 ? decor.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getHeight() > 0 ? decor.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at exactly w by h before drawing puts the whole window into the
        // bitmap, even if it had no layout yet.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect. try-with-resources closes the
            // file even when writing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
