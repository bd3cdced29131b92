package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Custom frame layout that measures itself as a square.
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int newSpec;
        // A size of 0 in both specs is taken as no constraint.
        if (widthSize == 0 && heightSize == 0) {
            // If there are no constraints on size, let FrameLayout measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Now use the smallest of the measured dimensions for both width and height
            int minSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // E.g. a measured 300x200 becomes 200x200.
            setMeasuredDimension(minSize, minSize);
        } else {

            // E.g. width 0 and height 500 give a 500 square; 400 and 600 give a 400 square.
            if (widthSize == 0 || heightSize == 0) {
                // If one of the dimensions has no restriction on size, set both dimensions to be the
                // on that does have a restriction
                newSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(widthSize, heightSize),
                        MeasureSpec.EXACTLY);
            } else {
                // Both dimensions have restrictions on size, set both dimensions to be the smallest restriction
                newSpec = MeasureSpec.makeMeasureSpec(
                        Math.min(widthSize, heightSize),
                        MeasureSpec.EXACTLY);
            }

            // Now measure the FrameLayout with our adjusted measure specs
            super.onMeasure(newSpec, newSpec);
        }
    }
}
