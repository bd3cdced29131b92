/*
 * Stands in for the window system's part in a camera preview: on a device the system creates each
 * SurfaceView's surface once the window is shown and calls the holder's callbacks
 * (surfaceCreated, then surfaceChanged). Robolectric's holder has no surface and never calls them;
 * bringUp does it with a holder whose surface is a real Surface over a SurfaceTexture.
 */
package com.galmetor.sds.stubs;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

public class PreviewSurface {

    /** Brings every SurfaceView under the activity's window to ready; returns how many. */
    public static int bringUp(Activity activity) {
        return bringUp(activity.getWindow().getDecorView());
    }

    private static int bringUp(View view) {
        int count = 0;
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            ShadowSurfaceView shadow = Shadow.extract(surfaceView);
            ShadowSurfaceView.FakeSurfaceHolder fake = shadow.getFakeSurfaceHolder();
            SurfaceHolder holder = new ReadyHolder(fake);
            int width = Math.max(1, surfaceView.getWidth());
            int height = Math.max(1, surfaceView.getHeight());
            // Each callback gets surfaceCreated and surfaceChanged once; surfaceDestroyed never
            // comes here, where the system sends it when the window's surface goes away.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, width, height);
            }
            count++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += bringUp(group.getChildAt(i));
            }
        }
        return count;
    }

    /** The view's holder, with a surface. */
    private static class ReadyHolder implements SurfaceHolder {
        private final SurfaceHolder fake;
        private final Surface surface = new Surface(new SurfaceTexture(0));

        ReadyHolder(SurfaceHolder fake) {
            this.fake = fake;
        }

        @Override public Surface getSurface() { return surface; }
        @Override public void addCallback(Callback callback) { fake.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { fake.removeCallback(callback); }
        /**
         * False even while bringUp runs the callbacks, where a SurfaceView's holder answers true
         * during surfaceCreated and surfaceChanged.
         */
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { fake.setType(type); }
        @Override public void setFixedSize(int width, int height) { fake.setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { fake.setSizeFromLayout(); }
        @Override public void setFormat(int format) { fake.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { fake.setKeepScreenOn(screenOn); }
        @Override public Canvas lockCanvas() { return fake.lockCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return fake.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { fake.unlockCanvasAndPost(canvas); }
        @Override public Rect getSurfaceFrame() { return fake.getSurfaceFrame(); }
    }
}
