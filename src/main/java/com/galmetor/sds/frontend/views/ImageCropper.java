/*
 * Lets the user pick a four-sided crop region over a bitmap shown in an ImageView: loadBitmap
 * rotates the input, pads it with a black border and keeps it as the current image.
 * getImageBoundary works out the view rectangle the fitted image content occupies and, on its
 * first pass, moves the crop corners into that rectangle and validates them. onTouchEvent moves
 * corner handles directly and moves side handles by projecting the drag onto the side's normal;
 * draw paints the shade, handles, border and a magnified preview. setImageRotation turns the
 * displayed bitmap and the crop points about the view centre and rescales them, and
 * getCropRectangle converts view coordinates back into image pixels. The corners, mid-edge
 * handles, imageBounds, scale factors and landscape flag are shared by these methods, and the
 * midpoints must be recomputed whenever corners change.
 */
package com.galmetor.sds.frontend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.activities.DocumentEnhancerActivity;

public class ImageCropper extends ImageView {

	/**
	 * The padded, rotated bitmap being cropped; loadBitmap recycles the previous one before
	 * replacing it, and setImageRotation and rotateImage swap in a newly rotated copy.
	 */
	private Bitmap currentImage;
	
	/**
	 * Cached mask built on demand by getFilterMask; setImageRotation and resetCrop set it to null
	 * so the next call rebuilds it for the current orientation.
	 */
	private Bitmap filterMask;
	
	/**
	 * Width of the padded bitmap as set by loadBitmap, so it includes cropPadding on both sides;
	 * setImageRotation does not swap it, and the landscape flag tells which axis it now lies on.
	 */
	private float imageWidth;

	private float imageHeight;

	/**
	 * Size of the rotated bitmap before padding; each dimension is smaller than the padded one by
	 * exactly twice cropPadding.
	 */
	private int rotatedImageWidth;

	private int rotatedImageHeight;
	
	/**
	 * Ratio applied to the crop points about the view centre on rotation: the new fit scale over
	 * the old one on a turn from landscape, and inverted on the next turn so the two cancel.
	 */
	float scaleFactor = 1;

	private int previewCircleWidth;

	private int guideCircleWidth;
	
	private int guideLineWidth;	
	
	/**
	 * Border width in bitmap pixels that addBorder puts around the image; getImageBoundary scales
	 * it to view pixels to inset imageBounds.
	 */
	private int cropPadding;
	
	private Toast cropFailToast;

	/**
	 * View-space rectangle of the image content inside the border, or null until getImageBoundary
	 * first runs; dragging and clamping keep the corners within it.
	 */
	private Rect imageBounds = null;

	/**
	 * View size recorded by onSizeChanged and read by updateScales and setImageRotation; zero
	 * until the first layout.
	 */
	private int viewWidth;

	private int viewHeight;
	
	/**
	 * View-to-image ratios from updateScales; the smaller of the two is the fit scale used to map
	 * image coordinates into the view.
	 */
	private float widthScale = 1;
	
	private float heightScale = 1;
	
	private float baseScale;
	
	/**
	 * Flips on each setImageRotation call, so it is true after an even number of calls since
	 * resetCrop; getBitmapWidth and getBitmapHeight swap the stored dimensions while it is false.
	 */
	private boolean landscape = true;

	private Paint borderPaint;	

	private Paint linePaint;

	private Paint cornerPaint;

	private Paint backgroundPaint;

	private Paint sparePaint;
	
	private Paint previewPaint;
	
	private Paint shadePaint;
	
	private Path cropPath;
	

	/**
	 * Last touch position; each move handler resets it to the current event so every delta covers
	 * only the latest step.
	 */
	CornerPoint touchOrigin;

	CornerPoint unusedPoint;

	/**
	 * View position of the corner being dragged, which draw uses as the centre of the magnified
	 * preview.
	 */
	CornerPoint dragPoint;

	/**
	 * Crop corners in view coordinates, except after getCropRectangle, which rewrites them into
	 * image pixels.
	 */
	CornerPoint topLeft;
	
	CornerPoint bottomLeft;

	CornerPoint topRight;
	
	CornerPoint bottomRight;
	
	/**
	 * Mid-edge handles derived as the average of the two adjacent corners; they hold no state of
	 * their own and are recomputed after corner updates.
	 */
	CornerPoint midTop;
	
	CornerPoint midBottom;

	CornerPoint midRight;

	CornerPoint midLeft;

	/**
	 * Snapshot of the corners taken when bounds are first computed, in the order top-left,
	 * top-right, bottom-right, bottom-left; it is rotated and scaled with the corners, and
	 * applyCropPreset(0) restores it.
	 */
	CornerPoint[] cornerPoints;	

	/**
	 * Set by resetCrop and cleared by setCropRectangle only while initialBoundsPending is true;
	 * while it is set, getImageBoundary skips its full-image fallback preset.
	 */
	private boolean pendingResize;
	
	/**
	 * True until getImageBoundary first derives bounds; while true, setCropRectangle treats points
	 * as image pixels and getImageBoundary shifts the corners into view coordinates.
	 */
	private boolean initialBoundsPending = true;
	
	/**
	 * True only while a corner handle is being dragged; side handles never set it.
	 */
	private boolean showPreview;
	
	private boolean cropValid;
	
	/**
	 * Cleared by getImageBoundary when, in landscape, the image fills the view height rather than
	 * its width; getCropRectangle then scales by height.
	 */
	private boolean fullImageVisible;
	
	/**
	 * Latched by setImageRotation when the image was height-limited, so getCropRectangle keeps
	 * using the height ratio after the turn; resetCrop clears it.
	 */
	private boolean useHeightScale = false;	
	
	/**
	 * Handle under the finger: -1 for none, 0, 2, 4 and 6 for the corners clockwise from top-left,
	 * and 1, 3, 5 and 7 for the top, right, bottom and left sides.
	 */
	private int activeHandle = -1;
	
	private final Context context;

	/**
	 * Direction of the last rotation request: 0 turns by -90 degrees and 1 by +90.
	 */
	private int rotationStep;

	/**
	 * Accumulated rotation in degrees, which may pass 360 or go negative until getRotationAngle
	 * folds it into 0 to 359.
	 */
	int rotationAngle;
	

			
	public ImageCropper(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		// Both constructors keep the context and call initView, which sets up paints, handle
		// points, the toast and dimension-based sizes before any layout or touch.
		initView();		
	}

	public ImageCropper(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	/*
	 * Load image to crop
	 */
	public Bitmap loadBitmap(Bitmap bitmap, int rotationAngle, boolean previousImage) {		
		// With previousImage false, the argument becomes the current image, is rotated by
		// rotationAngle and padded, and the rotated but unpadded copy is returned. With
		// previousImage true, the stored image is shown again and the argument is returned
		// unchanged; only this reuse path calls setImageBitmap here.
		if (!previousImage) {
			
			if (currentImage != null)
				currentImage.recycle();
						
			currentImage = bitmap;
			
			// ready the bitmap if rotation is needed
			Matrix matrix = new Matrix();
	
			// rotate the Bitmap
			matrix.postRotate(rotationAngle);
			
			// recreate the new Bitmap
			bitmap = Bitmap.createBitmap(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), matrix, true);
									
			// Padding adds cropPadding on every side: a 1000x800 rotated bitmap with cropPadding
			// 50 becomes 1100x900, which imageWidth and imageHeight record, while the rotated
			// sizes below keep 1000x800.
			currentImage = addBorder(bitmap, cropPadding);
			imageWidth = currentImage.getWidth();
			imageHeight = currentImage.getHeight();
			
			rotatedImageWidth = bitmap.getWidth();
			rotatedImageHeight = bitmap.getHeight();
			
		}
		
		if (previousImage) {
			setImageBitmap(currentImage);
		}
		
		// The scales depend on viewWidth and viewHeight, so if the view has not been laid out yet
		// they come out as zero until loadBitmap runs again after onSizeChanged.
		updateScales();
		return bitmap;
	}
	
