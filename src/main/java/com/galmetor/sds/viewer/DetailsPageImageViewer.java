/*
 * Shows a zoomable page image with annotation markers on it, and lets the user add, edit and
 * delete them through a dialog. Markers are kept as zero-size rectangles in unzoomed view
 * coordinates, mapped through transformMatrix for drawing and hit tests, and converted to page
 * coordinates with scaleX/scaleY when stored. A single tap either opens an existing marker for
 * editing or, in annotation mode, opens a dialog for a new one. The dialog callbacks then add,
 * update or delete the annotation and re-enable touch. setPageSize must run before
 * loadAnnotations, and getBundle/setBundle carry the pending tap and selection across recreation.
 */
package com.galmetor.sds.viewer;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.galmetor.sds.R;
import com.galmetor.sds.model.Annotation;
import com.galmetor.sds.util.AppPreferences;
import com.galmetor.sds.frontend.views.ZoomableImageView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

public class DetailsPageImageViewer extends ZoomableImageView implements
		ImageViewTouch.OnImageViewTouchSingleTapListener, AnnotationListener {

	private Paint paint;
	private RectF tempRect;
	private boolean annotationMode=false;
	/**
	 * Marker points in unzoomed view coordinates, each a zero-size rectangle; index i always pairs
	 * with annotations.get(i), since loading, adding and deleting change both lists at the same
	 * index.
	 */
	private ArrayList<RectF> annotationRects;
	private Bitmap annotationIcon;
	private List<Annotation> annotations;
	/**
	 * View size divided by page size, set in setPageSize; multiplying goes from stored page
	 * coordinates to view coordinates, and dividing goes back.
	 */
	private float scaleX;
	private float scaleY;
	private Context context;
	private int pageWidth;
	private int pageHeight;
	private FragmentManager fragmentManager;
	/**
	 * View coordinates of the tap that opened the new-annotation dialog, used when that dialog is
	 * accepted.
	 */
	private float annotationX, annotationY;
	/**
	 * Index of the annotation opened for editing, or -1 when the open dialog is for a new
	 * annotation; onAnnotationAccepted uses it to choose between adding and updating.
	 */
	private int selectedIndex = -1;
	private float viewWidth;
	private float viewHeight;
	/**
	 * In annotation mode, taps closer than margin * 4 to the right or bottom edge of the view are
	 * rejected.
	 */
	private int margin = 10;
	/**
	 * Cleared while an annotation dialog is open so that another tap cannot open a second
	 * new-annotation dialog; each dialog callback sets it back.
	 */
	private boolean touchEnabled = true;
	private Integer documentId;
	private float iconHalfWidth;
	private float iconHalfHeight;
	private boolean readOnly = false;

	public DetailsPageImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		annotationRects = new ArrayList<RectF>();
		annotationIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_annotation);

		this.setSingleTapListener(this);
		this.tempRect = new RectF();
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.blue));
		paint.setStrokeWidth(2);
		paint.setStyle(Style.STROKE);
		
		
		// Half the icon size, used to build an icon-sized box centred on each marker; the icon
		// keeps its pixel size at every zoom level.
		iconHalfWidth = annotationIcon.getWidth() / 2;
		iconHalfHeight = annotationIcon.getHeight() / 2;
		
		
	}


	public void setReadOnly(boolean state) {
		readOnly = state;
	}


	public void setAnnotationInfo(boolean isAnnotationMode,FragmentManager manager) {
        this.annotationMode = isAnnotationMode;
        invalidate();
        this.fragmentManager = manager;

        

		// After recreation the dialog is found again by its tag, but its listener must be attached
		// to this view again; touch stays off until that dialog reports back.
		if (this.fragmentManager != null) {
			AnnotationDialogFragment dialog= (AnnotationDialogFragment) manager.findFragmentByTag("annotation_dialog");
			if(dialog != null) {
			    Log.d("DetailsPageImageViewer", "at setAnnotationInfo() not null" );
			     this.touchEnabled = false;
			     dialog.setAnnotationListener(this);
		   }
			else {
			    Log.d("DetailsPageImageViewer", "at setAnnotationInfo() null" );
			}
		}
	
		
	}

	private void addAnnotation(float x, float y, String text) {

		// A zero-size rectangle, so that mapRect in onDraw yields just the transformed point.
		annotationRects.add(new RectF(x, y, x, y));
		invalidate();

		// apply the scale of database and bitmap

		int databaseX = (int) (x / scaleX);
		// Both axes are divided by their scale to get page coordinates: with a page 1000 wide
		// shown 500 wide, scaleX is 0.5 and view x 100 is stored as 200.
		int databaseY = (int) (y / scaleY);

		Log.d("DetailsPageImageViewer", "scaled factor X: " + scaleX);
		Log.d("DetailsPageImageViewer", "scaled factor Y: " + scaleY);

		Log.d("DetailsPageImageViewer", "database X " + databaseX);

		Log.d("DetailsPageImageViewer", "database Y " + databaseY);

		// The annotation is saved and then appended, which keeps annotations in step with the
		// rectangle added above.
		Annotation anno = new Annotation(context, documentId, text, databaseX,
				databaseY);
		anno.save();
		annotations.add(anno);
	}


    private boolean rectsIntersect(RectF rect1 , RectF rect2)
    {
        return RectF.intersects(rect1, rect2);
    }

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		for (int i = 0; i < annotationRects.size(); i++) {
			// Maps the stored point through the current zoom and pan; the midpoint of the mapped
			// rectangle is that point on screen.
			transformMatrix.mapRect(tempRect, annotationRects.get(i));
			float drawY = (tempRect.top + tempRect.bottom) / 2;
			float drawX = (tempRect.left + tempRect.right) / 2;

			canvas.drawBitmap(annotationIcon, drawX - annotationIcon.getWidth()
					/ 2, drawY - annotationIcon.getHeight() / 2, null);

			if(annotationMode) {
		
				// In annotation mode every marker also gets an outline the size of the icon.
				canvas.drawRect(drawX - iconHalfWidth, drawY - iconHalfHeight, 
								drawX - iconHalfWidth+annotationIcon.getWidth(), 
								drawY - iconHalfHeight + annotationIcon.getHeight(), paint);
			}
		}
	}

	// Called on a single tap on the view
	@Override
	public void a(MotionEvent ev) {

		// Resetting here means that a tap which hits nothing leaves no stale selection for the
		// dialog callbacks.
		selectedIndex = -1;
		float[] values = new float[9];
		transformMatrix.getValues(values);
		// Inverts the zoom and pan to get unzoomed view coordinates: with translation 50 and scale
		// 2, a tap at screen x 250 gives 100.
		float relativeX = (ev.getX() - values[Matrix.MTRANS_X])
				/ values[Matrix.MSCALE_X];

		float relativeY = (ev.getY() - values[Matrix.MTRANS_Y])
				/ values[Matrix.MSCALE_Y];

		Log.d("test", "relativeX : " + relativeX);
		Log.d("test", "relativeY: " + relativeY);


		// Finding if a touch event occurs on an annotation
		if (!annotationMode) {
			// The first marker whose icon box holds the tap wins, so when icons overlap the lower
			// index is chosen.
			for (int i = 0; i < annotationRects.size(); i++) {
				transformMatrix.mapRect(tempRect, annotationRects.get(i));

				float drawY = (tempRect.top + tempRect.bottom) / 2;
				float drawX = (tempRect.left + tempRect.right) / 2;

				RectF dRect = new RectF(drawX - iconHalfWidth, drawY - iconHalfHeight, 
								drawX - iconHalfWidth + annotationIcon.getWidth(),
								drawY - iconHalfHeight + annotationIcon.getHeight());

				if (dRect.contains(ev.getX(), ev.getY())) {
					selectedIndex = i;
					break;
				}
			}			
			if (selectedIndex != -1) {
			// In read-only mode, tapping a marker opens nothing.
			if(!readOnly) {

                AnnotationDialogFragment dialog = new AnnotationDialogFragment(
                        false);
                dialog.setAnnotationText(annotations.get(selectedIndex).getText());
                dialog.setAnnotationListener(this);
                dialog.show(fragmentManager, "annotation_dialog");
                dialog.setAnnotationIndex(selectedIndex);
                this.touchEnabled = false;
			}
			}
			

		} else {

		    AppPreferences preferences = AppPreferences.getInstance(context);


            boolean isAllowed;

            // Without a purchase or unlimited access, a new annotation is allowed only while
            // Annotation.count reports fewer than 5; at 5 the quota dialog opens instead.
            if(preferences.isPurchased() || preferences.isUnlimited()) {
                isAllowed = true;
            } else {
                isAllowed = !(Annotation.count(context) >= 5);
            }

                // Finding if a touch event occurs outside the page bounds
                if (isAllowed){
                    // Bounds are checked in unzoomed coordinates, so they hold at any zoom level.
                    if (relativeX < 0 || relativeY < 0
                            || relativeX > viewWidth - margin * 4
                            || relativeY > viewHeight - margin * 4) {
                        return;
                    }
                    // Only the add path checks touchEnabled; opening a marker for editing does
                    // not.
                    if (touchEnabled) {

                        Log.d("DetailsPageImageViewer",
                                "bitmap hegiht: " + annotationIcon.getHeight());

                        Log.d("DetailsPageImageViewer",
                                "bitmap width: " + annotationIcon.getWidth());
                        boolean proceed = true;

                        for (int i = 0; i < annotationRects.size(); i++) {
                            transformMatrix.mapRect(tempRect, annotationRects.get(i));
                            float drawY = (tempRect.top + tempRect.bottom) / 2;
                            float drawX = (tempRect.left + tempRect.right) / 2;

                            RectF dRect = new RectF(drawX - iconHalfWidth, drawY - iconHalfHeight,
                                    drawX - iconHalfWidth + annotationIcon.getWidth(),
                                    drawY - iconHalfHeight + annotationIcon.getHeight());

                            // A tap that lands inside an existing marker's icon box is not treated
                            // as a new annotation, so no dialog opens.
                            RectF drawRect = new RectF(ev.getX(), ev.getY(), ev.getX(), ev.getY());

                            if (this.rectsIntersect(dRect, drawRect)) {
                                proceed = false;
                                break;
                            }
                        }

                        if (proceed) {
                            // Kept so that the accepted text is placed at this tap, and saved by
                            // getBundle in case the view is recreated while the dialog is open.
                            this.annotationX = relativeX;
                            this.annotationY = relativeY;

                            AnnotationDialogFragment dialog = new AnnotationDialogFragment(
                                    true);
                            dialog.setAnnotationListener(this);
                            dialog.show(fragmentManager, "annotation_dialog");
                            this.touchEnabled = false;

                        }
                    }
                } else {
                    new QuotaWarningDialog(
                            R.string.annotations_quota_warning).show(
                            fragmentManager, "annotation_quota");
                }
		}
		
		
	}

	@Override
	public void onAnnotationAccepted(String text) {
		Log.d("DetailsPageImageViewer", "onAccpet " + annotationX + " "
				+ annotationY);


		// -1 means the dialog was opened for a new annotation at annotationX/annotationY;
		// otherwise the selected annotation's text is replaced through setText.
		if (selectedIndex == -1) {
			addAnnotation(annotationX, annotationY, text);
		} else {
			annotations.get(selectedIndex).setText(text);
		}
		selectedIndex = -1;
		invalidate();
		touchEnabled = true;
	}

	@Override
	public void onAnnotationCancelled() {
		selectedIndex = -1;
		invalidate();
		touchEnabled = true;
	}

	@Override
	public void onAnnotationDeleted() {

		if (selectedIndex != -1) {
			Annotation annotation = annotations.get(selectedIndex);
			// The annotation is removed from storage first, then from both lists at the same index
			// so that the pairs stay aligned.
			Annotation.delete(annotation.getId(), annotation.getDocumentId(),
					context);

			annotations.remove(selectedIndex);
			annotationRects.remove(selectedIndex);
			selectedIndex = -1;
			invalidate();
		}
		touchEnabled = true;

	}

	/**
	 * Captures the pending tap, zoom and selection; setBundle restores the first and third and
	 * zooms back to the saved scale.
	 */
	public Bundle getBundle() {

		Log.d("DetailsPageImageViewer",
				"getBundle() scale  value is " + this.getScale());

		Bundle bundle = new Bundle();
		bundle.putFloat("AnnotationX", annotationX);
		bundle.putFloat("AnnotationY", annotationY);
		bundle.putFloat("ScaleFactor", this.getScale());
		bundle.putInt("CurSelectAnnotation", selectedIndex);

		Log.d("DetailsPageImageViewer",
				"getBundle() CurSelectAnnotation value is " + selectedIndex);

		return bundle;
	}

	public void setBundle(Bundle bundle) {
		annotationX = bundle.getFloat("AnnotationX");
		annotationY = bundle.getFloat("AnnotationY");
		selectedIndex = bundle.getInt("CurSelectAnnotation");

		Log.d("DetailsPageImageViewer",
				"setBundle() CurSelectAnnotation value is " + selectedIndex);

		this.zoomTo(bundle.getFloat("ScaleFactor"));
	}

	public void loadAnnotations(Integer docId) {
		Log.d("DetailsPageImageViewer", "readAnnotations");
    this.documentId =docId;
		if (annotationRects != null) {
			annotationRects.clear();
		}
		// Rebuilds the markers from storage, converting page coordinates to view coordinates:
		// stored x 200 with scaleX 0.5 is drawn at 100, truncated to an int.
		annotations = Annotation.loadForDocument(documentId, context);

		for (int i = 0; i < annotations.size(); i++) {

			int drawX = (int) (annotations.get(i).getX() * scaleX);
			int drawY = (int) (annotations.get(i).getY() * scaleY);
			annotationRects.add(new RectF(drawX, drawY, drawX, drawY));
		}

		invalidate();
	}

	public void setPageSize(int pageWidth, int pageHeight, float viewWidth,
			float viewHeight) {
		
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		// Must run before loadAnnotations or addAnnotation, because both use the factors computed
		// here; until then they are 0.
		scaleX = viewWidth / this.pageWidth;
		Log.d("DetailsPageImageViewer", "Set Scalerd VALE FOR X : " + scaleX);
		scaleY = viewHeight / this.pageHeight;
		Log.d("DetailsPageImageViewer", "Set Scalerd VALE FOR Y : " + scaleY);

	}
}
