package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.TextAnnotation;
import com.galmetor.sds.util.BitmapLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Image view that draws annotation icons over the page. annotations and annotationRects are
 * index-aligned: entry i of each describes the same annotation, so every add and remove must touch
 * both lists.
 */
public class DetailsPageImageViewer extends ImageViewTouch implements AnnotationDialog.AnnotationListener {
    private Context context;
    private RectF tempRect;
    private Bitmap annotationIcon;
    private boolean showAnnotations = false;
    private FragmentManager fragmentManager;
    private List<TextAnnotation> annotations;
    /**
     * -1 means no annotation is selected and the dialog, if open, is for a new one.
     */
    private int selectedIndex = -1;
    /**
     * New annotations are rejected within touchMargin * 4 = 40 px of the right and bottom bitmap
     * edges.
     */
    private int touchMargin = 10;
    private float annotationX;
    private float annotationY;
    private float scaleX;
    private float scaleY;
    private float iconHalfWidth;
    private float iconHalfHeight;
    private float bitmapWidth;
    private float bitmapHeight;
    private Paint paint;
    private boolean inputEnabled = true;
    private ArrayList<RectF> annotationRects;
    private boolean readOnly = false;
    private Integer pageId;
    private boolean tapSuppressed = false;
    private int originalWidth;
    private int originalHeight;

// ============================ General ===============================================================================

    public DetailsPageImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        annotationRects = new ArrayList<RectF>();

        annotationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_annotation);
        tempRect = new RectF();

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.blue));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);

        // Integer division: a 45 px wide icon gives 22, so rects drawn as center - 22 + 45 reach
        // one pixel further right.
        iconHalfWidth = annotationIcon.getWidth() / 2;
        iconHalfHeight = annotationIcon.getHeight() / 2;
    }

    /**
     * Sets read-only mode of this view
     *
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }


    /**
     * enables/disables mode of annotation
     *
     * @param showAnnotations
     * @param fragmentManager
     */
    public void setAnnotationMode(boolean showAnnotations, FragmentManager fragmentManager) {
        // A dialog found under the "annotation_dialog" tag was left open, e.g. across recreation.
        // It gets this view as listener again, and input stays off until it closes.
        this.showAnnotations = showAnnotations;
        invalidate();
        this.fragmentManager = fragmentManager;
        if (fragmentManager != null) {
            AnnotationDialog dlg = (AnnotationDialog) fragmentManager.findFragmentByTag("annotation_dialog");
            if (dlg != null) {
                Log.d("DetailsPageImageViewer", "at setAnnotationInfo() not null");
                inputEnabled = false;
                dlg.setListener(this);
            } else {
                Log.d("DetailsPageImageViewer", "at setAnnotationInfo() null");
            }
        }
    }
    
    
    /**
     * Adds a new annotation to the view
     *
     * @param x
     * @param y
     * @param text
     */
    private void addAnnotation(float x, float y, String text) {
        // Zero-size rect at the bitmap point; drawing and hit tests map it and use its center.
        annotationRects.add(new RectF(x, y, x, y));
        invalidate();

        // Stored in original image pixels. With scaleX 0.5, a bitmap x of 100 gives 200. The cast
        // truncates toward zero.
        int dbx = (int) (x / scaleX);
        int dby = (int) (y / scaleY);
        Log.d("DetailsPageImageViewer", "scaled factor X: " + scaleX);
        Log.d("DetailsPageImageViewer", "scaled factor Y: " + scaleY);
        Log.d("DetailsPageImageViewer", "database X " + dbx);
        Log.d("DetailsPageImageViewer", "database Y " + dby);

        // Needs loadAnnotations first, which sets pageId and creates the annotations list.
        TextAnnotation annotation = new TextAnnotation(context, pageId, text, dbx, dby);
        annotation.save();
        annotations.add(annotation);
    }
    
     /**
     * Checks whether two rectangle areas intersects
     *
     * @param rect1
     * @param rect2
     * @return
     */
    private boolean rectsIntersect(RectF rect1, RectF rect2) {
        return RectF.intersects(rect1, rect2);
    }

// ============================ Dialog Handling ===============================================================================

    /**
     * Occurs when accepted from annotation edit dialog
     */
    @Override
    public void onAccepted(String annotationText) {
        Log.d("DetailsPageImageViewer", "onAccpet " + annotationX + " " + annotationY);
        // No selection means the dialog was opened for a new annotation at
        // annotationX/annotationY.
        if (selectedIndex == -1) { // Add new
            addAnnotation(annotationX, annotationY, annotationText);
        } else { // Edit existing
            annotations.get(selectedIndex).setText(annotationText);
        }
        selectedIndex = -1; // Clear old selection
        invalidate();
        inputEnabled = true;
    }

    /**
     * Occurs when dialog cancelled
     */
    @Override
    public void onCancelled() {
        selectedIndex = -1; // Clear old selection
        invalidate();
        inputEnabled = true;
    }
    

    /**
     * Occurs when deleted button clicked from dialog
     */
    @Override
    public void onDeleted() {
        // Read the annotation before removing it, then remove the same index from both lists to
        // keep them aligned.
        if (selectedIndex != -1) { // Delete selected one
            TextAnnotation annotation = annotations.get(selectedIndex);
            TextAnnotation.delete(annotation.getPageId(), annotation.getId(), context);
            annotations.remove(selectedIndex);
            annotationRects.remove(selectedIndex);
            selectedIndex = -1; // Clear old selection
            invalidate();
        }
        // Input is re-enabled even when nothing was selected.
        inputEnabled = true;
    }
    
    
