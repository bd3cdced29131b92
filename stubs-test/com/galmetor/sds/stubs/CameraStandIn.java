/*
 * Stands in for the device camera (android.hardware.Camera) under Robolectric: a shadow that
 * reports one back camera with the picture sizes, zoom and flash of a phone camera, and hands
 * takePicture a real JPEG: the file named by the system property "sds.camera.picture", else a
 * drawn page (a light sheet with lines of "text" on a dark desk) at the chosen picture size.
 * Register it with @Config(shadows = CameraStandIn.class) in a test, or in the start's config.
 */
package com.galmetor.sds.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    public static final String PICTURE_PROPERTY = "sds.camera.picture";

    private static Camera lastOpened;

    @RealObject
    private Camera camera;

    /** The camera the app opened last (for a test or the start to look at its parameters). */
    public static Camera getLastOpened() {
        return lastOpened;
    }

    @Implementation
    protected static Camera open() {
        return open(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        addBackCamera();
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        // Defaults go in only while max-zoom is unset, so settings the app made are kept; the
        // sizes, focus modes and zoom range are fixed, where a device's Camera reports its own
        // hardware.
        if (params.get("max-zoom") == null) {
            params.set("picture-size-values", "2592x1944,2048x1536,1920x1080,1600x1200,1280x960,1280x720,640x480");
            params.set("picture-size", "2592x1944");
            params.set("preview-size-values", "1440x1080,1280x960,1280x720,960x720,640x480");
            params.set("preview-size", "1280x960");
            params.set("focus-mode-values", "auto,continuous-picture");
            params.set("zoom-supported", "true");
            params.set("max-zoom", "30");
            params.set("zoom", "0");
            camera.setParameters(params);
        }
        lastOpened = camera;
        return camera;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        addBackCamera();
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        addBackCamera();
        return ShadowCamera.getNumberOfCameras();
    }

    private static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
    }

    /**
     * Like a device, the callbacks come a moment later on the main thread: shutter, then the JPEG.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        // Works whether or not preview runs and leaves it running, where Camera takes a picture
        // only during preview and stops the preview afterwards.
        final Camera.Size size = getParameters().getPictureSize();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(picture(size.width, size.height), camera);
                }
            }
        });
    }

    static byte[] picture(int width, int height) {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path != null && path.length() > 0) {
            try {
                // The file's bytes go out as they are, so the JPEG need not match the chosen
                // picture size, unlike a device's.
                return Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                throw new IllegalStateException("camera picture " + path + " can't be read", e);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(bitmap), width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** A sheet of paper seen a little from one side, filling about two thirds of the frame. */
    static void drawPage(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(60, 50, 45));
        float[] page = {
                width * 0.20f, height * 0.16f, width * 0.80f, height * 0.18f,
                width * 0.84f, height * 0.86f, width * 0.16f, height * 0.84f};
        Path sheet = new Path();
        sheet.moveTo(page[0], page[1]);
        for (int i = 2; i < 8; i += 2) {
            sheet.lineTo(page[i], page[i + 1]);
        }
        sheet.close();
        Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
        paper.setColor(Color.rgb(235, 232, 225));
        canvas.drawPath(sheet, paper);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.rgb(40, 40, 50));
        ink.setStrokeWidth(Math.max(2, height / 150f));
        for (int line = 1; line < 12; line++) {
            float t = line / 13f;
            float y = height * (0.22f + t * 0.58f);
            canvas.drawLine(width * 0.26f, y, width * (0.74f - (line % 3) * 0.06f), y, ink);
        }
    }
}
