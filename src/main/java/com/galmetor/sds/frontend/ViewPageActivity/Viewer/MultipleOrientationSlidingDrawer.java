/*
 * A SlidingDrawer with its own open and close listener interfaces. Each setter wraps the given
 * listener in the platform listener type and registers the wrapper, so callers depend only on the
 * interfaces declared here.
 */
package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The page note drawer: a SlidingDrawer (android:handle, android:content, android:orientation
 * in the layout) whose open and close events reach the listeners below.
 */
public class MultipleOrientationSlidingDrawer extends SlidingDrawer {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public MultipleOrientationSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
        // SlidingDrawer keeps a single open listener, so each call replaces the wrapper set before
        // it.
        super.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                listener.onDrawerOpened();
            }
        });
    }

    public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
        // Likewise, only the last close listener set is kept.
        super.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                listener.onDrawerClosed();
            }
        });
    }
}