// ============================ Extended Methods ===============================================================================


    /**
     * Override onDraw method to draw annotations in the view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Icons are drawn after the image so they sit on top of it.
        super.onDraw(canvas);

        // Draw icons
        for (int i = 0; i < annotationRects.size(); i++) {
            getImageViewMatrix().mapRect(tempRect, annotationRects.get(i));
            float centerY = (tempRect.top + tempRect.bottom) / 2F;
            float centerX = (tempRect.left + tempRect.right) / 2F;
            // The icon is centered on the mapped point at its own pixel size, whatever the zoom.
            canvas.drawBitmap(annotationIcon, centerX - annotationIcon.getWidth() / 2, centerY - annotationIcon.getHeight() / 2, null);

            // If it is in annotation mode, draw annotation rects
            if (showAnnotations) {
                canvas.drawRect(centerX - iconHalfWidth, centerY - iconHalfHeight, centerX - iconHalfWidth + annotationIcon.getWidth(), centerY - iconHalfHeight + annotationIcon.getHeight(), paint);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        handleSingleTap(event);
        return super.onSingleTapConfirmed(event);
    }

    /**
     * Handles single taps on the view
     */
    public void handleSingleTap(MotionEvent event) {
        // Each tap starts with no selection.
        selectedIndex = -1;

        float[] mValues = new float[9];
        getImageViewMatrix().getValues(mValues);
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];
        // Screen tap to bitmap coordinates. E.g. a tap at 300 with translation 100 and scale 2
        // gives 100.
        float x = (event.getX() - transX) / mValues[Matrix.MSCALE_X];
        float y = (event.getY() - transY) / mValues[Matrix.MSCALE_Y];
        Log.d("test", "relativeX : " + x);
        Log.d("test", "relativeY: " + y);
        // Outside annotation mode, taps only select existing icons. New icons are added only while
        // showAnnotations is true.
        if (!showAnnotations) // Editing annotations mode
        {
            // Is a tap hitting an icon?
            for (int i = 0; i < annotationRects.size(); i++) {
                getImageViewMatrix().mapRect(tempRect, annotationRects.get(i));
                float centerY = (tempRect.top + tempRect.bottom) / 2F;
                float centerX = (tempRect.left + tempRect.right) / 2F;
                RectF iconRect = new RectF(centerX - iconHalfWidth, centerY - iconHalfHeight, centerX - iconHalfWidth + annotationIcon.getWidth(), centerY - iconHalfHeight + annotationIcon.getHeight());
                // Hit test in screen coordinates; the first icon that contains the tap wins.
                if (iconRect.contains(event.getX(), event.getY())) {
                    selectedIndex = i;
                    break;
                }
            }
            // Process selected
            if (selectedIndex != -1 && !readOnly) {
                // Call dialog to edit current annotation
                AnnotationDialog dlg = new AnnotationDialog(false);
                dlg.setAnnotationText(annotations.get(selectedIndex).getText());
                dlg.setListener(this);
                dlg.show(fragmentManager, "annotation_dialog");
                // The id passed is the list index of the annotation, not its database id.
                dlg.setAnnotationId(selectedIndex);
                inputEnabled = false;
            }
            return;
        }

        // If the user exceeded the free version limit, ignore the annotation
        LocalSettings ls = new LocalSettings(context);
        // Premium and registered users have no limit; others may add one while fewer than 5 were
        // counted this month. 4 allows one, 5 blocks it.
        boolean withinLimit =
                (ls.isPremiumUser() || ls.isRegisteredUser())
                || (TextAnnotation.countThisMonth(context) < 5);

        // Is the tap OK to add new icon?
        if (!withinLimit     // Unregistered user with no quota left
                || x < 0 || y < 0 || x > bitmapWidth - touchMargin * 4 || y > bitmapHeight - touchMargin * 4 // Out of image bounds
                || !inputEnabled) { // Input not enabled
            return;
        }

        Log.d("DetailsPageImageViewer", "bitmap hegiht: " + annotationIcon.getHeight());
        Log.d("DetailsPageImageViewer", "bitmap width: " + annotationIcon.getWidth());

        // Is tap hitting other icons?
        boolean neworInEmptySpace = true;

        // A zero-size rect at the tap is tested against each icon; RectF.intersects uses strict
        // comparisons, so a tap exactly on an icon edge counts as empty space.
        for (int i = 0; i < annotationRects.size(); i++) {
            getImageViewMatrix().mapRect(tempRect, annotationRects.get(i));
            float centerY = (tempRect.top + tempRect.bottom) / 2F;
            float centerX = (tempRect.left + tempRect.right) / 2F;
            RectF iconRect = new RectF(centerX - iconHalfWidth, centerY - iconHalfHeight, centerX - iconHalfWidth + annotationIcon.getWidth(), centerY - iconHalfHeight + annotationIcon.getHeight());
            RectF intersectRect = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
            if (rectsIntersect(iconRect, intersectRect)) {
                neworInEmptySpace = false;
                break;
            }
        }

        // If tapped empty space
        if (neworInEmptySpace) {
            // Kept for onAccepted, which creates the annotation after the dialog closes; getBundle
            // also saves it across recreation.
            annotationX = x;
            annotationY = y;

            // Call annotation dialog for new annotation
            AnnotationDialog dlg = new AnnotationDialog(true);
            dlg.setListener(this);
            dlg.show(fragmentManager, "annotation_dialog");
            inputEnabled = false;
        }
    }

    /**
     * Get current view state in bundle
     *
     * @return
     */
    public Bundle getBundle() {
        // Saves the pending position, selection and zoom scale only; the annotations are reloaded
        // from the database.
        Log.d("DetailsPageImageViewer", "getBundle() scale  value is " + getScale());
        Bundle bundle = new Bundle();
        bundle.putFloat("AnnotationX", annotationX);
        bundle.putFloat("AnnotationY", annotationY);
        bundle.putFloat("ScaleFactor", getScale());
        bundle.putInt("CurSelectAnnotation", selectedIndex);
        Log.d("DetailsPageImageViewer", "getBundle() CurSelectAnnotation value is " + selectedIndex);
        return bundle;
    }

    /**
     * Sets view state of this view
     *
     * @param bundle
     */
    public void setBundle(Bundle bundle) {
        annotationX = bundle.getFloat("AnnotationX");
        annotationY = bundle.getFloat("AnnotationY");
        selectedIndex = bundle.getInt("CurSelectAnnotation");
        Log.d("DetailsPageImageViewer", "setBundle() CurSelectAnnotation value is " + selectedIndex);
        zoomTo(bundle.getFloat("ScaleFactor"));
    }


