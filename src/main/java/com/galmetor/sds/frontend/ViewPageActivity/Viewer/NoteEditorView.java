package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/* This custom text view is used for the editing of the modal note and supports the notepad
 * lines in the background.
 */
public class NoteEditorView extends EditText
{
    /**
     * One rect reused for every line, so drawing allocates nothing.
     */
    private Rect lineRect;
    private Paint linePaint;

    public NoteEditorView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        initPaint();
    }

    public NoteEditorView(Context context, AttributeSet attributes, int defaultStyle)
    {
        super(context, attributes, defaultStyle);
        initPaint();
    }
    
    //init both the lineRect, a generic rectangle that receives
    //the bounds of each line, and the color and style of the Paint object
    //to draw with
    private void initPaint()
    {
        lineRect = new Rect();
        linePaint = new Paint();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
    }
    
    //draw the lines on the canvas first
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Number of text lines, not pixels; ruled lines appear only under lines that exist.
        int lineCount = getLineCount();

        for (int i = 0; i < lineCount; i++) {
            int baseline = getLineBounds(i, lineRect);
            // Drawn one pixel below the baseline so the rule does not cross the glyphs.
            canvas.drawLine(lineRect.left, baseline + 1, lineRect.right, baseline + 1, linePaint);
        }

        // Text is drawn after the rules so it lies on top of them.
        super.onDraw(canvas);
    }
}
