/*
 * Image button that, in batch mode, draws a translucent circle with a sequence label over its
 * image. onMeasure places the circle's centre and radius from the measured size, setSequence
 * positions the text around that centre, and onDraw draws both only while batch mode is on.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.galmetor.sds.R;

public class CaptureButton extends ImageButton {
    private boolean batchModeEnabled;
    private PointF centerPoint;
    private PointF textPoint;
    private Paint circlePaint;
    private Paint textPaint;
    private int circleRadius;
    private String sequence;
    private int viewWidth;
    private int viewHeight;

    public void setBatchModeEnabled(boolean batchModeEnabled) {
        // Redraws only when the mode actually changes.
        if (this.batchModeEnabled != batchModeEnabled) {
            this.batchModeEnabled = batchModeEnabled;
            // redraw
            invalidate();
        }
    }

    public boolean isBatchModeEnabled() {
        return batchModeEnabled;
    }

    /**
     * Uses the centre from the last onMeasure, so the text position is fixed at this call. A later
     * remeasure does not move the text until setSequence is called again.
     */
    public void setSequence(String sequence) {
        this.sequence = sequence;

        float textWidth = textPaint.measureText(sequence);
        textPoint.x = centerPoint.x - textWidth / 2;
        // center vertically
        int baselineOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // A 5dp drop below the centre puts the text baseline low enough for the glyphs to sit
        // roughly centred on the circle.
        textPoint.y = baselineOffset + centerPoint.y;

        // redraw
        invalidate();
    }

    public CaptureButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CaptureButton(Context context) {
        super(context);
        initPaints();
    }

    @Override
    protected void  onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 254 gives centre x 200 and radius 50, and the centre y is the height
        // divided by 34.
        centerPoint.x = (int) (viewWidth /1.27); // Adjust as per width on camera screen
        centerPoint.y = viewHeight / 34;

        circleRadius = (viewWidth / 5);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Batch mode expects setSequence to have been called first, because sequence starts null
        // and drawText needs a string.
        if (batchModeEnabled) {
            canvas.drawCircle(centerPoint.x, centerPoint.y, circleRadius, circlePaint);
            canvas.drawText(sequence, textPoint.x, textPoint.y, textPaint);
        }
    }

    /**
     * Shared by all three constructors, so every instance has its paints and points before any
     * measure or draw.
     */
    private void initPaints() {
        this.batchModeEnabled = false;

        centerPoint = new PointF();
        textPoint = new PointF();

        circlePaint = new Paint();
        circlePaint.setColor(0xFF9312);
        circlePaint.setAntiAlias(true);
        // The alpha is applied after the colour, making the circle translucent at 200 out of 255.
        circlePaint.setAlpha(200);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
    }
}