// ============================ Image Handling ===============================================================================

    /**
     * Reads annotations from DB and displays in the view
     *
     * @param pageId
     */
    public void loadAnnotations(Integer pageId) {

        Log.d("DetailsPageImageViewer", "readAnnotations");

        // Replaces both lists from the database. Call setPageImage first: until then scaleX and
        // scaleY are 0 and every icon lands at 0,0.
        this.pageId = pageId;

        if (annotationRects != null)
            annotationRects.clear();

        annotations = TextAnnotation.listForPage(this.pageId, context);

        // Show annotations
        for (int i = 0; i < annotations.size(); i++) {
            // Convert real image coordinates to scaled coordinates
            int x = (int) (annotations.get(i).getX() * scaleX);
            // Original pixels to bitmap pixels. E.g. a stored y of 200 with scaleY 0.5 gives 100.
            int y = (int) (annotations.get(i).getY() * scaleY);

            RectF iconRect = new RectF(x, y, x, y);
            annotationRects.add(iconRect);
        }
        invalidate();
    }

    /**
     * Computes the scale factors between the displayed bitmap
     * and the original image file of the page.
     *
     * @param image
     */
    public void setPageImage(Bitmap image, DocumentPage page)
    {
        //read the original pixel size of the page image file
        int[] size = new int[2];
        try
        {
            // With a null path or a missing file, size stays 0,0; the shown bitmap's own size is
            // then taken below, so the scale factors stay finite.
            if (page.getImagePath() != null)
                try (FileInputStream stream = new FileInputStream(page.getImagePath())) {
                    BitmapLoader.readImageSize(stream, size);
                }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        originalWidth = size[0] > 0 ? size[0] : image.getWidth();
        originalHeight = size[1] > 0 ? size[1] : image.getHeight();

        // Compute x- and y-scale factors to display coordinates
        this.bitmapWidth = image.getWidth();
        this.bitmapHeight = image.getHeight();
        // E.g. an 800 px wide bitmap from a 1600 px original gives scaleX 0.5.
        this.scaleX = bitmapWidth / originalWidth;
        Log.d("DetailsPageImageViewer", "Set Scalerd VALE FOR X : " + scaleX);
        this.scaleY = bitmapHeight / originalHeight;
        Log.d("DetailsPageImageViewer", "Set Scalerd VALE FOR Y : " + scaleY);
    }
}
