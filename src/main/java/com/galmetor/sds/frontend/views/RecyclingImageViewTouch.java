/*
 * A zoomable image view that tells RecyclingDrawable instances whether they are currently on
 * screen. setImageDrawable marks the new drawable as displayed and the replaced one as not
 * displayed, recursing into the layers of a LayerDrawable. Detaching from the window clears the
 * drawable, so the last image is marked as not displayed too. onDraw skips drawing when the bitmap
 * has already been recycled.
 */
package com.galmetor.sds.frontend.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.galmetor.sds.util.RecyclingDrawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class RecyclingImageViewTouch extends ImageViewTouch {

    public RecyclingImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageViewTouch(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Setting null goes through the override below, so the current drawable is released before
        // the view is detached.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Skip drawing bitmaps that have already been recycled
        if (drawable != null) {
            // Drawing goes ahead for any drawable that is not a BitmapDrawable, or whose bitmap is
            // still usable. A null drawable draws nothing at all.
            if (!(drawable instanceof BitmapDrawable) || !((BitmapDrawable) drawable).getBitmap().isRecycled()) {
                super.onDraw(canvas);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The previous drawable has to be captured before the super call, because getDrawable
        // returns the new one afterwards.
        final Drawable previousDrawable = getDrawable();

        super.setImageDrawable(drawable);

        updateRecycleState(drawable, true);
        updateRecycleState(previousDrawable, false);
    }

    private static void updateRecycleState(Drawable drawable, boolean displayed) {

        // Plain drawables that are neither recycling nor layered are left alone.
        if (drawable instanceof RecyclingDrawable) {
            ((RecyclingDrawable) drawable).setDisplayed(displayed);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int layersCount = layerDrawable.getNumberOfLayers();

            for (int i = 0; i < layersCount; i++) {
                updateRecycleState(layerDrawable.getDrawable(i), displayed);
            }
        }
    }
}