	/*
	 * GET AN IMAGE MASK USED TO APPLY FILTERS
	 */
	public Bitmap getFilterMask() {
		// The mask matches the padded bitmap in size and config and is white only over the image
		// area inside the border; it stays cached until a rotation or resetCrop clears it.
		if (filterMask == null) {

			// get image dimensions
			filterMask = Bitmap.createBitmap(currentImage.getWidth(), currentImage.getHeight(), currentImage.getConfig());

			// Both dimension differences equal twice cropPadding, so the start offset is
			// cropPadding: padded 1100 minus unpadded 1000, halved, gives 50.
			int startX = (int) ((imageWidth - rotatedImageWidth) / 2);
			int startY = (int) ((imageHeight - rotatedImageHeight) / 2);
			
			// In portrait the axes are swapped to follow the rotated bitmap; the offset is still
			// cropPadding because both differences are equal.
			if (!landscape) {
				startX = (int) ((imageHeight - rotatedImageHeight) / 2);
				startY = (int) ((imageWidth - rotatedImageWidth) / 2);
			}
			
			// Pixels are set one at a time across getBitmapWidth by getBitmapHeight, which are
			// swapped in portrait so the white block matches the displayed orientation.
			for (int a = startX; a < getBitmapWidth() + startX; a++) {
				for (int b = startY; b < getBitmapHeight() + startY; b++) {
					filterMask.setPixel(a, b, Color.WHITE);
				}
			}
		}

		return filterMask;
	}
	
	
	/**
	 * Rotates the given bitmap, pads it with cropPadding and makes it both the displayed drawable
	 * and currentImage; imageWidth, imageHeight and the crop points are left as they were.
	 */
	public void rotateImage(Bitmap bitmap, int rotationAngle) {
		// ready the bitmap if rotation is needed
		Matrix matrix = new Matrix();

		// rotate the Bitmap
		matrix.postRotate(rotationAngle);

		// recreate the new Bitmap
		bitmap = addBorder(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), cropPadding);
		this.setImageBitmap(bitmap);
		currentImage = bitmap;
	}

	public Bitmap getCurrentImage() {
		return currentImage;
	}


	private void updateScales() {
		// The smaller of the two ratios fits the whole image in the view: a 1100x900 image in a
		// 1080x1500 view gives 0.98 and 1.67, so the fit scale is 0.98 and the image is drawn at
		// about 1080x883.
		widthScale = (float) viewWidth / imageWidth;
		heightScale = (float) viewHeight / imageHeight;

		Log.d("ImageCropper", "setScales: width scale: " + widthScale);
		Log.d("ImageCropper", "setScales: height scale: " + heightScale);

		// These fitted sizes are only logged.
		int imgBoundW = (int) (imageWidth * Math.min(widthScale, heightScale));
		int imgBoundH = (int) (imageHeight * Math.min(widthScale, heightScale));

		Log.d("ImageCropper", "imgBoundW : " + imgBoundW);
		Log.d("ImageCropper", "imgBoundH: " + imgBoundH);
	}	
	
	/**
	 * Turns the displayed bitmap by 90 degrees and moves the crop with it: bounds are recomputed
	 * for the new bitmap, corners are rotated about the view centre, scaled about that same centre
	 * by scaleFactor, and clamped into the new bounds. Rotating before scaling and computing
	 * bounds before clamping keep each step in the new frame.
	 */
	public void setImageRotation(final int rotationStep) {
		this.rotationStep = rotationStep;

		Matrix matrix = new Matrix();

		baseScale = 0;

		// A rotationStep other than 0 or 1 leaves the matrix as identity and rotationAngle
		// unchanged, while the landscape flag below still flips.
		switch(rotationStep) {
			case 0:
				rotationAngle -= 90;
				matrix.postRotate(-90);
				break;
			case 1:
				rotationAngle += 90;
				matrix.postRotate(90);
				break;
		}

		// Records that the image was height-limited before the turn, so getCropRectangle keeps the
		// height ratio afterwards.
		if (!fullImageVisible) {
			useHeightScale = true;
		}				
		
		// recreate the new Bitmap
		Bitmap newImage = Bitmap.createBitmap(getLastImage(), 0, 0, getLastImage().getWidth(),  getLastImage().getHeight(), matrix, true);
		
		// The source is whatever the drawable shows, so repeated calls compose: each one turns the
		// bitmap left by the previous call.
		this.setImageBitmap(newImage);
		currentImage = newImage;
		
		float scaleMin = 0;
		
		// After a turn the bitmap's width is the old height, hence the swapped ratios. With a
		// 1100x900 image in a 1080x1500 view: scaleX 1.2, scaleY 1.36, new fit 1.2, old fit 0.98,
		// so scaleFactor is about 1.22.
		if (landscape) {

			float scaleX = (float) viewWidth / imageHeight;
			float scaleY = (float) viewHeight / imageWidth;

			Log.d("ImageCropper", "rotate: width scale: " + scaleX);
			Log.d("ImageCropper", "rotate: height scale: " + scaleY);

			scaleMin = Math.min(scaleX, scaleY);
			scaleFactor = (scaleMin / (baseScale = Math.min(widthScale, heightScale)));
			landscape = false;
		} else {
			// The return turn inverts the stored factor, for example 1/1.22, about 0.82, undoing
			// the earlier scaling of the points.
			scaleFactor = (1 / scaleFactor);
			landscape = true;
		}
		
		
		Log.d("ScaleX", scaleMin + "");
		Log.d("ScaleY", baseScale + "");
		Log.d("Scaled", scaleFactor + "");
		
		// Bounds must reflect the rotated drawable before the points are clamped to them.
		getImageBoundary();
		
		rotateCropPoints();
		scaleCropPoints();		
		
		clampPointsToBounds();	

		// The mask orientation no longer matches, so it is rebuilt on the next getFilterMask.
		filterMask = null;
	}	
	
	public Bitmap getLastImage() {
		// Assumes the drawable is a BitmapDrawable, as setImageBitmap provides.
		return ((BitmapDrawable) (this.getDrawable())).getBitmap();
	}	
	
	/*
	 * Get current bitmap width
	 */
	public int getBitmapWidth() {
		
		// Unpadded width of the image as currently displayed, which is the stored rotated height
		// when in portrait.
		if (!landscape)
			return rotatedImageHeight;
		
		return rotatedImageWidth;
	}


	/*
	 * Get current bitmap height
	 */
	public int getBitmapHeight() {
		
		if (!landscape)
			return rotatedImageWidth;
		
		return rotatedImageHeight;
	}	
	
	
	/**
	 * Rotates each corner and each snapshot point about the view centre with the standard 2D
	 * formula; the centre uses integer division of the view size. Because view y grows downward,
	 * +90 turns points clockwise: with centre (500,700), the point (600,700) maps to (500,800).
	 */
	private void rotateCropPoints() {
		// Rotate points
				
		float rotationRadians = 0;
		
		switch (rotationStep) {
			case 0:
				rotationRadians = (float) (-90 * (Math.PI / 180));
				break;
			case 1:
				rotationRadians = (float) (90 * (Math.PI / 180));
				break;
		}


		// Fresh objects hold the results, so the y formula still reads each corner's original x.
		CornerPoint newTopLeft = new CornerPoint();
		CornerPoint newTopRight = new CornerPoint();
		CornerPoint newBottomLeft = new CornerPoint();
		CornerPoint newBottomRight = new CornerPoint();

		newTopLeft.x = (float) ((topLeft.x - getWidth() / 2)
				* Math.cos(rotationRadians) - (topLeft.y - getHeight() / 2)
				* Math.sin(rotationRadians) + getWidth() / 2);
		newTopLeft.y = (float) ((topLeft.x - getWidth() / 2)
				* Math.sin(rotationRadians) + (topLeft.y - getHeight() / 2)
				* Math.cos(rotationRadians) + getHeight() / 2);

		newTopRight.x = (float) ((topRight.x - getWidth() / 2)
				* Math.cos(rotationRadians) - (topRight.y - getHeight() / 2)
				* Math.sin(rotationRadians) + getWidth() / 2);
		newTopRight.y = (float) ((topRight.x - getWidth() / 2)
				* Math.sin(rotationRadians) + (topRight.y - getHeight() / 2)
				* Math.cos(rotationRadians) + getHeight() / 2);

		newBottomLeft.x = (float) ((bottomLeft.x - getWidth() / 2)
				* Math.cos(rotationRadians) - (bottomLeft.y - getHeight() / 2)
				* Math.sin(rotationRadians) + getWidth() / 2);
		newBottomLeft.y = (float) ((bottomLeft.x - getWidth() / 2)
				* Math.sin(rotationRadians) + (bottomLeft.y - getHeight() / 2)
				* Math.cos(rotationRadians) + getHeight() / 2);

		newBottomRight.x = (float) ((bottomRight.x - getWidth() / 2)
				* Math.cos(rotationRadians) - (bottomRight.y - getHeight() / 2)
				* Math.sin(rotationRadians) + getWidth() / 2);
		newBottomRight.y = (float) ((bottomRight.x - getWidth() / 2)
				* Math.sin(rotationRadians) + (bottomRight.y - getHeight() / 2)
				* Math.cos(rotationRadians) + getHeight() / 2);

		topLeft = newTopLeft;
		topRight = newTopRight;
		bottomLeft = newBottomLeft;
		bottomRight = newBottomRight;

		// The snapshot turns with the corners, so applyCropPreset(0) restores a region that
		// matches the rotated image.
		for (int i = 0; i < cornerPoints.length; i++) {
			CornerPoint newCornerPoint = new CornerPoint();
			newCornerPoint.x = (float) ((cornerPoints[i].x - getWidth() / 2)
					* Math.cos(rotationRadians) - (cornerPoints[i].y - getHeight() / 2)
					* Math.sin(rotationRadians) + getWidth() / 2);
			newCornerPoint.y = (float) ((cornerPoints[i].x - getWidth() / 2)
					* Math.sin(rotationRadians) + (cornerPoints[i].y - getHeight() / 2)
					* Math.cos(rotationRadians) + getHeight() / 2);

			cornerPoints[i] = newCornerPoint;
		}
		
	}
	
	
	/**
	 * Scales points about the view centre: multiplying by s moves the centre by c*s - c, which is
	 * then subtracted, giving c + (p - c) * s. With c = 500 and s = 1.2, x = 600 becomes 720 - 100
	 * = 620.
	 */
	private void scaleCropPoints() {
		// Scale points
		CornerPoint origin = new CornerPoint();
		origin.x = getWidth() / 2;
		origin.y = getHeight() / 2;

		Log.d("Rotation", rotationAngle + "");

		topLeft.x *= scaleFactor;
		topLeft.y *= scaleFactor;		
	
		bottomLeft.x *= scaleFactor;
		bottomLeft.y *= scaleFactor;
	
		topRight.x *= scaleFactor;
		topRight.y *= scaleFactor;
	
		bottomRight.x *= scaleFactor;
		bottomRight.y *= scaleFactor;
	
	
		// Find how much origin moved
		CornerPoint newOrigin = new CornerPoint();
		newOrigin.x = origin.x * scaleFactor;
		newOrigin.y = origin.y * scaleFactor;
	
		float centerMovedX = newOrigin.x - origin.x;
		float centerMovedY = newOrigin.y - origin.y;
	
		// Adjust points based on origin moved
		topLeft.x -= centerMovedX;
		topLeft.y -= centerMovedY;
	
		bottomLeft.x -= centerMovedX;
		bottomLeft.y -= centerMovedY;
	
		topRight.x -= centerMovedX;
		topRight.y -= centerMovedY;
	
		bottomRight.x -= centerMovedX;
		bottomRight.y -= centerMovedY;
	
	
		// Scale and adjust corner points
		for (int i = 0; i < cornerPoints.length; i++) {
			// The snapshot is scaled the same way so it stays aligned with the corners.
			cornerPoints[i].x *= scaleFactor;
			cornerPoints[i].y *= scaleFactor;
	
			cornerPoints[i].x -= centerMovedX;
			cornerPoints[i].y -= centerMovedY;
		}
	
	
		// Update center points to account for corner points
		midTop.x = (topLeft.x + topRight.x) / 2;
		midTop.y = (topLeft.y + topRight.y) / 2;
	
		midRight.x = (topRight.x + bottomRight.x) / 2;
		midRight.y = (topRight.y + bottomRight.y) / 2;
	
		midBottom.x = (bottomLeft.x + bottomRight.x) / 2;
		midBottom.y = (bottomLeft.y + bottomRight.y) / 2;
	
		midLeft.x = (bottomLeft.x + topLeft.x) / 2;
		midLeft.y = (bottomLeft.y + topLeft.y) / 2;		
	}		
	

	/**
	 * Clamps only the four corners into imageBounds, including its right and bottom edges;
	 * imageBounds must be non-null, and the midpoints and snapshot are not touched.
	 */
	private void clampPointsToBounds() {
		// Make sure we're not dragging outside bounds
		topLeft.x = Math.max(imageBounds.left, topLeft.x);
		topLeft.x = Math.min(imageBounds.right, topLeft.x);
		topLeft.y = Math.max(imageBounds.top, topLeft.y);
		topLeft.y = Math.min(imageBounds.bottom, topLeft.y);
	
		topRight.x = Math.max(imageBounds.left, topRight.x);
		topRight.x = Math.min(imageBounds.right, topRight.x);
		topRight.y = Math.max(imageBounds.top, topRight.y);
		topRight.y = Math.min(imageBounds.bottom, topRight.y);
	
		bottomLeft.x = Math.max(imageBounds.left, bottomLeft.x);
		bottomLeft.x = Math.min(imageBounds.right, bottomLeft.x);
		bottomLeft.y = Math.max(imageBounds.top, bottomLeft.y);
		bottomLeft.y = Math.min(imageBounds.bottom, bottomLeft.y);
	
		bottomRight.x = Math.max(imageBounds.left, bottomRight.x);
		bottomRight.x = Math.min(imageBounds.right, bottomRight.x);
		bottomRight.y = Math.max(imageBounds.top, bottomRight.y);
		bottomRight.y = Math.min(imageBounds.bottom, bottomRight.y);			
	}
	
	
	private void validateCrop() {
		// Check for valid crop
	
		if (imageBounds != null) {
	
			// cropValid true means the crop passed every check,
			// false means one failed, the border was painted red and the toast shown. The checks
			// run only when imageBounds is set; otherwise the previous value stands.
			cropValid = true;
			// The corners are labelled a to d as top-left, top-right, bottom-left and bottom-right
			// for the line intersection formulas below.
			float xa = topLeft.x;
			float ya = topLeft.y;
			float xb = topRight.x;
			float yb = topRight.y;
			float xc = bottomLeft.x;
			float yc = bottomLeft.y;
			float xd = bottomRight.x;
			float yd = bottomRight.y;
	
			// Denominators for where the top and bottom side lines meet and where the left and
			// right side lines meet; for the rectangle (0,0), (10,0), (0,10), (10,10) the first is
			// (0-10)*(10-10) - (0-0)*(0-10) = 0, meaning the sides are parallel.
			double denom1 = (xa - xb) * (yc - yd) - (ya - yb) * (xc - xd);
			double denom2 = (xa - xc) * (yb - yd) - (ya - yc) * (xb - xd);
	
			// Intersection points of the two pairs of opposite side lines; an infinite coordinate
			// casts to Integer.MAX_VALUE or MIN_VALUE, which no view rectangle contains, so that
			// check passes.
			double xd1 = ((xc - xd) * (xa * yb - ya * xb) - (xa - xb) * (xc * yd - yc * xd)) / denom1;
			double yd1 = ((yc - yd) * (xa * yb - ya * xb) - (ya - yb) * (xc * yd - yc * xd)) / denom1;
			double xd2 = ((xb - xd) * (xa * yc - ya * xc) - (xa - xc) * (xb * yd - yb * xd)) / denom2;
			double yd2 = ((yb - yd) * (xa * yc - ya * xc) - (ya - yc) * (xb * yd - yb * xd)) / denom2;
	
			// If the top and bottom side lines meet inside the image, the quadrilateral is crossed
			// or strongly tapered there, so the crop is rejected with red paints and the toast.
			if (imageBounds.contains((int) xd1, (int) yd1)) {
	
				borderPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
				linePaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
	
				cropFailToast.show();
	
				cropValid = false;
	
			} else {
				// The paints are reset to blue before the next check, so a red state from an
				// earlier failure does not linger after a pass.
				borderPaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
				linePaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
	
				// Check the other intersection point
	
				if (imageBounds.contains((int) xd2, (int) yd2)) {
	
					borderPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
					linePaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
	
					cropFailToast.show();
	
					cropValid = false;
	
				} else {
					borderPaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
					linePaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
	
	
					// Find the angle of each corner
	
					if (angleAt(topLeft, topRight, bottomLeft) > 135
							|| angleAt(bottomRight, topRight, bottomLeft) > 135
							|| angleAt(topRight, bottomRight, topLeft) > 135
							|| angleAt(bottomLeft, topLeft, bottomRight) > 135) {
	
						// Reached when any corner angle, measured by angleAt between that corner's
						// two neighbours, exceeds 135 degrees.
						borderPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
						linePaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
	
						cropFailToast.show();
	
						cropValid = false;
	
					}
	
				}
			}
	
			// Side lengths use the larger of the x and y spans rather than the Euclidean length. A
			// top of 400 with a bottom of 90 fails, since 90 * 4 = 360 is less than 400.
			if (cropValid) {
	
				// Find the ratio of any two opposite sides and make sure they're
				// within ratio 4:1
	
				float topWidth = Math.max(Math.abs(topLeft.x - topRight.x),
						Math.abs(topLeft.y - topRight.y));
				float bottomWidth = Math.max(Math.abs(bottomLeft.x - bottomRight.x),
						Math.abs(bottomLeft.y - bottomRight.y));
				float leftHeight = Math.max(Math.abs(topLeft.y - bottomLeft.y),
						Math.abs(topLeft.x - bottomLeft.x));
				float rightHeight = Math.max(Math.abs(topRight.y - bottomRight.y),
						Math.abs(topRight.x - bottomRight.x));
	
	
				// If ratio exceeds extents, marks the crop as invalid
	
				if (Math.min(topWidth, bottomWidth) * 4 < Math.max(topWidth, bottomWidth)) {
	
					borderPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
					linePaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
	
					cropFailToast.show();
	
					cropValid = false;
	
				} else if (Math.min(leftHeight, rightHeight) * 4 < Math.max(leftHeight, rightHeight)) {
	
					borderPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
					linePaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
	
					cropFailToast.show();
	
					cropValid = false;
				}
	
			}
	
		}	
		
	}		
	
	
	@Override
	public void draw(android.graphics.Canvas canvas) {
		// The image is drawn first, so the shade, handles, border and preview paint over it.
		super.draw(canvas);
		// Bounds need the laid-out view size, so they are computed lazily on the first draw.
		if (imageBounds == null) {
			getImageBoundary();
		}		
	
		// draw crop rectangle
		if (!DocumentEnhancerActivity.cropDisabled) {
			// Gray out area outside crop
			drawShade(canvas);
	
			// Each handle is filled with cornerPaint, whose alpha is zero, and outlined with
			// borderPaint, so only the ring shows.
			canvas.drawCircle(topLeft.x, topLeft.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(topLeft.x, topLeft.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(bottomLeft.x, bottomLeft.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(bottomLeft.x, bottomLeft.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(topRight.x, topRight.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(topRight.x, topRight.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(bottomRight.x, bottomRight.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(bottomRight.x, bottomRight.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(midTop.x, midTop.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(midTop.x, midTop.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(midBottom.x, midBottom.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(midBottom.x, midBottom.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(midLeft.x, midLeft.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(midLeft.x, midLeft.y, guideCircleWidth, borderPaint);
	
			canvas.drawCircle(midRight.x, midRight.y, guideCircleWidth, cornerPaint);
			canvas.drawCircle(midRight.x, midRight.y, guideCircleWidth, borderPaint);
	
			// The shared path is cleared each frame and rebuilt as the closed quadrilateral
			// through the corners in clockwise order.
			cropPath.reset();
	
			// Draw crop border line
	
			cropPath.moveTo(topLeft.x, topLeft.y);
			cropPath.lineTo(topRight.x, topRight.y);
			cropPath.lineTo(bottomRight.x, bottomRight.y);
			cropPath.lineTo(bottomLeft.x, bottomLeft.y);
			cropPath.lineTo(topLeft.x, topLeft.y);
	
			canvas.drawPath(cropPath, borderPaint);
	
			canvas.drawPath(cropPath, cornerPaint);
		}
	
		// Draw selection preview
	
		if (showPreview) {
			// draw the preview portion of the screen
	
			int rectSize = previewCircleWidth + 10;
			// The preview sits at the top-left by default, its centre inset by its radius plus 10;
			// if the dragged corner lies inside that circle, it moves to the bottom-right instead.
			int rectX = rectSize;
			int rectY = rectSize;
	
			if (isInsideCircle(dragPoint.x, dragPoint.y, rectX, rectY,
					previewCircleWidth + 10)) {
				rectX = getWidth() - previewCircleWidth - 10;
				rectY = getHeight() - previewCircleWidth - 10;
			}
	
			Matrix matrix = new Matrix();
			matrix.reset();
	
			// The drag point is mapped through the inverse image matrix into bitmap pixels, and
			// the shader is translated so that pixel lands at the preview centre with no scaling.
			// For bitmap pixel (300,200) and centre (110,110), the shader shifts by (-300,-200)
			// and then by (+110,+110).
			CornerPoint mapped = mapToImage(dragPoint);
			matrix.preTranslate(-mapped.x, -mapped.y);
			matrix.postTranslate(rectX, rectY);

			// CLAMP repeats the edge pixels where the preview reaches past the bitmap.
			BitmapShader shader = new BitmapShader(((BitmapDrawable) getDrawable()).getBitmap(), Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP);

			shader.setLocalMatrix(matrix);
			previewPaint.setShader(shader);
	
			canvas.drawCircle(rectX, rectY, previewCircleWidth, previewPaint);
	
			canvas.drawCircle(rectX, rectY, previewCircleWidth, borderPaint);
	
			// A crosshair of half-length guideLineWidth marks the exact drag point.
			canvas.drawLine(rectX - guideLineWidth, rectY, rectX + guideLineWidth, rectY, linePaint);
	
			canvas.drawLine(rectX, rectY - guideLineWidth, rectX, rectY + guideLineWidth, linePaint);
		}
	}	
	
	
	private CornerPoint mapToImage(CornerPoint p) {
		// Map a view point to image coordinates
		float[] mapped = { p.x, p.y };
		Matrix invertMatrix = new Matrix();
		// If the image matrix cannot be inverted, Matrix.invert leaves invertMatrix as identity
		// and the view point comes back unchanged; the result is truncated to int.
		getImageMatrix().invert(invertMatrix);
	
		invertMatrix.mapPoints(mapped);
	
		if (mapped != null && mapped.length > 1) {
			return new CornerPoint((int) mapped[0], (int) mapped[1]);
		} else {
			return null;
		}
	
	}

	/**
	 * Add border to bitmap
	 * 
	 * @param bitmap
	 *            the original Bitmap
	 * @param borderSize
	 *            the size of the border
	 * @return the Bitmap with a border added
	 */
	private Bitmap addBorder(Bitmap bitmap, int borderSize) {

		// for creating the new Bitmap object
		Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth()
				+ (2 * borderSize), bitmap.getHeight() + (2 * borderSize),
				bitmap.getConfig());

		// create the Canvas where the Bitmaps will be draw
		Canvas canvas = new Canvas(bmOverlay);

		// set color of the Canvas
		canvas.drawColor(backgroundPaint.getColor());

		// draw current Bitmap
		canvas.drawBitmap(bitmap, borderSize, borderSize, null);

		// The result is (w + 2b) by (h + 2b), filled with backgroundPaint's black, with the source
		// drawn at (b, b); a 1000x800 bitmap with b = 50 gives 1100x900.
		return bmOverlay;
	}	
	
	/**
	 * Works out imageBounds as the view rectangle of the image content inside the border, using a
	 * fit-and-centre layout, and on the first successful pass places the crop in view coordinates
	 * and checks it. The midpoints are refreshed at the end even if nothing else ran.
	 */
	private void getImageBoundary() {		
		if (currentImage != null && getDrawable() != null) {
			
			// The drawable's bounds supply the bitmap size used below; the rectangle is then
			// replaced with the view-space one.
			imageBounds = getDrawable().getBounds();
			
			int currentBitmapHeight = imageBounds.height();

			int currentBitmapWidth = imageBounds.width();

			fullImageVisible = true;

			// A zero height would divide by zero below, so the raw drawable bounds are kept in
			// that case.
			if (currentBitmapHeight != 0) {
				
				int scaleheight;
				int scalewidth;				
			
				// If height and width of the image are less then the available
				// screen, just draw with that width.
	
				if ((scaleheight = (currentBitmapHeight * (scalewidth = getWidth()) / (currentBitmapWidth))) <= getHeight()) {
					// Width-limited case: the image spans the view width and is centred
					// vertically. A 1100x900 bitmap in a 1080x1500 view gives height 883, padding
					// 50*1080/1100 = 49, yPos 308 and bounds (49, 357, 1031, 1142), all in integer
					// arithmetic.
					int newPadding, yPos;
	
					newPadding = cropPadding * scalewidth / currentBitmapWidth;
					yPos = (getHeight() - scaleheight) / 2;
					imageBounds = new Rect(newPadding, yPos + newPadding, scalewidth - newPadding, scaleheight + yPos - newPadding);
	
				} else {
					// Height-limited case: the image spans the view height and is centred
					// horizontally. A 900x1100 bitmap in a 1080x1200 view gives width 981, xPos
					// 49, padding 54 and bounds (103, 54, 976, 1146).
					int newPadding;
					int xPos;
	
					scaleheight = getHeight();					
									
					scalewidth = currentBitmapWidth * scaleheight / currentBitmapHeight;
	
					xPos = (getWidth() - scalewidth) / 2;
					
					newPadding = cropPadding * scaleheight / currentBitmapHeight;
					
					imageBounds = new Rect(xPos + newPadding, newPadding, xPos + scalewidth - newPadding, scaleheight - newPadding);
	
					// Only a landscape image counts as not fully visible here; getCropRectangle
					// then scales by height.
					if (landscape) {
						fullImageVisible = false;
					}
				}
			
				// Runs once per reset: corners set by setCropRectangle are relative to the image
				// origin, so they are shifted by the bounds' top-left into view coordinates before
				// clamping.
				if (initialBoundsPending) {
					initialBoundsPending = false;
	
					topLeft.x += imageBounds.left;
					topRight.x += imageBounds.left;
					bottomRight.x += imageBounds.left;
					bottomLeft.x += imageBounds.left;
	
					topLeft.y += imageBounds.top;
					topRight.y += imageBounds.top;
					bottomRight.y += imageBounds.top;
					bottomLeft.y += imageBounds.top;
	
	
					clampPointsToBounds();				
	
					// The snapshot is taken after clamping, in the order top-left, top-right,
					// bottom-right, bottom-left, for preset 0 and for rotation.
					cornerPoints = new CornerPoint[4];
	
					cornerPoints[0] = new CornerPoint(topLeft.x, topLeft.y);
					cornerPoints[1] = new CornerPoint(topRight.x, topRight.y);
					cornerPoints[2] = new CornerPoint(bottomRight.x, bottomRight.y);
					cornerPoints[3] = new CornerPoint(bottomLeft.x, bottomLeft.y);
	
					validateCrop();
	
					// An initial crop that fails validation falls back to the whole image: the
					// warning from validateCrop is withdrawn, the snapshot is overwritten with the
					// bounds' corners, and preset 1 moves the corners there unless pendingResize
					// is set.
					if (!cropValid) {
	
						clearWarning();
	
	
						borderPaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
						linePaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
	
						if (!pendingResize)
							applyCropPreset(1);
	
						// Update corner points
						cornerPoints[0] = new CornerPoint(imageBounds.left, imageBounds.top);
						cornerPoints[1] = new CornerPoint(imageBounds.left + imageBounds.width(), imageBounds.top);
						cornerPoints[2] = new CornerPoint(imageBounds.left + imageBounds.width(), imageBounds.top + imageBounds.height());
						cornerPoints[3] = new CornerPoint(imageBounds.left, imageBounds.top + imageBounds.height());
	
						// The crop is marked valid even when pendingResize skipped the preset.
						cropValid = true;						
					}
				}	
			}

			Log.d("ImageCropper", "imageBoundary: width: " + imageBounds.width());
			Log.d("ImageCropper", "imageBoundary: height: " + imageBounds.height());
		}
	
		// The midpoints are recomputed on every call, including when no image is loaded.
		midTop.x = (topLeft.x + topRight.x) / 2;
		midTop.y = (topLeft.y + topRight.y) / 2;
	
		midRight.x = (topRight.x + bottomRight.x) / 2;
		midRight.y = (topRight.y + bottomRight.y) / 2;
	
		midBottom.x = (bottomLeft.x + bottomRight.x) / 2;
		midBottom.y = (bottomLeft.y + bottomRight.y) / 2;
	
		midLeft.x = (bottomLeft.x + topLeft.x) / 2;
		midLeft.y = (bottomLeft.y + topLeft.y) / 2;		
	}
	
	/*
	 * dimensions are changed, store the new view size
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d("ImageCropper", "Width on OnsizeChanged " + w);
		Log.d("ImageCropper", "Height on OnsizeChanged " + h);
	
		// Only the size is stored; the scales are refreshed at the next loadBitmap.
		viewWidth = w;
		viewHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);		
	}	
	
	/*
	 * Set crop rectangle data
	 */
	public void setCropRectangle(CornerPoint[] cropPoints) {
		// A null array, or one whose first two x values are both zero, selects the whole padded
		// image from (0,0) to (imageWidth, imageHeight). Any other array must hold at least four
		// points in the order top-left, top-right, bottom-right, bottom-left; the coordinates are
		// copied, not the objects.
		if (cropPoints == null || (cropPoints[0].x == 0 && cropPoints[1].x == 0))
			cropPoints = new CornerPoint[] {
				new CornerPoint(0, 0), 
				new CornerPoint(imageWidth, 0),
				new CornerPoint(imageWidth, imageHeight),
				new CornerPoint(0, imageHeight)
			};
	
		Log.d("ImageCropper", "setCropRectangle");
	
		topLeft.x = cropPoints[0].x;
		topLeft.y = cropPoints[0].y;
	
		topRight.x = cropPoints[1].x;
		topRight.y = cropPoints[1].y;
	
		bottomRight.x = cropPoints[2].x;
		bottomRight.y = cropPoints[2].y;
	
		bottomLeft.x = cropPoints[3].x;
		bottomLeft.y = cropPoints[3].y;
	
	
		// Before the first bounds pass the points are image pixels and are scaled by the fit
		// scale; afterwards they are taken as view coordinates, as applyCropPreset supplies them.
		if (initialBoundsPending) {			
			topLeft.x *= Math.min(widthScale, heightScale);
			topLeft.y *= Math.min(widthScale, heightScale);
		
			topRight.x *= Math.min(widthScale, heightScale);
			topRight.y *= Math.min(widthScale, heightScale);
		
			bottomRight.x *= Math.min(widthScale, heightScale);
			bottomRight.y *= Math.min(widthScale, heightScale);
		
			bottomLeft.x *= Math.min(widthScale, heightScale);
			bottomLeft.y *= Math.min(widthScale, heightScale);
	
			// A crop set before bounds exist clears the pending resize.
			pendingResize = false;
		}
	
		// Reached only after bounds exist; this re-runs onSizeChanged with the current size, which
		// records viewWidth and viewHeight again.
		if (pendingResize) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	
		midTop.x = (topLeft.x + topRight.x) / 2;
		midTop.y = (topLeft.y + topRight.y) / 2;
	
		midRight.x = (topRight.x + bottomRight.x) / 2;
		midRight.y = (topRight.y + bottomRight.y) / 2;
	
		midBottom.x = (bottomLeft.x + bottomRight.x) / 2;
		midBottom.y = (bottomLeft.y + bottomRight.y) / 2;
	
		midLeft.x = (bottomLeft.x + topLeft.x) / 2;
		midLeft.y = (bottomLeft.y + topLeft.y) / 2;		
	}
	
	/*
	 * scale the crop rectangle for the original image size
	 */
	public double[] getCropRectangle() 
	{
	// View-to-image ratio: image width over view width when the image spans the width, otherwise
	// image height over view height. A 1100-wide padded image in a 1080-wide view gives about
	// 1.0185.
	float scale = imageWidth / getWidth();
 	if (useHeightScale)
 		scale = imageHeight / getHeight();

	if (!fullImageVisible) 
		scale = imageHeight / getHeight();


	//Adjust Crop Points based on bounds
	topLeft.x -= imageBounds.left;
	// Subtracting the bounds' top-left makes (0,0) the image corner inside the border. The corner
	// fields are changed in place, so after this call they hold image pixels, and a second call
	// would offset and scale them again.
	topRight.x -= imageBounds.left;
	bottomRight.x -= imageBounds.left;
	bottomLeft.x -= imageBounds.left;
	
	topLeft.y -= imageBounds.top;
	topRight.y -= imageBounds.top;
	bottomRight.y -= imageBounds.top;
	bottomLeft.y -= imageBounds.top;

	float pointScale = scale;
	
	// In portrait the points were already scaled by scaleFactor during rotation, so the ratio is
	// divided by it.
	if (!landscape) {
		pointScale = pointScale / scaleFactor;
	}	

	topLeft.x *= pointScale;
	topLeft.y *= pointScale;

	topRight.x *= pointScale;
	topRight.y *= pointScale;

	bottomRight.x *= pointScale;
	bottomRight.y *= pointScale;

	bottomLeft.x *= pointScale;
	bottomLeft.y *= pointScale;

	// With the earlier example, a top-right handle at view (1031, 357) becomes (982 * 1.0185, 0),
	// about (1000, 0), the unpadded image's right edge; values are returned as x,y pairs in the
	// order top-left, top-right, bottom-right, bottom-left.
	return new double[] { topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y };
	}
	
	/*
	 * Initialize the view and set it up for the interface
	 */
	private void initView(){

		showPreview = false;
		cropValid = true;
	
		cropPath = new Path();
	
		touchOrigin = new CornerPoint();
		unusedPoint = new CornerPoint();
		dragPoint = new CornerPoint();

		topLeft = new CornerPoint();
		topRight = new CornerPoint();
		bottomLeft = new CornerPoint();
		bottomRight = new CornerPoint(); 
		
		midTop = new CornerPoint();
		midBottom = new CornerPoint();
		midRight = new CornerPoint();
		midLeft = new CornerPoint();
	
		//main border around the crop rectangle
		
		borderPaint = new Paint();
		// Blue is the valid-state colour; validateCrop turns the border and line paints red on
		// failure, and clearWarning restores this value.
		borderPaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
	
		linePaint = new Paint();
		linePaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
		linePaint.setStrokeWidth(1);
		linePaint.setStyle(Paint.Style.STROKE);
				
		//fill color for the rectangle corners
		cornerPaint = new Paint();
		// Alpha is zero, so fills drawn with this paint are invisible.
		cornerPaint.setARGB(0x00, 0x6D, 0xCF, 0xF6);
		cornerPaint.setAntiAlias(true);	
		
		//color for the shade around the crop area
		shadePaint = new Paint();
		// Translucent black, alpha 0x96 out of 0xFF, darkens the image outside the crop.
		shadePaint.setARGB(0x96, 0x00, 0x00, 0x00);
		shadePaint.setAntiAlias(true);		
	
	
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		// Black fills the border that addBorder draws around the image.
		backgroundPaint.setColor(Color.BLACK);	
	
		sparePaint = new Paint();
	
		sparePaint.setAntiAlias(true);
	
	
		previewPaint = new Paint();
	
		previewPaint.setAntiAlias(true);
	
	
		// One toast is created and reused, so repeated failures show it again and clearWarning can
		// cancel it.
		cropFailToast = Toast.makeText(getContext(),
				getResources().getString(R.string.CropFail), Toast.LENGTH_SHORT);
		cropFailToast.setGravity(Gravity.CENTER, 0, 0);		
	
			
		// getDimension returns pixel values for the current display, truncated to int here.
		guideCircleWidth = (int) getResources().getDimension(R.dimen.guide_circle_width);
		
		previewCircleWidth = (int) getResources().getDimension(R.dimen.preview_circle_width);
		
		guideLineWidth = (int) getResources().getDimension(R.dimen.guide_line);
				
		// The border width in bitmap pixels is the handle radius plus 20.
		cropPadding = guideCircleWidth + 20;					
	}

	/**
	 * Strict comparison of squared distances: the point (3,4) tested against a circle of radius 5
	 * at the origin gives 25 < 25, which is false.
	 */
	private boolean isInsideCircle(float x, float y, float centerX, float centerY, float radius) {
		return Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2) < Math.pow(radius, 2);		
	}
	
	/*
	 * Tracking touches and moving points
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// When cropping is disabled by the activity's static flag, events are still consumed but
		// nothing moves.
		if (!DocumentEnhancerActivity.cropDisabled) {
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
	
				touchOrigin.x = event.getX();
				touchOrigin.y = event.getY();
						
				
				// The hit radius is twice the handle radius plus 10. Corners are tested before
				// midpoints, so where a corner and a midpoint overlap on a small crop, the corner
				// wins.
				if (isInsideCircle(event.getX(), event.getY(), topLeft.x, topLeft.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 0;
				} else if (isInsideCircle(event.getX(), event.getY(), topRight.x, topRight.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 2;
				} else if (isInsideCircle(event.getX(), event.getY(), bottomRight.x, bottomRight.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 4;
				} else if (isInsideCircle(event.getX(), event.getY(), bottomLeft.x, bottomLeft.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 6;
				} else if (isInsideCircle(event.getX(), event.getY(), midTop.x, midTop.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 1;
				} else if (isInsideCircle(event.getX(), event.getY(), midBottom.x, midBottom.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 5;
				} else if (isInsideCircle(event.getX(), event.getY(), midRight.x, midRight.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 3;
				} else if (isInsideCircle(event.getX(), event.getY(), midLeft.x, midLeft.y, guideCircleWidth * 2 + 10)) {
					activeHandle = 7;
				} else {
					activeHandle = -1;
				}
	
				break;
	
			case MotionEvent.ACTION_MOVE:
	
				// Deltas are measured from the previous event, because each handler resets
				// touchOrigin afterwards.
				float deltaX = event.getX() - touchOrigin.x;
				float deltaY = event.getY() - touchOrigin.y;			
						
				switch (activeHandle) {
				case 0:
					showPreview = true;
	
					// top left			
	
					if (isInsideBounds((int) (topLeft.x + deltaX), (int) (topLeft.y + deltaY))) {
						topLeft.x += deltaX;
						topLeft.y += deltaY;
					}
	
					dragPoint.x = topLeft.x;
					dragPoint.y = topLeft.y;
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
				case 1:
	
					// top
					float dragDeltaY = event.getY() - touchOrigin.y;
					// Dragging a side moves it along its normal while its two corners slide along
					// their adjacent sides, so those sides keep their direction; v3 runs along the
					// top side, and v2 runs from top-left to where the dragged midpoint would
					// land.
					float dragDeltaX = event.getX() - touchOrigin.x;
	
					double[] dragV = new double[]{dragDeltaX, dragDeltaY};
					CornerPoint dragCornerPoint = new CornerPoint(dragDeltaX + midTop.x, dragDeltaY + midTop.y);
	
					double dragLength = vectorLength(dragV);
	
					double[] v3 = vectorBetween(topLeft, topRight);
					double[] v2 = vectorBetween(topLeft, dragCornerPoint);
					double[] endV = vectorBetween(bottomLeft, topLeft);
					double[] startV = vectorBetween(bottomRight, topRight);
	
					double[] v3Cylindrical = vectorToPolar(vectorBetween(topLeft, topRight));
					double[] endVCylindrical = vectorToPolar(endV);
					double[] startVCylindrical = vectorToPolar(startV);
	
					double[] endVNorm = normalizeLength(endVCylindrical);
					double[] startVNorm = normalizeLength(startVCylindrical);
					double[] v3Norm = normalizeLength(v3Cylindrical);
	
					endVNorm[0] = dragLength;	// initialize endV to be the length of v
					startVNorm[0] = dragLength;	// initialize startV to be the length of v
	
	
					// The sign of the cross product tells which side of the top line the drag
					// points to, and v3's angle is turned 90 degrees toward it. For a top side
					// from (100,100) to (300,100) dragged up by 10, v2 is (100,-10), the cross
					// product is -2000, and the normal becomes 270, which points up on screen.
					if (crossProduct(v3, v2) < 0) {
						v3Norm[1] = (v3Norm[1] - 90 + 360) % 360; // rotate v3 by -90 degrees
					} else {
						v3Norm[1] = (v3Norm[1] + 90) % 360; // rotate v3 by 90
															// degrees
					}
	
					// An adjacent side direction is flipped when it is more than 90 degrees from
					// the normal, so both corners move the same way as the drag.
					if (angleDifference(v3Norm, endVNorm) > 90) {
						endVNorm = reverseDirection(endVNorm);
					}
	
					if (angleDifference(v3Norm, startVNorm) > 90) {
						startVNorm = reverseDirection(startVNorm);
					}
	
					// The move is the drag's component along the normal: a drag of (10,-10) has
					// length 14.14 at 45 degrees from a 270-degree normal, giving 14.14 * 0.707 =
					// 10.
					double length = Math.abs(Math.cos(toRadians(angleDifference(vectorToPolar(dragV), v3Norm))));
	
					// That distance is laid along each adjacent side's direction, so on a slanted
					// side the corner travels the full distance along the side while the edge
					// itself shifts less.
					endVNorm[0] = dragLength * length;
					startVNorm[0] = dragLength * length;
	
					double[] translateEndV = polarToVector(endVNorm);
					double[] translateStartV = polarToVector(startVNorm);
	
					CornerPoint newTopRight = new CornerPoint(topRight.x, topRight.y);
					CornerPoint newTopLeft = new CornerPoint(topLeft.x, topLeft.y);
	
	
					// Each axis of each corner is checked against the bounds separately, so a
					// corner blocked on one axis can still move on the other.
					if (isInsideBounds((int) Math.round(topRight.x + translateStartV[0]), (int) Math.round(topRight.y)))
						newTopRight.x += translateStartV[0];
	
					if (isInsideBounds((int) Math.round(topRight.x), (int) Math.round(topRight.y + translateStartV[1])))
						newTopRight.y += translateStartV[1];
	
					if (isInsideBounds((int) Math.round(topLeft.x), (int) Math.round(topLeft.y + translateEndV[1])))
						newTopLeft.y += translateEndV[1];
	
					if (isInsideBounds((int) Math.round(topLeft.x + translateEndV[0]), (int) Math.round(topLeft.y)))
						newTopLeft.x += translateEndV[0];
	
					CornerPoint[] newPoints = new CornerPoint[4];
	
					newPoints[0] = newTopLeft;
					newPoints[1] = newTopRight;
					newPoints[2] = bottomLeft;
					newPoints[3] = bottomRight;
	
					// The new pair is committed only if all four corners stay more than
					// guideCircleWidth apart; otherwise the whole step is dropped.
					if (pointsSeparated(newPoints)) {					
						topRight = newTopRight;	
						topLeft = newTopLeft;	
					}					
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
	
				case 2:
					showPreview = true;
	
					// top right
	
					deltaX = event.getX() - touchOrigin.x;
					deltaY = event.getY() - touchOrigin.y;			
	
	
					// Same rule as the top-left corner: the whole move is accepted or skipped.
					if (isInsideBounds((int) (topRight.x + deltaX), (int) (topRight.y + deltaY))) {
						topRight.x += deltaX;
						topRight.y += deltaY;
					}
	
					dragPoint.x = topRight.x;
					dragPoint.y = topRight.y;
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
				case 3:
					// right
					dragDeltaY = event.getY() - touchOrigin.y;
					// Same projection as the top side, with v3 running from top-right to
					// bottom-right and the corners sliding along the top and bottom sides.
					dragDeltaX = event.getX() - touchOrigin.x;
	
					dragV = new double[]{dragDeltaX, dragDeltaY};
					dragCornerPoint = new CornerPoint(dragDeltaX + midRight.x, dragDeltaY + midRight.y);
	
					dragLength = vectorLength(dragV);
	
					v3 = vectorBetween(topRight, bottomRight);
					v2 = vectorBetween(topRight, dragCornerPoint);
					endV = vectorBetween(topLeft, topRight);
					startV = vectorBetween(bottomLeft, bottomRight);
	
					v3Cylindrical = vectorToPolar(vectorBetween(topRight, bottomRight));
					endVCylindrical = vectorToPolar(endV);
					startVCylindrical = vectorToPolar(startV);
	
					endVNorm = normalizeLength(endVCylindrical);
					startVNorm = normalizeLength(startVCylindrical);
					v3Norm = normalizeLength(v3Cylindrical);
	
					endVNorm[0] = dragLength; // initialize endV to be the length of v
					startVNorm[0] = dragLength; // initialize startV to be the length of v
	
	
					if (crossProduct(v3, v2) < 0) {
						v3Norm[1] = (v3Norm[1] - 90 + 360) % 360; // rotate v3 by -90 degrees
					} else {
						v3Norm[1] = (v3Norm[1] + 90) % 360; // rotate v3 by 90
															// degrees
					}		
	
	
					if (angleDifference(v3Norm, endVNorm) > 90) {
						endVNorm = reverseDirection(endVNorm);
					}
	
					if (angleDifference(v3Norm, startVNorm) > 90) {
						startVNorm = reverseDirection(startVNorm);
					}
	
					length = Math.abs(Math.cos(toRadians(angleDifference(vectorToPolar(dragV), v3Norm))));
	
					endVNorm[0] = dragLength * length;
					startVNorm[0] = dragLength * length;
	
					translateEndV = polarToVector(endVNorm);
					translateStartV = polarToVector(startVNorm);
	
					newTopRight = new CornerPoint(topRight.x, topRight.y);
					CornerPoint newBottomRight = new CornerPoint(bottomRight.x, bottomRight.y);
	
	
					if (isInsideBounds((int) Math.round(topRight.x), (int) Math.round(topRight.y + translateEndV[1])))
						newTopRight.y += translateEndV[1];
	
					if (isInsideBounds((int) Math.round(topRight.x + translateEndV[0]), (int) Math.round(topRight.y)))
						newTopRight.x += translateEndV[0];
	
					if (isInsideBounds((int) Math.round(bottomRight.x), (int) Math.round(bottomRight.y + translateStartV[1])))
						newBottomRight.y += translateStartV[1];
	
					if (isInsideBounds((int) Math.round(bottomRight.x + translateStartV[0]), (int) Math.round(bottomRight.y)))
						newBottomRight.x += translateStartV[0];	
	
	
					newPoints = new CornerPoint[4];
	
					newPoints[0] = newTopRight;
					newPoints[1] = newBottomRight;
					newPoints[2] = bottomLeft;
					newPoints[3] = topLeft;
	
					if (pointsSeparated(newPoints)) {	
						topRight = newTopRight;
						bottomRight = newBottomRight;
					}				
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
				case 4:
	
					// bottom right corner
	
					showPreview = true;
	
					deltaX = event.getX() - touchOrigin.x;
					deltaY = event.getY() - touchOrigin.y;
	
	
	
					// Same whole-move rule as the other corners.
					if (isInsideBounds((int) (bottomRight.x + deltaX), (int) (bottomRight.y + deltaY))) {
						bottomRight.x += deltaX;
						bottomRight.y += deltaY;
					}
	
	
					dragPoint.x = bottomRight.x;
					dragPoint.y = bottomRight.y;
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
				case 5:
					// bottom
					dragDeltaY = event.getY() - touchOrigin.y;
					// Same projection as the top side, with v3 running along the bottom side and
					// the corners sliding along the left and right sides.
					dragDeltaX = event.getX() - touchOrigin.x;
	
					dragV = new double[]{dragDeltaX, dragDeltaY};
					dragCornerPoint = new CornerPoint(dragDeltaX + midBottom.x, dragDeltaY + midBottom.y);
	
					dragLength = vectorLength(dragV);
	
					v3 = vectorBetween(bottomLeft, bottomRight);
					v2 = vectorBetween(bottomLeft, dragCornerPoint);
					endV = vectorBetween(topLeft, bottomLeft);
					startV = vectorBetween(topRight, bottomRight);
	
					v3Cylindrical = vectorToPolar(vectorBetween(bottomLeft, bottomRight));
					endVCylindrical = vectorToPolar(endV);
					startVCylindrical = vectorToPolar(startV);
	
					endVNorm = normalizeLength(endVCylindrical);
					startVNorm = normalizeLength(startVCylindrical);
					v3Norm = normalizeLength(v3Cylindrical);
	
					endVNorm[0] = dragLength; // initialize endV to be the length of v
					startVNorm[0] = dragLength; // initialize startV to be the length of v
	
	
					if (crossProduct(v3, v2) < 0) {
						v3Norm[1] = (v3Norm[1] - 90 + 360) % 360; // rotate v3 by -90 degrees
					} else {
						v3Norm[1] = (v3Norm[1] + 90) % 360; // rotate v3 by 90
															// degrees
					}
	
					if (angleDifference(v3Norm, endVNorm) > 90) {
						endVNorm = reverseDirection(endVNorm);
					}
	
					if (angleDifference(v3Norm, startVNorm) > 90) {
						startVNorm = reverseDirection(startVNorm);
					}
	
					length = Math.abs(Math.cos(toRadians(angleDifference(vectorToPolar(dragV), v3Norm))));
	
					endVNorm[0] = dragLength * length;
					startVNorm[0] = dragLength * length;
	
					translateEndV = polarToVector(endVNorm);
					translateStartV = polarToVector(startVNorm);
	
					newBottomRight = new CornerPoint(bottomRight.x, bottomRight.y);
					CornerPoint newBottomLeft = new CornerPoint(bottomLeft.x, bottomLeft.y);
	
	
					if (isInsideBounds((int) Math.round(bottomRight.x + translateStartV[0]), (int) Math.round(bottomRight.y)))
						newBottomRight.x += translateStartV[0];
	
					if (isInsideBounds((int) Math.round(bottomRight.x), (int) Math.round(bottomRight.y + translateStartV[1])))
						newBottomRight.y += translateStartV[1];
	
					if (isInsideBounds((int) Math.round(bottomLeft.x), (int) Math.round(bottomLeft.y + translateEndV[1])))
						newBottomLeft.y += translateEndV[1];
	
					if (isInsideBounds((int) Math.round(bottomLeft.x + translateEndV[0]), (int) Math.round(bottomLeft.y)))
						newBottomLeft.x += translateEndV[0];
	
	
					newPoints = new CornerPoint[4];
	
					newPoints[0] = newBottomRight;
					newPoints[1] = newBottomLeft;
					newPoints[2] = topRight;
					newPoints[3] = topLeft;
	
					if (pointsSeparated(newPoints)) {				
						bottomRight = newBottomRight;
						bottomLeft = newBottomLeft;
					}
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
				case 6:
	
					// bottom left corner
					showPreview = true;
	
					deltaX = event.getX() - touchOrigin.x;
					deltaY = event.getY() - touchOrigin.y;
	
	
	
					// Same whole-move rule as the other corners.
					if (isInsideBounds((int) (bottomLeft.x + deltaX), (int) (bottomLeft.y + deltaY))) {
						bottomLeft.x += deltaX;
						bottomLeft.y += deltaY;
					}
	
					dragPoint.x = bottomLeft.x;
					dragPoint.y = bottomLeft.y;
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
	
				case 7:
					// left
					dragDeltaY = event.getY() - touchOrigin.y;
					// Same projection as the top side, with v3 running from top-left to
					// bottom-left and the corners sliding along the top and bottom sides.
					dragDeltaX = event.getX() - touchOrigin.x;
	
					dragV = new double[]{dragDeltaX, dragDeltaY};
					dragCornerPoint = new CornerPoint(dragDeltaX + midLeft.x, dragDeltaY + midLeft.y);
	
					dragLength = vectorLength(dragV);
	
					v3 = vectorBetween(topLeft, bottomLeft);
					v2 = vectorBetween(topLeft, dragCornerPoint);
					endV = vectorBetween(topRight, topLeft);
					startV = vectorBetween(bottomRight, bottomLeft);
	
					v3Cylindrical = vectorToPolar(vectorBetween(topLeft, bottomLeft));
					endVCylindrical = vectorToPolar(endV);
					startVCylindrical = vectorToPolar(startV);
	
					endVNorm = normalizeLength(endVCylindrical);
					startVNorm = normalizeLength(startVCylindrical);
					v3Norm = normalizeLength(v3Cylindrical);
	
					endVNorm[0] = dragLength; // initialize endV to be the length of v
					startVNorm[0] = dragLength; // initialize startV to be the length of v
	
	
					if (crossProduct(v3, v2) < 0) {
						v3Norm[1] = (v3Norm[1] - 90 + 360) % 360; // rotate v3 by -90 degrees
					} else {
						v3Norm[1] = (v3Norm[1] + 90) % 360; // rotate v3 by 90
															// degrees
					}
	
					if (angleDifference(v3Norm, endVNorm) > 90) {
						endVNorm = reverseDirection(endVNorm);
					}
	
					if (angleDifference(v3Norm, startVNorm) > 90) {
						startVNorm = reverseDirection(startVNorm);
					}
	
					length = Math.abs(Math.cos(toRadians(angleDifference(vectorToPolar(dragV), v3Norm))));
	
					endVNorm[0] = dragLength * length;
					startVNorm[0] = dragLength * length;
	
					translateEndV = polarToVector(endVNorm);
					translateStartV = polarToVector(startVNorm);
	
					newTopLeft = new CornerPoint(topLeft.x, topLeft.y);
					newBottomLeft = new CornerPoint(bottomLeft.x, bottomLeft.y);
	
	
					if (isInsideBounds((int) Math.round(topLeft.x), (int) Math.round(topLeft.y + translateEndV[1])))
						newTopLeft.y += translateEndV[1];
	
					if (isInsideBounds((int) Math.round(topLeft.x + translateEndV[0]), (int) Math.round(topLeft.y)))
						newTopLeft.x += translateEndV[0];
	
					if (isInsideBounds((int) Math.round(bottomLeft.x), (int) Math.round(bottomLeft.y + translateStartV[1])))
						newBottomLeft.y += translateStartV[1];
	
					if (isInsideBounds((int) Math.round(bottomLeft.x + translateStartV[0]), (int) Math.round(bottomLeft.y)))
						newBottomLeft.x += translateStartV[0];
	

	
					newPoints = new CornerPoint[4];
	
					newPoints[0] = newTopLeft;
					newPoints[1] = newBottomLeft;
					newPoints[2] = topRight;
					newPoints[3] = bottomRight;
	
					if (pointsSeparated(newPoints)) {					
						topLeft = newTopLeft;
						bottomLeft = newBottomLeft;
					}					
	
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
	
					break;
				}		
			
				// The midpoints follow the corners after every move, whichever handle was dragged,
				// and invalidate schedules a redraw.
				midTop.x = (topLeft.x + topRight.x) / 2;
				midTop.y = (topLeft.y + topRight.y) / 2;
	
				midRight.x = (topRight.x + bottomRight.x) / 2;
				midRight.y = (topRight.y + bottomRight.y) / 2;
	
				midBottom.x = (bottomLeft.x + bottomRight.x) / 2;
				midBottom.y = (bottomLeft.y + bottomRight.y) / 2;
	
				midLeft.x = (bottomLeft.x + topLeft.x) / 2;
				midLeft.y = (bottomLeft.y + topLeft.y) / 2;			
			
				invalidate();
	
				break;
	
			case MotionEvent.ACTION_UP:
				// Validation runs only on release, so the warning and red border appear when the
				// finger lifts.
				validateCrop();			
	
				activeHandle = -1;				
								
				// Hiding the preview and clearing the handle end the gesture until the next press.
				showPreview = false;			
				invalidate();
				break;
			}
		}
		// Returning true for every event keeps the view receiving the rest of each gesture.
		return true;
	}

	/**
	 * Compares every pair of corners, diagonals included, and returns false if any two are within
	 * guideCircleWidth: with a radius of 20, points 15 and 10 apart give 225 + 100 = 325, not
	 * above 400, so they count as too close.
	 */
	boolean pointsSeparated(CornerPoint[] corners) {

		boolean separated = true;

		for (int i=0; i<corners.length; i++) {
			for (int j=i+1; j<corners.length; j++) {
				double x = Math.abs(corners[i].x - corners[j].x);				
				double y = Math.abs(corners[i].y - corners[j].y);
				
				separated = x * x + y * y <= guideCircleWidth * guideCircleWidth ?  false : separated;
				
			}
		}

		return separated;
	}
	
	double angleDifference(double[] v1, double[] v2) {
		// Smallest gap between two polar angles in degrees, from 0 to 180: 350 and 10 give 340,
		// which folds to 20.
		double diff = (Math.max(v1[1], v2[1]) - Math.min(v1[1], v2[1]));
		return Math.min(diff, 360 - diff);
	}
	
	
	double[] vectorBetween(CornerPoint p1, CornerPoint p2) {
		// Vector pointing from p1 to p2.
		return new double[] {p2.x - p1.x, p2.y - p1.y };
	}

	double[] polarToVector(double[] a) {
		// Converts {length, angle in degrees} back to x and y.
		double r = a[0];
		double a2 = a[1];
		return new double[] {r * Math.cos(toRadians(a2)), r * Math.sin(toRadians(a2))};		
	}
	
	/**
	 * Convert a cartesian vector to polar form: {length, angle in degrees}.
	 */
	double[] vectorToPolar(double[] v) {
		return new double[] { vectorLength(v), vectorAngle(v) };
	}
		
	
	double crossProduct(double[] v1, double[] v2) {
		// The z component of the 2D cross product; its sign tells which side of v1 the vector v2
		// lies on, with y growing downward on screen.
		return v1[0] * v2[1] - v1[1] * v2[0];
	}
		
	double vectorLength(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1]);
	}

	double vectorAngle(double[] v) {
		// atan2 gives -180 to 180 degrees, which is shifted into 0 to 359: (0,-1) gives -90,
		// stored as 270.
		return (toDegrees(Math.atan2(v[1], v[0])) + 360) % 360;
	}

	double toDegrees(double r) {
		double pi = Math.PI;
		return 180* r / pi;
	}

	double toRadians(double d) {
		double pi = Math.PI;
		return d * pi / 180;
	}

	double[] normalizeLength(double[] polarVector) {
		// A near-zero length yields {0,0}, so a collapsed side is treated as pointing at 0
		// degrees; otherwise the length becomes 1 and the angle is kept.
		if (polarVector[0] < 0.00000001) return new double[] {0, 0};
		return new double[] { 1, polarVector[1] };
	}

	double[] reverseDirection(double[] polarVector) {
		// Adds 180 degrees, wrapping at 360.
		return new double[] { polarVector[0], (polarVector[1] + 180) % 360 };
	}

	
	private double angleAt(CornerPoint vertex, CornerPoint p1, CornerPoint p2) {
		double angle = 0;
	
		// atan2 takes x before y here, measuring from the y axis, which leaves the difference
		// between the two directions unchanged; that difference is folded into 0 to 180. For
		// vertex (0,0) with neighbours (10,0) and (0,10), this gives 90 minus 0, so 90 degrees.
		angle = Math.abs(Math.toDegrees(
				Math.atan2(p1.x - vertex.x, p1.y - vertex.y) - 
				Math.atan2(p2.x - vertex.x, p2.y - vertex.y)));
			
		if (angle > 180) 
			angle = 360 - angle;
		
		return angle;
		
	}
	
	private boolean isInsideBounds(int x, int y) {
		
		boolean isInsideBounds = false;
		
		if (imageBounds != null) {		
		
			// Rect.contains excludes the right and bottom edges, so points on an edge are nudged
			// one pixel inward and tested again. Each nudge carries into the later checks and the
			// last test decides, so a point at the bottom-right corner passes after both
			// decrements; the result is false while imageBounds is null.
			isInsideBounds = imageBounds.contains(x, y);
		
			// Check for points lying on the bounds edges
			
			if (!isInsideBounds) {
				
				if (x == imageBounds.right) {
					x--;
					isInsideBounds = imageBounds.contains(x, y);			
				}
				
				if (y == imageBounds.bottom) {
					y--;
					isInsideBounds = imageBounds.contains(x, y);			
				}

				if (x == imageBounds.left) {
					x++;
					isInsideBounds = imageBounds.contains(x, y);			
				}


				if (y == imageBounds.top) {
					y++;
					isInsideBounds = imageBounds.contains(x, y);			
				}					
			}			
		}
		
		return isInsideBounds;		
	}

	public void applyCropPreset(int preset) {
		// Preset 1 stretches the crop over the whole image bounds and preset 0 restores the
		// snapshot, both passed to setCropRectangle as view coordinates. Any other value only
		// clears the warning and redraws, and nothing happens before bounds exist.
		if (imageBounds != null) {
			switch (preset) {
			case 1:
				setCropRectangle(new CornerPoint[] { new CornerPoint(imageBounds.left, imageBounds.top),
						new CornerPoint(imageBounds.right, imageBounds.top),
						new CornerPoint(imageBounds.right, imageBounds.bottom),
						new CornerPoint(imageBounds.left, imageBounds.bottom) });
				break;
			case 0:
				setCropRectangle(cornerPoints);
				break;
			}
	
			clearWarning();
	
	
			cropValid = true;
	
			midTop.x = (topLeft.x + topRight.x) / 2;
			midTop.y = (topLeft.y + topRight.y) / 2;
	
			midRight.x = (topRight.x + bottomRight.x) / 2;
			midRight.y = (topRight.y + bottomRight.y) / 2;
	
			midBottom.x = (bottomLeft.x + bottomRight.x) / 2;
			midBottom.y = (bottomLeft.y + bottomRight.y) / 2;
	
			midLeft.x = (bottomLeft.x + topLeft.x) / 2;
			midLeft.y = (bottomLeft.y + topLeft.y) / 2;
	
			invalidate();
		}
	}
		
	public boolean isCropValid() {
		// Querying a valid crop also restores the blue paints and cancels the toast.
		if (cropValid) clearWarning();
		return cropValid;
	}			
	
	public void clearWarning() {
		borderPaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
		linePaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
		
		cropFailToast.cancel();				
	}	
	
	public void resetCrop() {
		// Returns the view to its pre-load state: the corners become new zero points, and the
		// snapshot and bounds are cleared so the next getImageBoundary repeats the first-pass
		// placement. pendingResize stays set until setCropRectangle runs before bounds exist.
		borderPaint.setARGB(0xFF, 0x00, 0xAE, 0xEF);
		cornerPaint.setARGB(0x00, 0x6D, 0xCF, 0xF6);
		
		touchOrigin = new CornerPoint();
		unusedPoint = new CornerPoint();
		dragPoint = new CornerPoint();
		topLeft = new CornerPoint();
		topRight = new CornerPoint();
		bottomLeft = new CornerPoint();
		bottomRight = new CornerPoint();
		
		midTop = new CornerPoint();
		midBottom = new CornerPoint();
		midRight = new CornerPoint();
		midLeft = new CornerPoint();

		landscape = true;
		initialBoundsPending = true;		
		cropValid = true;
		
		scaleFactor = 1;
		
		rotationAngle = 0;
		
		imageBounds = null;
		
		cornerPoints = null;
				
		fullImageVisible = true;		
		useHeightScale = false;	
		
		activeHandle = -1;		
		pendingResize = true;		
		
		filterMask = null;
	}
	
	public int getRotationAngle() {
		// Java's remainder keeps the sign, so -90 stays -90 and is shifted to 270; the normalised
		// value is stored back into the field.
		if ((rotationAngle %= 360) < 0) rotationAngle = rotationAngle + 360;
		return rotationAngle;
	}
	
	/**
	 * Darkens the band between each edge of the image bounds and the crop by drawing four
	 * quadrilaterals. Which named corner lies nearest each edge depends on how far the image has
	 * been turned, so the pairing is chosen by the normalised angle; angles other than 0, 90, 180
	 * and 270 draw no shade.
	 */
	public void drawShade(Canvas canvas) {		
		
		int rotationAngle = getRotationAngle();
		
		Path shadePath = new Path();
		
		switch (rotationAngle) {
			case 0:				
				
				// Top band: from the bounds' top-left to its top-right, then back through the
				// crop's top-right and top-left corners; the left, bottom and right bands follow
				// the same pattern.
				shadePath.moveTo(imageBounds.left, imageBounds.top);
				shadePath.lineTo(imageBounds.right, imageBounds.top);				
				shadePath.lineTo(topRight.x, topRight.y);				
				shadePath.lineTo(topLeft.x, topLeft.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.top);

				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.top);		
				shadePath.lineTo(topLeft.x, topLeft.y);					
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);
				shadePath.lineTo(imageBounds.left, imageBounds.top);					
				
				canvas.drawPath(shadePath, shadePaint);					

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.bottom);			
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);								
				shadePath.lineTo(bottomRight.x, bottomRight.y);				
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.right, imageBounds.bottom);				
				shadePath.lineTo(bottomRight.x, bottomRight.y);							
				shadePath.lineTo(topRight.x, topRight.y);		
				shadePath.lineTo(imageBounds.right, imageBounds.top);			
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);					
				
				
				break;
			case 180:
				
				// At 180 degrees the named corners sit on the opposite sides, so the top band runs
				// through bottom-left and bottom-right.
				shadePath.moveTo(imageBounds.left, imageBounds.top);				
				shadePath.lineTo(imageBounds.right, imageBounds.top);				
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);				
				shadePath.lineTo(bottomRight.x, bottomRight.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.top);

				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.top);								
				shadePath.lineTo(bottomRight.x, bottomRight.y);				
				shadePath.lineTo(topRight.x, topRight.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);
				shadePath.lineTo(imageBounds.left, imageBounds.top);					
				
				canvas.drawPath(shadePath, shadePaint);					

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.bottom);			
				shadePath.lineTo(topRight.x, topRight.y);	
				shadePath.lineTo(topLeft.x, topLeft.y);
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.right, imageBounds.bottom);													
				shadePath.lineTo(topLeft.x, topLeft.y);
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);
				shadePath.lineTo(imageBounds.right, imageBounds.top);			
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);					
				
				break;				
			case 90:				
				
				// After a clockwise quarter turn, top-left and bottom-left lie along the top edge.
				shadePath.moveTo(imageBounds.left, imageBounds.top);				
				shadePath.lineTo(imageBounds.right, imageBounds.top);				
				shadePath.lineTo(topLeft.x, topLeft.y);				
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.top);

				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.top);								
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);				
				shadePath.lineTo(bottomRight.x, bottomRight.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);
				shadePath.lineTo(imageBounds.left, imageBounds.top);					
				
				canvas.drawPath(shadePath, shadePaint);					

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.bottom);			
				shadePath.lineTo(bottomRight.x, bottomRight.y);	
				shadePath.lineTo(topRight.x, topRight.y);
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.right, imageBounds.bottom);													
				shadePath.lineTo(topRight.x, topRight.y);
				shadePath.lineTo(topLeft.x, topLeft.y);
				shadePath.lineTo(imageBounds.right, imageBounds.top);			
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);					
				
			
				break;
			case 270:
				
				// After a counter-clockwise quarter turn, bottom-right and top-right lie along the
				// top edge.
				shadePath.moveTo(imageBounds.left, imageBounds.top);				
				shadePath.lineTo(imageBounds.right, imageBounds.top);				
				shadePath.lineTo(bottomRight.x, bottomRight.y);				
				shadePath.lineTo(topRight.x, topRight.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.top);

				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.top);								
				shadePath.lineTo(topRight.x, topRight.y);				
				shadePath.lineTo(topLeft.x, topLeft.y);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);
				shadePath.lineTo(imageBounds.left, imageBounds.top);					
				
				canvas.drawPath(shadePath, shadePaint);					

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.left, imageBounds.bottom);			
				shadePath.lineTo(topLeft.x, topLeft.y);	
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				shadePath.lineTo(imageBounds.left, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);

				shadePath = new Path();				
				shadePath.moveTo(imageBounds.right, imageBounds.bottom);													
				shadePath.lineTo(bottomLeft.x, bottomLeft.y);
				shadePath.lineTo(bottomRight.x, bottomRight.y);
				shadePath.lineTo(imageBounds.right, imageBounds.top);			
				shadePath.lineTo(imageBounds.right, imageBounds.bottom);				
				canvas.drawPath(shadePath, shadePaint);	
				
				break;
		}		
	}	
		
	
}
