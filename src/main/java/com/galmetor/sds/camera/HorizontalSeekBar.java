/*
 * Seek bar that can hide itself after a delay. When autoHide is on, each setProgress makes it
 * visible and restarts a timer on a Handler that sets it INVISIBLE after hideDelay milliseconds.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

public class HorizontalSeekBar extends SeekBar {
    private Handler handler;
    private Runnable hideTask;
    private long hideDelay;
    private boolean autoHide;

    protected HorizontalSeekBar(Context context) {
        super(context);
        // The Handler runs hideTask on the looper of the thread that built the view.
        handler = new Handler();
        hideTask = new Runnable() {
            public void run() { setVisibility(View.INVISIBLE); }
        };
    }

    private void cancelAutoHide() {
        // A null token removes every pending callback on this handler, so only the latest
        // scheduled hide fires.
        handler.removeCallbacksAndMessages(null);
    }

    private void scheduleAutoHide() {
        handler.postDelayed(hideTask, hideDelay);
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (autoHide) {
            this.setVisibility(View.VISIBLE);
            cancelAutoHide();
            scheduleAutoHide();
        }
        super.setProgress(progress);
    }
}
