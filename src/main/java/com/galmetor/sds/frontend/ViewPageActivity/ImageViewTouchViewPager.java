/*
 * A ViewPager whose swiping can be switched off, and which lets a zoomed ImageViewTouch page take
 * horizontal drags while that page can still pan in the drag's direction.
 */
package com.galmetor.sds.frontend.ViewPageActivity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Pager of zoomable pages: a zoomed page pans before the pager swipes, and while scrolling is
 * disabled (note editing, annotation mode) the pager does not swipe at all.
 */
public class ImageViewTouchViewPager extends ViewPager {
    /**
     * Starts true, so a new pager swipes normally until setScrollEnabled(false) is called.
     */
    private boolean scrollEnabled = true;

    public ImageViewTouchViewPager(Context context) {
        super(context);
    }

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off, the pager neither takes touches away from its children nor handles
        // them itself, so the pages still receive every event.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onTouchEvent(event);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            ImageViewTouch page = (ImageViewTouch) v;
            // ViewPager asks canScroll before it intercepts a drag, and true keeps the drag on the
            // child. A page zoomed past 1x that can still move by dx therefore pans. At scale 1 or
            // below it returns false and the pager swipes. Other views use the default child
            // search.
            return page.getScale() > 1f && page.canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
