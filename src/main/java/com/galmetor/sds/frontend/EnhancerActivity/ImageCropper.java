/*
 * Shows a bitmap in an ImageView and lets the user shape a four-cornered crop quad over it, then
 * maps that quad back to bitmap pixels. Images enter through applyRotation or setRotatedImage,
 * which rotate them and pad them with a solid border. setCropRectangle seeds the corners, and the
 * first draw computes imageBounds, the view-space rectangle of the picture inside that border, and
 * shifts the corners onto it. Touches drag one of eight handles (four corners, four edge
 * midpoints), ACTION_UP runs the shape checks in validateCropShape, and getCropRectangle converts
 * the corners to bitmap coordinates. Quarter turns through setImageRotation rotate the corners
 * about the view centre and rescale them, and most changes to the shared corner fields end by
 * rebuilding the four midpoints that hit tests and drawing read.
 */
package com.galmetor.sds.frontend.EnhancerActivity;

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

/**
 * Crop handles live in the corner fields in view pixels while the user edits, and the midpoint
 * fields are rebuilt from them by averaging. resetState returns the view to its first-layout state
 * so that a new image is laid out and seeded afresh.
 */
public class ImageCropper extends ImageView {
    private Paint borderPaint;
    private Paint guidePaint;
    private Paint circlePaint;
    private Paint backgroundPaint;
    private Paint overlayPaint;
    private Paint previewPaint;
    /**
     * Radius in pixels of the magnifier circle drawn while a corner handle is dragged, read from a
     * dimension resource.
     */
    private int previewRadius;
    /**
     * Radius of each handle circle; it also sets the minimum gap between corners in
     * arePointsSeparated, the touch hit radius guideRadius*3+10 and the default border width
     * guideRadius+20.
     */
    private int guideRadius;
    private int guideLineLength;
    private int viewWidth;
    private int viewHeight;
    /**
     * Factor by which setImageRotation scales the crop points about the view centre: the ratio of
     * the sideways fit scale to the upright one, inverted on the way back. While sideways it also
     * divides the output scale in getCropRectangle.
     */
    float zoomFactor = 1;

    /**
     * Width and height of the last bitmap rotated in applyRotation, measured before the border is
     * added; getBitmapWidth and getBitmapHeight swap them while sideways.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * View size divided by image size on each axis, set by updateScales; the smaller of the two is
     * the uniform scale at which the bordered image fits the view.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * Size of the bordered bitmap from applyRotation; setRotatedImage and setImageRotation leave
     * these unchanged.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Upright fit scale, min(scaleX, scaleY), captured in setImageRotation to form zoomFactor.
     */
    private float baseScale;

    /**
     * Handle being dragged: -1 for none, even codes 0, 2, 4, 6 for the corners clockwise from top
     * left, odd codes 1, 3, 5, 7 for the edge midpoints between them.
     */
    private int activeHandle = -1;
    /**
     * Direction code of the latest setImageRotation call, read by rotateCropPoints to pick the
     * angle.
     */
    private int rotationIndex;
    /**
     * Running total of quarter turns in degrees; it can leave the 0 to 359 range until
     * getRotationAngle folds it back.
     */
    int rotationAngle;
    /**
     * Flips on every setImageRotation call, so it is true after an even number of calls since
     * construction or resetState.
     */
    private boolean uprightOrientation = true;
    /**
     * Set while a corner handle is being dragged so that draw renders the magnifier; ACTION_UP
     * clears it.
     */
    private boolean showPreview = false;
    /**
     * True until the first getImageBoundary with a drawable. While it is true, setCropRectangle
     * scales incoming points from image to view pixels, and getImageBoundary then shifts them onto
     * imageBounds.
     */
    private boolean needsInitialLayout = true;
    /**
     * Cleared when the picture is limited by the view height while upright; getCropRectangle then
     * derives its scale from heights.
     */
    private boolean fitsInBounds;
    /**
     * Set by setImageRotation when fitsInBounds is false; getCropRectangle then scales by height
     * as well.
     */
    private boolean rotated=false;
    /**
     * Result of the latest shape check; callers read it through isCropValid.
     */
    private boolean cropValid = true;
    /**
     * When true, the next notifyCropChanged reports to the activity and clears it; resetState sets
     * it again.
     */
    private boolean pendingUpdate = true;
    /**
     * Set by resetState. While it is true, the initial layout skips the full-bounds preset on an
     * invalid shape, and setCropRectangle calls onSizeChanged with the current size. The
     * initial-layout scaling in setCropRectangle clears it.
     */
    private boolean needsResize;

    /**
     * Finger position at the previous touch event; each ACTION_MOVE measures its delta from here
     * and then moves it to the current position, so deltas are incremental.
     */
    CropPoint touchPoint;
    CropPoint anchorPoint;
    /**
     * Screen position of the dragged corner, which the magnifier centres on.
     */
    CropPoint dragPoint;
    /**
     * The four corner handles in view pixels. Rotation and edge drags replace them with new
     * objects, and after a quarter turn the point held in topLeft no longer sits at the top left
     * of the screen.
     */
    CropPoint topLeft;
    CropPoint bottomLeft;
    CropPoint topRight;
    CropPoint bottomRight;
    /**
     * Edge midpoints, each the average of its two neighbouring corners, recomputed after corner
     * changes rather than moved on their own.
     */
    CropPoint topMid;
    CropPoint bottomMid ;
    CropPoint rightMid ;
    CropPoint leftMid;

    /**
     * Reused by every draw for the crop outline and reset before being rebuilt.
     */
    private Path cropPath;
    private Bitmap cachedBitmap;
    /**
     * View-space rectangle of the picture inside its border, computed by getImageBoundary; it is
     * null until then and again after resetState. clampCropToBounds, the overlay in draw and
     * notifyCropChanged read it without a null check.
     */
    private Rect imageBounds = null;
    /**
     * The bordered bitmap last prepared; applyRotation recycles the previous one before replacing
     * it.
     */
    private Bitmap currentImage;
    private final Context context;
    /**
     * Snapshot of the four corners taken at initial layout, ordered TL, TR, BR, BL; preset 0
     * restores it, and rotation turns and scales it together with the live corners.
     */
    CropPoint[] cropCorners;
    /**
     * Receives setUncropVisible from notifyCropChanged; it must be set through setActivity before
     * the first draw outside editing mode.
     */
    private PageEnhancerActivity activity;
    /**
     * Border width in bitmap pixels added around each image; getImageBoundary converts it to view
     * pixels and getCropRectangle adds it back.
     */
    private int borderPadding;
    /**
     * Created once in initialize; rejections show it and hideWarning cancels it.
     */
    private Toast cropToast;

    /**
     * Both constructors finish with initialize, which needs the view's resources for the toast
     * text and the handle dimensions.
     */
    public ImageCropper(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public ImageCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }
    /**
     * Unless skipApplyingCrop is set, this rotates inputBitmap by angle, pads the result with
     * borderPadding on every side into currentImage, and records both sizes: imageWidth and
     * imageHeight with the border, scaledWidth and scaledHeight without it. Example: 1000x800
     * turned by 90 gives 800x1000, and a 40-pixel border makes imageWidth 880 and imageHeight
     * 1080. It returns the rotated bitmap without the border and displays nothing. With
     * skipApplyingCrop it displays the existing currentImage and returns inputBitmap untouched.
     * Both paths refresh the fit scales.
     */
    public Bitmap applyRotation(Bitmap inputBitmap, int angle, boolean skipApplyingCrop) {
        if (!skipApplyingCrop) {
            // Recycles the previous bitmap; anything still holding it, such as the view's
            // drawable, must not draw it afterwards.
            if (currentImage != null) {
                currentImage.recycle();
            }

            currentImage = inputBitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // Filtering is enabled for the rotated pixels; for 90 or 270 degrees the width and
            // height trade places.
            inputBitmap = Bitmap.createBitmap(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), matrix, true);

            currentImage = addBorder(inputBitmap, borderPadding);
            imageWidth = currentImage.getWidth();
            imageHeight = currentImage.getHeight();

            scaledWidth = inputBitmap.getWidth();
            scaledHeight = inputBitmap.getHeight();
        }

        if (skipApplyingCrop)
            setImageBitmap(currentImage);

        // Uses viewWidth and viewHeight, so onSizeChanged must have run for the scales to mean
        // anything; before that both sizes are zero and so are the scales.
        updateScales();

        return inputBitmap;
    }

    /**
     * Rotates image by angle, adds the border and displays it as currentImage without touching
     * imageWidth, imageHeight or the scales, unlike applyRotation.
     */
    public void setRotatedImage(Bitmap image, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        image = addBorder(image, borderPadding);
        setImageBitmap(image);
        currentImage = image;
    }    public Bitmap getCurrentImage() {
        return currentImage;
    }

    /**
     * The fit scale is the smaller axis ratio, so the whole bordered image fits. Example: a
     * 540x1000 view and a 1080x880 image give scaleX 0.5 and scaleY about 1.136; the fit scale 0.5
     * yields bounds of 540x440. Only the two scale fields are kept; the bound sizes are just
     * logged.
     */
    private void updateScales() {
        scaleX = (float) viewWidth / imageWidth;
        scaleY = (float) viewHeight / imageHeight;
        Log.d("ImageCropper", "setScales: width scale: " + scaleX);
        Log.d("ImageCropper", "setScales: height scale: " + scaleY);


        int imgBoundW = (int) (Math.min(scaleX, scaleY) * imageWidth);
        int imgBoundH = (int) (Math.min(scaleX, scaleY) * imageHeight);

        Log.d("ImageCropper", "imgBoundW : " + imgBoundW);
        Log.d("ImageCropper", "imgBoundH: " + imgBoundH);
    }

    /**
     * direction is a code: 0 turns -90 degrees and 1 turns +90 degrees. Any other value
     * leaves the matrix as identity, yet the orientation toggling below still runs.
     */
    public void setImageRotation(int direction) {
        // Stored for rotateCropPoints, which runs later in this method and reads the same code.
        rotationIndex = direction;
        Matrix rotationMatrix = new Matrix();
        float scaledUpright;
        float scaledHorizontal;
        float scaledScale = 0;
        Bitmap rotatedImage;
        // Reset here so that a call made while sideways logs zero; only the upright branch sets
        // it.
        baseScale = 0;

        switch (direction) {
            case 0:
                rotationAngle -= 90;
                rotationMatrix.postRotate(-90);
                break;
            case 1:
                rotationAngle += 90;
                rotationMatrix.postRotate(90);
                break;
        }

        // Records that a height-limited picture was turned, which switches getCropRectangle to
        // height-based scaling.
        if (!fitsInBounds)
            rotated = true;

        // Turns the displayed bitmap, which already carries its border, so no new border is added;
        // a bitmap must be displayed, since getLastImage's result is dereferenced.
        rotatedImage = Bitmap.createBitmap(getLastImage(), 0, 0, getLastImage().getWidth(), getLastImage().getHeight(), rotationMatrix, true);

        setImageBitmap(rotatedImage);
        currentImage = rotatedImage;

        // Going sideways: after a quarter turn the image's width and height trade places, so the
        // new fit scale divides the view width by imageHeight and the view height by imageWidth.
        // Example: with a 540x1000 view and a 1080x880 image the upright fit is min(0.5, 1.136) =
        // 0.5 and the sideways fit is min(540/880, 1000/1080) = min(0.614, 0.926) = 0.614, so
        // zoomFactor becomes about 1.227.
        if (uprightOrientation) {
            scaledUpright = (float) viewWidth / imageHeight;
            scaledHorizontal = (float) viewHeight / imageWidth;

            Log.d("ImageCropper", "rotate: width scale: " + scaledUpright);
            Log.d("ImageCropper", "rotate: height scale: " + scaledHorizontal);
            scaledScale = Math.min(scaledUpright, scaledHorizontal);
            baseScale = Math.min(scaleX, scaleY);
            zoomFactor = scaledScale / baseScale;
            uprightOrientation = false;
        } else {
            // Coming back upright, the crop points must shrink by the ratio they grew, so the
            // factor is inverted: 1.227 becomes about 0.815 in the example above.
            zoomFactor = 1f / zoomFactor;
            uprightOrientation = true;
        }

        Log.d("ScaleX",""+scaledScale);
        Log.d("ScaleY",""+baseScale);
        Log.d("Scaled",""+zoomFactor);
        // Bounds for the turned drawable must be computed before the final clamp, which keeps the
        // rotated and rescaled corners inside them.
        getImageBoundary();
        rotateCropPoints();
        scaleCropPoints();
        clampCropToBounds();



        cachedBitmap = null;
    }

    /**
     * Bitmap behind the current drawable, or null when none is set; any drawable present is cast
     * to BitmapDrawable, as setImageBitmap provides.
     */
    public Bitmap getLastImage() {
        if (getDrawable() != null)
            return ((BitmapDrawable) getDrawable()).getBitmap();
        else
            return null;
    }

    /**
     * Width of the unbordered rotated bitmap as it is now shown: after an odd number of quarter
     * turns the stored width and height trade roles.
     */
    public int getBitmapWidth() {
        return uprightOrientation ? scaledWidth : scaledHeight;
    }

    public int getBitmapHeight() {
        return uprightOrientation ? scaledHeight : scaledWidth;
    }

    /**
     * Turns every corner and every cropCorners entry about the view centre by a quarter turn,
     * using x' = cos·dx − sin·dy + cx and y' = sin·dx + cos·dy + cy, with dx and dy measured from
     * the centre. Because screen y grows downward, +90 degrees (code 1) turns points clockwise on
     * screen. Example: a 540x1000 view has centre (270, 500); with code 1 the point (20, 300) maps
     * to (270 + 200, 500 − 250) = (470, 250). Any other code leaves the angle zero and the points
     * in place.
     */
    private void rotateCropPoints() {
        float angle = 0;

        switch (rotationIndex) {
            case 0:
                angle = -(float) Math.PI / 2;
                break;
            case 1:
                angle = (float) Math.PI / 2;
                break;
        }

        // New objects are built so that every output uses the original coordinates; updating a
        // corner in place would feed the already rotated x into its y formula.
        CropPoint translatedTL = new CropPoint();
        CropPoint translatedTR = new CropPoint();
        CropPoint translatedBL = new CropPoint();
        CropPoint translatedBR = new CropPoint();

        // The centre uses integer division, so an odd view width or height puts it half a pixel
        // low.
        translatedTL.coordX = (float) (Math.cos(angle) * (topLeft.coordX - getWidth() / 2) - Math.sin(angle) * (topLeft.coordY - getHeight() / 2) + getWidth() / 2);
        translatedTL.coordY = (float) (Math.sin(angle) * (topLeft.coordX - getWidth() / 2) + Math.cos(angle) * (topLeft.coordY - getHeight() / 2) + getHeight() / 2);


        translatedTR.coordX = (float) (Math.cos(angle) * (topRight.coordX - getWidth() / 2) - Math.sin(angle) * (topRight.coordY - getHeight() / 2) + getWidth() / 2);
        translatedTR.coordY = (float) (Math.sin(angle) * (topRight.coordX - getWidth() / 2) + Math.cos(angle) * (topRight.coordY - getHeight() / 2) + getHeight() / 2);

        translatedBL.coordX = (float) (Math.cos(angle) * (bottomLeft.coordX - getWidth() / 2) - Math.sin(angle) * (bottomLeft.coordY - getHeight() / 2) + getWidth() / 2);
        translatedBL.coordY = (float) (Math.sin(angle) * (bottomLeft.coordX - getWidth() / 2) + Math.cos(angle) * (bottomLeft.coordY - getHeight() / 2) + getHeight() / 2);

        translatedBR.coordX = (float) (Math.cos(angle) * (bottomRight.coordX - getWidth() / 2) - Math.sin(angle) * (bottomRight.coordY - getHeight() / 2) + getWidth() / 2);
        translatedBR.coordY = (float) (Math.sin(angle) * (bottomRight.coordX - getWidth() / 2) + Math.cos(angle) * (bottomRight.coordY - getHeight() / 2) + getHeight() / 2);

        topLeft = translatedTL;
        topRight = translatedTR;
        bottomLeft = translatedBL;
        bottomRight = translatedBR;

        // cropCorners must already exist, which holds once getImageBoundary has completed an
        // initial layout.
        for (int i = 0; i < cropCorners.length; i++) {
            CropPoint translatedPoint = new CropPoint();

            translatedPoint.coordX = (float) (Math.cos(angle) * (cropCorners[i].coordX - getWidth() / 2) - Math.sin(angle) * (cropCorners[i].coordY - getHeight() / 2) + getWidth() / 2);
            translatedPoint.coordY = (float) (Math.sin(angle) * (cropCorners[i].coordX - getWidth() / 2) + Math.cos(angle) * (cropCorners[i].coordY - getHeight() / 2) + getHeight() / 2);

            cropCorners[i] = translatedPoint;
        }
    }

    /**
     * Scales every corner and cropCorners entry by zoomFactor about the view centre: multiplying
     * by zoomFactor scales about the origin, and subtracting centre·(zoomFactor − 1) moves the
     * fixed point back to the centre, giving c + z(p − c). Example: centre (270, 500), z 1.227 and
     * p (470, 250) give about (515.4, 193.3). The midpoints are rebuilt from the new corners at
     * the end.
     */
    private void scaleCropPoints() {
        CropPoint center = new CropPoint();

        center.coordX = getWidth() / 2;
        center.coordY = getHeight() / 2;
        Log.d("Rotation",""+rotationAngle);
        topLeft.coordX *= zoomFactor;
        topLeft.coordY *= zoomFactor;

        bottomLeft.coordX *= zoomFactor;
        bottomLeft.coordY *= zoomFactor;

        topRight.coordX *= zoomFactor;
        topRight.coordY *= zoomFactor;

        bottomRight.coordX *= zoomFactor;
        bottomRight.coordY *= zoomFactor;

        CropPoint translation = new CropPoint();

        translation.coordX = center.coordX * zoomFactor;
        translation.coordY = center.coordY * zoomFactor;

        float translatedCenterX = translation.coordX - center.coordX;
        float translatedCenterY = translation.coordY - center.coordY;

        topLeft.coordX -= translatedCenterX;
        topLeft.coordY -= translatedCenterY;

        bottomLeft.coordX -= translatedCenterX;
        bottomLeft.coordY -= translatedCenterY;

        topRight.coordX -= translatedCenterX;
        topRight.coordY -= translatedCenterY;

        bottomRight.coordX -= translatedCenterX;
        bottomRight.coordY -= translatedCenterY;

        for (int i = 0; i < cropCorners.length; i++) {
            cropCorners[i].coordX *= zoomFactor;
            cropCorners[i].coordY *= zoomFactor;

            cropCorners[i].coordX -= translatedCenterX;
            cropCorners[i].coordY -= translatedCenterY;
        }
        topMid.coordX = (topLeft.coordX + topRight.coordX) / 2;
        topMid.coordY = (topLeft.coordY + topRight.coordY) / 2;

        rightMid.coordX = (topRight.coordX + bottomRight.coordX) / 2;
        rightMid.coordY = (topRight.coordY + bottomRight.coordY) / 2;

        bottomMid.coordX = (bottomLeft.coordX + bottomRight.coordX) / 2;
        bottomMid.coordY = (bottomLeft.coordY + bottomRight.coordY) / 2;

        leftMid.coordX = (bottomLeft.coordX + topLeft.coordX) / 2;
        leftMid.coordY = (bottomLeft.coordY + topLeft.coordY) / 2;
    }

    /**
     * Pulls each corner's x into [left, right] and its y into [top, bottom] of imageBounds, edges
     * included; a corner already inside is untouched. It needs imageBounds set, does not refresh
     * the midpoints and leaves cropCorners as they are. Example: with bounds (20, 300, 520, 700)
     * the corner (560, 740) becomes (520, 700).
     */
    private void clampCropToBounds() {
        topLeft.coordX = Math.max(imageBounds.left, topLeft.coordX);
        topLeft.coordX = Math.min(imageBounds.right, topLeft.coordX);
        topLeft.coordY = Math.max(imageBounds.top, topLeft.coordY);
        topLeft.coordY = Math.min(imageBounds.bottom, topLeft.coordY);

        topRight.coordX = Math.max(imageBounds.left, topRight.coordX);
        topRight.coordX = Math.min(imageBounds.right, topRight.coordX);
        topRight.coordY = Math.max(imageBounds.top, topRight.coordY);
        topRight.coordY = Math.min(imageBounds.bottom, topRight.coordY);

        bottomLeft.coordX = Math.max(imageBounds.left, bottomLeft.coordX);
        bottomLeft.coordX = Math.min(imageBounds.right, bottomLeft.coordX);
        bottomLeft.coordY = Math.max(imageBounds.top, bottomLeft.coordY);
        bottomLeft.coordY = Math.min(imageBounds.bottom, bottomLeft.coordY);

        bottomRight.coordX = Math.max(imageBounds.left, bottomRight.coordX);
        bottomRight.coordX = Math.min(imageBounds.right, bottomRight.coordX);
        bottomRight.coordY = Math.max(imageBounds.top, bottomRight.coordY);
        bottomRight.coordY = Math.min(imageBounds.bottom, bottomRight.coordY);
    }

    /**
     * On return, cropValid true means the quad passed every check, and false means it was
     * rejected. A rejection turns border and guides red and shows the toast. Nothing changes when
     * imageBounds is null.
     */
    private void validateCropShape() {
        // Each check below can only clear cropValid; the first failure turns the paints red and
        // shows the toast, and the later steps are then skipped or find cropValid already false.
        if (imageBounds != null) {//:::::::::::::::::::::::::::::::::::::::::::::::::::::Intersection Check
            cropValid = true;
            double topBottomDenominator;
            double leftRightDenominator;
            double xIntersection;
            double yIntersection;
            // Intersection of the infinite lines through the top edge and the bottom edge, by the
            // two-line determinant formula; if those lines cross inside the picture, the edges
            // taper to a point or twist across each other within it. Parallel edges make the
            // denominator zero, and a non-zero numerator then gives an infinite double whose int
            // cast is Integer.MAX_VALUE or MIN_VALUE, which lies outside the bounds.
            topBottomDenominator = (topLeft.coordX - topRight.coordX) * (bottomLeft.coordY - bottomRight.coordY) - (topLeft.coordY - topRight.coordY) * (bottomLeft.coordX - bottomRight.coordX);

            xIntersection = (((bottomLeft.coordX - bottomRight.coordX) * (topLeft.coordX * topRight.coordY - topLeft.coordY * topRight.coordX)) - ((topLeft.coordX - topRight.coordX) * (bottomLeft.coordX * bottomRight.coordY - bottomLeft.coordY * bottomRight.coordX))) / (topBottomDenominator);
            yIntersection = (((bottomLeft.coordY - bottomRight.coordY) * (topLeft.coordX * topRight.coordY - topLeft.coordY * topRight.coordX)) - ((topLeft.coordY - topRight.coordY) * (bottomLeft.coordX * bottomRight.coordY - bottomLeft.coordY * bottomRight.coordX))) / (topBottomDenominator);


            // Rect.contains excludes the right and bottom lines, so a crossing exactly on them
            // does not count as inside.
            if (imageBounds.contains((int) xIntersection, (int) yIntersection)) {
                borderPaint.setARGB(255, 255, 0, 0);
                guidePaint.setARGB(255, 255, 0, 0);
                cropToast.show();
                cropValid = false;
            } else {
                borderPaint.setARGB(255, 0, 174, 239);
                guidePaint.setARGB(255, 0, 174, 239);

                // Same test for the lines through the left and right edges.
                leftRightDenominator = (topLeft.coordX - bottomLeft.coordX) * (topRight.coordY - bottomRight.coordY) - (topLeft.coordY - bottomLeft.coordY) * (topRight.coordX - bottomRight.coordX);

                xIntersection = (((topRight.coordX - bottomRight.coordX) * (topLeft.coordX * bottomLeft.coordY - topLeft.coordY * bottomLeft.coordX)) - ((topLeft.coordX - bottomLeft.coordX) * (topRight.coordX * bottomRight.coordY - topRight.coordY * bottomRight.coordX))) / (leftRightDenominator);
                yIntersection = (((topRight.coordY - bottomRight.coordY) * (topLeft.coordX * bottomLeft.coordY - topLeft.coordY * bottomLeft.coordX)) - ((topLeft.coordY - bottomLeft.coordY) * (topRight.coordX * bottomRight.coordY - topRight.coordY * bottomRight.coordX))) / (leftRightDenominator);


                if (imageBounds.contains((int) xIntersection, (int) yIntersection)) {
                    borderPaint.setARGB(255, 255, 0, 0);
                    guidePaint.setARGB(255, 255, 0, 0);
                    cropToast.show();
                    cropValid = false;
                } else {
                    borderPaint.setARGB(255, 0, 174, 239);
                    guidePaint.setARGB(255, 0, 174, 239);
                    // An interior angle above 135 degrees at any corner rejects the quad; each
                    // call passes a corner and its two neighbours. A rectangle has four 90-degree
                    // angles, and pushing one corner toward the line joining its neighbours drives
                    // that angle toward 180.
                    if (angleAt(topLeft, topRight, bottomLeft) > 135 || angleAt(bottomRight, topRight, bottomLeft) > 135 || angleAt(topRight, bottomRight, topLeft) > 135
                            || angleAt(bottomLeft, topLeft, bottomRight) > 135) {
                        borderPaint.setARGB(255, 255, 0, 0);
                        guidePaint.setARGB(255, 255, 0, 0);
                        cropToast.show();
                        cropValid = false;
                    }
                }
            }

            //:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::Width/Height Check
            if (cropValid) {
                // Edge lengths are taken as the larger of the horizontal and vertical spans, not
                // the Euclidean length. A quad fails when one opposite edge is more than four
                // times the other: top 400 and bottom 90 gives 90·4 = 360 < 400, a rejection,
                // while bottom 100 passes because 400 < 400 is false.
                float topWidth = Math.max(Math.abs(topLeft.coordX - topRight.coordX), Math.abs(topLeft.coordY - topRight.coordY));
                float bottomWidth = Math.max(Math.abs(bottomLeft.coordX - bottomRight.coordX), Math.abs(bottomLeft.coordY - bottomRight.coordY));

                float leftHeight = Math.max(Math.abs(topLeft.coordY - bottomLeft.coordY), Math.abs(topLeft.coordX - bottomLeft.coordX));
                float rightHeight = Math.max(Math.abs(topRight.coordY - bottomRight.coordY), Math.abs(topRight.coordX - bottomRight.coordX));

                if (Math.min(topWidth, bottomWidth) * 4 < Math.max(topWidth, bottomWidth)) {
                    borderPaint.setARGB(255, 255, 0, 0);
                    guidePaint.setARGB(255, 255, 0, 0);
                    cropToast.show();
                    cropValid = false;
                } else if (Math.min(leftHeight, rightHeight) * 4 < Math.max(leftHeight, rightHeight)) {
                    borderPaint.setARGB(255, 255, 0, 0);
                    guidePaint.setARGB(255, 255, 0, 0);
                    cropToast.show();
                    cropValid = false;
                }
            }

        }
    }

    /**
     * Returns the angle at point between the rays to its two neighbours, folded into 0 to 180
     * degrees. atan2 receives x and y swapped, which mirrors both ray angles alike and leaves the
     * size of their difference intact. Example: point (0, 0) with neighbours (1, 0) and (0, 1)
     * gives atan2(1, 0) = 90 and atan2(0, 1) = 0 degrees, so 90; a raw difference of 270 would
     * fold to 90.
     */
    private double angleAt(CropPoint point, CropPoint firstNeighbourg, CropPoint secondNeighbourg) {
        double angle = Math.toDegrees(Math.atan2(firstNeighbourg.coordX - point.coordX, firstNeighbourg.coordY - point.coordY) - Math.atan2(secondNeighbourg.coordX - point.coordX, secondNeighbourg.coordY - point.coordY));
        return Math.abs(angle) > 180 ? 360 - Math.abs(angle) : Math.abs(angle);
    }

    ;

    /**
     * Draws the image; then, outside editing mode, the dimmed surround, the handles and the crop
     * outline; and last the magnifier while a corner is dragged. imageBounds is computed on demand
     * here, which fills it only when both currentImage and a drawable exist, and the overlay reads
     * it directly.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (imageBounds == null) getImageBoundary();
        // PageEnhancerActivity.editingMode is a static flag shared by every instance; while it is
        // set, neither handles nor overlay are drawn, and onTouchEvent ignores touches.
        if (!PageEnhancerActivity.editingMode) {


            // The bounds rectangle and the crop quad go into one path with even-odd filling, so
            // only the region inside the bounds but outside the quad is filled, with
            // half-transparent black (alpha 0x80).
            Path backgroundPath = new Path();
            backgroundPath.moveTo(imageBounds.left, imageBounds.top);
            backgroundPath.lineTo(imageBounds.right, imageBounds.top);
            backgroundPath.lineTo(imageBounds.right, imageBounds.bottom);
            backgroundPath.lineTo(imageBounds.left, imageBounds.bottom);
            backgroundPath.lineTo(imageBounds.left, imageBounds.top);

            Path selectionPath = new Path();

            backgroundPath.moveTo(topLeft.coordX, topLeft.coordY);
            backgroundPath.lineTo(topRight.coordX, topRight.coordY);
            backgroundPath.lineTo(bottomRight.coordX, bottomRight.coordY);
            backgroundPath.lineTo(bottomLeft.coordX, bottomLeft.coordY);
            backgroundPath.lineTo(topLeft.coordX, topLeft.coordY);

            backgroundPath.addPath(selectionPath);
            backgroundPath.setFillType(Path.FillType.EVEN_ODD);

            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(0x80000000);

            canvas.drawPath(backgroundPath, backgroundPaint);

            // Reports the cropped state to the activity once per pendingUpdate, so the activity
            // must be set by now.
            notifyCropChanged();

            // circlePaint has zero alpha, so each handle shows only as the borderPaint ring, which
            // turns red after a failed check.
            canvas.drawCircle(topLeft.coordX, topLeft.coordY, guideRadius, circlePaint);
            canvas.drawCircle(topLeft.coordX, topLeft.coordY, guideRadius, borderPaint);

            canvas.drawCircle(bottomLeft.coordX, bottomLeft.coordY, guideRadius, circlePaint);
            canvas.drawCircle(bottomLeft.coordX, bottomLeft.coordY, guideRadius, borderPaint);

            canvas.drawCircle(topRight.coordX, topRight.coordY, guideRadius, circlePaint);
            canvas.drawCircle(topRight.coordX, topRight.coordY, guideRadius, borderPaint);

            canvas.drawCircle(bottomRight.coordX, bottomRight.coordY, guideRadius, circlePaint);
            canvas.drawCircle(bottomRight.coordX, bottomRight.coordY, guideRadius, borderPaint);

            canvas.drawCircle(topMid.coordX, topMid.coordY, guideRadius, circlePaint);
            canvas.drawCircle(topMid.coordX, topMid.coordY, guideRadius, borderPaint);

            canvas.drawCircle(bottomMid.coordX, bottomMid.coordY, guideRadius, circlePaint);
            canvas.drawCircle(bottomMid.coordX, bottomMid.coordY, guideRadius, borderPaint);

            canvas.drawCircle(leftMid.coordX, leftMid.coordY, guideRadius, circlePaint);
            canvas.drawCircle(leftMid.coordX, leftMid.coordY, guideRadius, borderPaint);

            canvas.drawCircle(rightMid.coordX, rightMid.coordY, guideRadius, circlePaint);
            canvas.drawCircle(rightMid.coordX, rightMid.coordY, guideRadius, borderPaint);

            // cropPath is the field reused across frames, so it is reset before the quad is traced
            // again.
            cropPath.reset();

            cropPath.moveTo(topLeft.coordX, topLeft.coordY);
            cropPath.lineTo(topRight.coordX, topRight.coordY);
            cropPath.lineTo(bottomRight.coordX, bottomRight.coordY);
            cropPath.lineTo(bottomLeft.coordX, bottomLeft.coordY);
            cropPath.lineTo(topLeft.coordX, topLeft.coordY);

            canvas.drawPath(cropPath, borderPaint);
            canvas.drawPath(cropPath, circlePaint);
        }

        // The magnifier sits in the top-left corner, inset by 10 pixels; when the dragged point
        // comes within previewRadius + 10 of its centre, it moves to the bottom-right corner
        // instead.
        if (showPreview) {
            int previewCircleX = previewRadius + 10;
            int previewCircleY = previewRadius + 10;

            if (isWithinRadius(dragPoint.coordX, dragPoint.coordY, previewCircleX, previewCircleY, previewRadius + 10)) {
                previewCircleX = getWidth() - previewRadius - 10;
                previewCircleY = getHeight() - previewRadius - 10;
            }

            Matrix matrix = new Matrix();

            matrix.reset();

            // The shader maps the bitmap so that the pixel under dragPoint lands at the circle's
            // centre: dragPoint is converted to bitmap coordinates through the inverse image
            // matrix, translated to the origin, then moved to the circle's centre. No scale is
            // applied, so the magnifier shows bitmap pixels one to one, which enlarges them
            // whenever the image is displayed shrunk.
            CropPoint converted = toImageCoords(dragPoint);

            matrix.preTranslate(-converted.coordX, -converted.coordY);
            matrix.postTranslate(previewCircleX, previewCircleY);

            // CLAMP repeats the edge pixels wherever the circle extends past the bitmap.
            BitmapShader previewShader = new BitmapShader(((BitmapDrawable) getDrawable()).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            previewShader.setLocalMatrix(matrix);

            previewPaint.setShader(previewShader);

            canvas.drawCircle(previewCircleX, previewCircleY, previewRadius, previewPaint);
            canvas.drawCircle(previewCircleX, previewCircleY, previewRadius, borderPaint);
            // Crosshair lines reach guideLineLength to each side and cross at the point under the
            // handle.
            canvas.drawLine(previewCircleX - guideLineLength, previewCircleY, previewCircleX + guideLineLength, previewCircleY, guidePaint);
            canvas.drawLine(previewCircleX, previewCircleY - guideLineLength, previewCircleX, previewCircleY + guideLineLength, guidePaint);
        }
    }

    /**
     * Maps a view point into bitmap pixels by inverting the ImageView's image matrix, then
     * truncates both coordinates to whole pixels.
     */
    private CropPoint toImageCoords(CropPoint crop) {
        float[] floatPoint = new float[2];
        floatPoint[0] = crop.coordX;
        floatPoint[1] = crop.coordY;

        Matrix invertedMatrix = new Matrix();

        getImageMatrix().invert(invertedMatrix);
        invertedMatrix.mapPoints(floatPoint);
        if (floatPoint != null && floatPoint.length > 1)
            return new CropPoint((int) floatPoint[0], (int) floatPoint[1]);
        else
            return null;
    }

    /**
     * Returns a new bitmap larger by twice borderSize in each direction, filled with
     * backgroundPaint's colour (black from initialize) and with bmp drawn at offset (borderSize,
     * borderSize). Example: 1000x800 with borderSize 40 becomes 1080x880. A zero borderSize still
     * produces a copy.
     */
    private Bitmap addBorder(Bitmap bmp, int borderSize) {
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(backgroundPaint.getColor());
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }

    /**
     * Fits the drawable into the view with its aspect ratio kept, centred, and stores the
     * picture's area inside the border as imageBounds. On the first call with a drawable it also
     * moves the seeded corners onto that area, snapshots them and checks their shape. The
     * midpoints are rebuilt at the end of every call, with or without a drawable.
     */
    private void getImageBoundary() {
        if (currentImage != null && getDrawable() != null) {
            // The drawable's bounds supply the bordered image's size; everything below is integer
            // arithmetic, so the results are truncated.
            imageBounds = getDrawable().getBounds();

            int fitHeight = imageBounds.height();
            int fitWidth = imageBounds.width();
            fitsInBounds= true;
            // A zero height leaves imageBounds as the raw drawable bounds.
            if (fitHeight != 0) {
                int viewW = getWidth();
                // Height the picture would have if scaled to the full view width; if that exceeds
                // the view height, the picture is fitted to the height instead.
                int fittedHeight = fitHeight * viewW / fitWidth;
                // Height-limited case, centred horizontally. Example: a 1080x2080 drawable in a
                // 540x1000 view gives fittedHeight 1040 > 1000, fittedWidth 519, horizontalOffset
                // 10 and a border of 40·1000/2080 = 19, so imageBounds is (29, 19, 510, 981).
                if (fittedHeight > getHeight()) {
                    int viewH = getHeight();
                    int fittedWidth = fitWidth * viewH / fitHeight;

                    int horizontalOffset = (getWidth() - fittedWidth) / 2;
                    int appliedBorder = borderPadding * viewH / fitHeight;
                    imageBounds = new Rect(horizontalOffset + appliedBorder, appliedBorder, fittedWidth + horizontalOffset - appliedBorder, viewH - appliedBorder);
                        // Only an upright height-limited picture clears fitsInBounds; while
                        // sideways it stays true from the assignment above.
                        if (uprightOrientation)
                            fitsInBounds = false;
                    }
                        else {
                            // Width-limited case, centred vertically. Example: a 1080x880 drawable
                            // in a 540x1000 view gives fittedHeight 440, a border of 40·540/1080 =
                            // 20 and an offset of 280, so imageBounds is (20, 300, 520, 700).
                            int appliedBorder = borderPadding * viewW / fitWidth;
                            int verticalOffset = (getHeight() - fittedHeight) / 2;
                            imageBounds = new Rect(appliedBorder, verticalOffset + appliedBorder, viewW - appliedBorder, verticalOffset + fittedHeight - appliedBorder);
                        }
                    // First layout only: the corners, which setCropRectangle left in view pixels
                    // relative to the picture's top-left, are shifted by the bounds' origin and
                    // clamped. Example: (540, 440) becomes (560, 740), then is clamped to (520,
                    // 700).
                    if (needsInitialLayout) {
                        needsInitialLayout = false;


                        topLeft.coordX += imageBounds.left;
                        topRight.coordX += imageBounds.left;
                        bottomRight.coordX += imageBounds.left;
                        bottomLeft.coordX += imageBounds.left;
                        

                        topLeft.coordY += imageBounds.top;
                        topRight.coordY += imageBounds.top;
                        bottomRight.coordY += imageBounds.top;
                        bottomLeft.coordY += imageBounds.top;

                        clampCropToBounds();


                        // Snapshot of the laid-out quad, used by applyCropPreset(0) and carried
                        // along by rotation.
                        cropCorners = new CropPoint[4];
                        cropCorners[0] = new CropPoint(topLeft.coordX, topLeft.coordY);
                        cropCorners[1] = new CropPoint(topRight.coordX, topRight.coordY);
                        cropCorners[2] = new CropPoint(bottomRight.coordX, bottomRight.coordY);
                        cropCorners[3] = new CropPoint(bottomLeft.coordX, bottomLeft.coordY);


                        // Validation here may show the toast and turn the paints red; on failure
                        // both are undone below, so no warning appears for a bad starting shape.
                        validateCropShape();

                        if (!cropValid) {
                            hideWarning();
                            borderPaint.setARGB(255, 0, 174, 239);
                            guidePaint.setARGB(255, 0, 174, 239);
                            // After resetState without a seeding call, needsResize is still true,
                            // so the full-bounds preset is skipped and the live corners keep the
                            // rejected shape; only the snapshot is set to the full bounds.
                            if (!needsResize)
                                applyCropPreset(1);
                            cropCorners[0] = new CropPoint(imageBounds.left,imageBounds.top);
                            cropCorners[1] = new CropPoint(imageBounds.left + imageBounds.width(),imageBounds.top);
                            cropCorners[2] = new CropPoint(imageBounds.left + imageBounds.width(),imageBounds.top + imageBounds.height());
                            cropCorners[3] = new CropPoint(imageBounds.left,imageBounds.top + imageBounds.height());
                            cropValid = true;

                        }


                    }
                }

                    Log.d("ImageCropper","imageBoundary: width: "+imageBounds.width());
                    Log.d("ImageCropper","imageBoundary: height: "+imageBounds.height());
        }
                // Runs on every call, even without a drawable, so the midpoints match the current
                // corners when this method returns.
                topMid.coordX = (topLeft.coordX + topRight.coordX) / 2;
                topMid.coordY = (topLeft.coordY + topRight.coordY) / 2;

                rightMid.coordX = (topRight.coordX + bottomRight.coordX) / 2;
                rightMid.coordY = (topRight.coordY + bottomRight.coordY) / 2;

                bottomMid.coordX = (bottomLeft.coordX + bottomRight.coordX) / 2;
                bottomMid.coordY = (bottomLeft.coordY + bottomRight.coordY) / 2;

                leftMid.coordX = (bottomLeft.coordX + topLeft.coordX) / 2;
                leftMid.coordY = (bottomLeft.coordY + topLeft.coordY) / 2;
    }
        /**
         * Records the new view size for updateScales and setImageRotation before passing on to
         * ImageView; setCropRectangle also calls it with the current size to refresh these fields.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldw, int oldh) {
            Log.d("ImageCropper","Width on OnsizeChanged "+width);
            Log.d("ImageCropper","Height on OnsizeChanged "+height);
            viewWidth = width;
            viewHeight = height;
            super.onSizeChanged(width, height, oldw, oldh);
        }


        /**
         * Loads the corners from four points ordered TL, TR, BR, BL; only indices 0 to 3 are read.
         * A null array, or one whose first two x values are both zero, is replaced by the full
         * image rectangle (0, 0) to (imageWidth, imageHeight). During initial layout the points
         * are taken as bitmap pixels and scaled into view pixels by the fit scale; afterwards they
         * are used as view pixels unchanged. Example: with scales 0.5 and 1.136, the corner (1080,
         * 880) becomes (540, 440).
         */
        public void setCropRectangle(CropPoint[] cropPoints) {
            float scale;
            if (cropPoints==null||(cropPoints[0].coordX==0&&cropPoints[1].coordX==0))
                cropPoints = new CropPoint[]{new CropPoint(0, 0), new CropPoint(imageWidth, 0), new CropPoint(imageWidth, imageHeight), new CropPoint(0, imageHeight)};
            Log.d("ImageCropper","setCropRectangle");
                // Copies the coordinates into the existing corner objects, so anyone holding them
                // from getCornerPoints sees the change.
                topLeft.coordX = cropPoints[0].coordX;
                topLeft.coordY = cropPoints[0].coordY;
                topRight.coordX = cropPoints[1].coordX;
                topRight.coordY = cropPoints[1].coordY;
                bottomRight.coordX = cropPoints[2].coordX;
                bottomRight.coordY = cropPoints[2].coordY;
                bottomLeft.coordX = cropPoints[3].coordX;
                bottomLeft.coordY = cropPoints[3].coordY;

                if (needsInitialLayout) {
                    scale = Math.min(scaleX, scaleY);
                topLeft.coordX *= scale;
                topLeft.coordY *= scale;

                topRight.coordX *= scale;
                topRight.coordY *= scale;

                bottomRight.coordX *= scale;
                bottomRight.coordY *= scale;

                bottomLeft.coordX *= scale;
                bottomLeft.coordY *= scale;
                needsResize=false;
            }
            if (needsResize) {
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            }


            topMid.coordX = (topLeft.coordX + topRight.coordX) / 2;
            topMid.coordY = (topLeft.coordY + topRight.coordY) / 2;

            rightMid.coordX = (topRight.coordX + bottomRight.coordX) / 2;
            rightMid.coordY = (topRight.coordY + bottomRight.coordY) / 2;

            bottomMid.coordX = (bottomLeft.coordX + bottomRight.coordX) / 2;
            bottomMid.coordY = (bottomLeft.coordY + bottomRight.coordY) / 2;

            

            leftMid.coordX = (bottomLeft.coordX + topLeft.coordX) / 2;
            leftMid.coordY = (bottomLeft.coordY + topLeft.coordY) / 2;
        }

        /**
         * Converts the corners from view pixels to pixels of the bordered bitmap and returns them
         * as x, y pairs ordered TL, TR, BR, BL. The corner fields themselves are rewritten in
         * place, so after the call they hold image-space values until they are set again. Example:
         * imageWidth 1080 in a 540-wide view gives scale 2; the corner (520, 700) with bounds
         * origin (20, 300) becomes (500, 400), then (1000, 800), and with a 40-pixel border (1040,
         * 840). imageBounds must be set.
         */
        public double[] getCropRectangle() {
            double[] imageCoords = new double[8];
            // The width ratio is the default; when the picture was height-limited while upright,
            // or turned while height-limited, the height ratio is used instead.
            float scale = imageWidth / getWidth();
            if (rotated)
                scale = imageHeight/getHeight();
            if (!fitsInBounds)
                scale = imageHeight / getHeight();
            topLeft.coordX -= imageBounds.left;
            topRight.coordX -= imageBounds.left;
            bottomRight.coordX -= imageBounds.left;
            bottomLeft.coordX -= imageBounds.left;

            topLeft.coordY -= imageBounds.top;
            topRight.coordY -= imageBounds.top;
            bottomRight.coordY -= imageBounds.top;
            bottomLeft.coordY -= imageBounds.top;
            // While sideways, dividing by zoomFactor removes the enlargement applied to the points
            // on the turn.
            if (!uprightOrientation)
                scale /= zoomFactor;


            topLeft.coordX *= scale;
            topLeft.coordY *= scale;

            topRight.coordX *= scale;
            topRight.coordY *= scale;

            bottomRight.coordX *= scale;
            bottomRight.coordY *= scale;

            bottomLeft.coordX *= scale;
            bottomLeft.coordY *= scale;

            imageCoords[0] = topLeft.coordX+borderPadding;
            imageCoords[1] = topLeft.coordY+borderPadding;
            imageCoords[2] = topRight.coordX+borderPadding;
            imageCoords[3] = topRight.coordY+borderPadding;
            imageCoords[4] = bottomRight.coordX+borderPadding;
            imageCoords[5] = bottomRight.coordY+borderPadding;
            imageCoords[6] = bottomLeft.coordX+borderPadding;
            imageCoords[7] = bottomLeft.coordY+borderPadding;

            return imageCoords;
        }

        /**
         * Builds the paints, the reusable toast and the handle sizes; it runs from both
         * constructors and needs the view's resources.
         */
        private void initialize() {
            showPreview = false;
            cropValid = true;

            cropPath = new Path();

            touchPoint = new CropPoint();
            anchorPoint = new CropPoint();
            dragPoint = new CropPoint();
            topLeft = new CropPoint();
            topRight = new CropPoint();
            bottomLeft = new CropPoint();
            bottomRight = new CropPoint();
            topMid = new CropPoint();
            bottomMid = new CropPoint();
            rightMid = new CropPoint();
            leftMid = new CropPoint();

            borderPaint = new Paint();
            // Blue is the normal colour; validateCropShape switches border and guide paints to red
            // on failure, and hideWarning restores this value.
            borderPaint.setARGB(255, 0, 174, 239);
            borderPaint.setStrokeWidth(2f);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);

            guidePaint = new Paint();
            guidePaint.setARGB(255, 0, 174, 239);
            guidePaint.setStrokeWidth(1);
            guidePaint.setStyle(Paint.Style.STROKE);

            circlePaint = new Paint();
            circlePaint.setARGB(0, 109, 207, 246);
            circlePaint.setAntiAlias(true);

            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(Color.BLACK);

            overlayPaint = new Paint();
            overlayPaint.setAntiAlias(true);

            previewPaint = new Paint();
            previewPaint.setAntiAlias(true);

            cropToast = Toast.makeText(getContext(), getResources().getString(R.string.CropFail), Toast.LENGTH_SHORT);
            cropToast.setGravity(Gravity.CENTER, 0, 0);

            guideRadius = (int) getResources().getDimension(R.dimen.guide_circle_width);
            previewRadius = (int) getResources().getDimension(R.dimen.preview_circle_width);
            guideLineLength = (int) getResources().getDimension(R.dimen.guide_line);
            // The default border is 20 pixels wider than a handle's radius; setBorderEnabled
            // switches between this value and zero.
            borderPadding = guideRadius + 20;
        }

        /**
         * Strict inequality on squared distances, so a point exactly radius away counts as
         * outside. Example: (3, 4) from (0, 0) has squared distance 25, inside radius 6 (36) but
         * not radius 5.
         */
        private boolean isWithinRadius(float x, float y, float centreX, float centreY, float radius) {
            double a = Math.pow(x - centreX, 2);
            double b = Math.pow(y - centreY, 2);
            double c = Math.pow(radius, 2);
            return a + b < c;
        }

        /**
         * Touches are ignored in editing mode yet still consumed. DOWN picks a handle, MOVE shifts
         * it by the finger's delta since the last event, and UP validates the shape, clears the
         * handle and the magnifier, and redraws.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!PageEnhancerActivity.editingMode) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    touchPoint.coordX = event.getX();
                    touchPoint.coordY = event.getY();

                    // Corners are tested before midpoints, so where hit areas overlap on a small
                    // quad the corner wins; the hit radius guideRadius·3 + 10 is wider than the
                    // drawn circle.
                    if (isWithinRadius(event.getX(), event.getY(), topLeft.coordX, topLeft.coordY, guideRadius * 3 + 10))
                        activeHandle = 0;
                    else if (isWithinRadius(event.getX(), event.getY(), topRight.coordX, topRight.coordY, guideRadius * 3 + 10))
                        activeHandle = 2;
                    else if (isWithinRadius(event.getX(), event.getY(), bottomRight.coordX, bottomRight.coordY, guideRadius * 3 + 10))
                        activeHandle = 4;
                    else if (isWithinRadius(event.getX(), event.getY(), bottomLeft.coordX, bottomLeft.coordY, guideRadius * 3 + 10))
                        activeHandle = 6;
                    else if (isWithinRadius(event.getX(), event.getY(), topMid.coordX, topMid.coordY, guideRadius * 3 + 10))
                        activeHandle = 1;

                    else if (isWithinRadius(event.getX(), event.getY(), bottomMid.coordX, bottomMid.coordY, guideRadius * 3 + 10))
                        activeHandle = 5;
                    else if (isWithinRadius(event.getX(), event.getY(), rightMid.coordX, rightMid.coordY, guideRadius * 3 + 10))
                        activeHandle = 3;
                    else if (isWithinRadius(event.getX(), event.getY(), leftMid.coordX, leftMid.coordY, guideRadius * 3 + 10))
                        activeHandle = 7;

                    else
                        activeHandle = -1;

                    break;

                case MotionEvent.ACTION_UP:
                    validateCropShape();
                    activeHandle = -1;
                    showPreview = false;

                    invalidate();

                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx;
                    float dy;
                    // Every branch measures from the previous event and then stores the current
                    // position in touchPoint, even when the move is refused, so a refused step is
                    // dropped rather than applied later.
                    dx = event.getX() - touchPoint.coordX;
                    dy = event.getY() - touchPoint.coordY;
                    switch (activeHandle) {
                        // Corner drag: the move is all or nothing, taken only when the new
                        // position, truncated to whole pixels, passes isPointInCrop; dragPoint
                        // follows the corner for the magnifier.
                        case 0:
                            showPreview = true;

                            if (isPointInCrop((int) (topLeft.coordX + dx), (int) (topLeft.coordY + dy))) {
                                topLeft.coordX += dx;
                                topLeft.coordY += dy;
                            }

                            dragPoint.coordX = topLeft.coordX;
                            dragPoint.coordY = topLeft.coordY;

                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();
                            break;

                        case 2:
                            showPreview = true;

                            dx = event.getX() - touchPoint.coordX;
                            dy = event.getY() - touchPoint.coordY;

                            if (isPointInCrop((int) (topRight.coordX + dx), (int) (topRight.coordY + dy))) {
                                topRight.coordX += dx;
                                topRight.coordY += dy;
                            }

                            dragPoint.coordX = topRight.coordX;
                            dragPoint.coordY = topRight.coordY;

                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();
                            break;
                        case 4:
                            showPreview = true;
                            dx = event.getX() - touchPoint.coordX;
                            dy = event.getY() - touchPoint.coordY;

                            if (isPointInCrop((int) (bottomRight.coordX + dx), (int) (bottomRight.coordY + dy))) {
                                bottomRight.coordX += dx;
                                bottomRight.coordY += dy;
                            }

                            dragPoint.coordX = bottomRight.coordX;
                            dragPoint.coordY = bottomRight.coordY;

                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();
                            break;

                        case 6:
                            showPreview = true;
                            dx = event.getX() - touchPoint.coordX;
                            dy = event.getY() - touchPoint.coordY;

                            if (isPointInCrop((int) (bottomLeft.coordX + dx), (int) (bottomLeft.coordY + dy))) {
                                bottomLeft.coordX += dx;
                                bottomLeft.coordY += dy;
                            }

                            dragPoint.coordX = bottomLeft.coordX;
                            dragPoint.coordY = bottomLeft.coordY;

                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();
                            break;

                        // Edge drag: both corners of the top edge slide along their own side lines
                        // by the drag's component across the edge, so the side directions stay
                        // fixed. Example: TL (100, 100), TR (300, 100), BL (100, 400), BR (300,
                        // 400) and a drag of (10, −20): the normal chosen is 270 degrees, the drag
                        // is 26.6 degrees off it, and its length 22.36 times cos 26.6 gives 20, so
                        // both top corners move to y 80 while the horizontal part of the drag is
                        // dropped.
                        case 1:

                            dy = event.getY() - touchPoint.coordY;
                            dx = event.getX() - touchPoint.coordX;
                            double[] dragVector = new double[]{dx, dy};
                            // Point the dragged midpoint would reach; the side of the edge it
                            // falls on, through the cross product, decides which of the two
                            // normals is used.
                            CropPoint newAnchor = new CropPoint(dx + topMid.coordX, dy + topMid.coordY);
                            double scalar = vectorLength(dragVector);

                            double[] initialVector = vectorBetween(topLeft, topRight);

                            double[] newVector = vectorBetween(topLeft, newAnchor);

                            double[] leftSide = vectorBetween(bottomLeft, topLeft);

                            double[] rightSide = vectorBetween(bottomRight, topRight);


                            double[] baseVector = cartesianToPolar(vectorBetween(topLeft, topRight));

                            double[] leftPolar = cartesianToPolar(leftSide);

                            double[] rightPolar = cartesianToPolar(rightSide);

                            // Only the angle of each normalised vector matters; the length is
                            // overwritten below, and a side of zero length gets angle 0.
                            double[] normalizedLeft = normalizeVector(leftPolar);

                            double[] normalizedRight = normalizeVector(rightPolar);

                            double[] normalizedBase = normalizeVector(baseVector);

                            normalizedLeft[0] = scalar;
                            normalizedRight[0] = scalar;

                            // Picks the normal on the side of the edge the drag went to: for a top
                            // edge running right, an upward drag gives a negative cross product in
                            // y-down coordinates and the 270-degree normal, which points up on
                            // screen.
                            if (crossProduct(initialVector, newVector) < 0)

                                normalizedBase[1] = (normalizedBase[1] - 90 + 360) % 360;
                            else
                                normalizedBase[1] = (normalizedBase[1] + 90) % 360;
                            // A side direction is flipped when it points more than 90 degrees away
                            // from the normal, so both corners move toward the drag's side.
                            if (angleDifference(normalizedBase, normalizedLeft) > 90)
                                normalizedLeft = oppositeVector(normalizedLeft);

                            if (angleDifference(normalizedBase, normalizedRight) > 90)
                                normalizedRight = oppositeVector(normalizedRight);

                            // Distance is the drag's length times the absolute cosine of its angle
                            // from the normal, which is the drag's component across the edge; both
                            // corners move this same distance.
                            normalizedRight[0] = Math.abs(Math.cos(degreesToRadians(angleDifference(cartesianToPolar(dragVector), normalizedBase)))) * scalar;
                            normalizedLeft[0] = normalizedRight[0];
                            double[] scaledVectorLeft = polarToCartesian(normalizedLeft);
                            double[] scaledVectorRight = polarToCartesian(normalizedRight);

                            CropPoint adjustedTopRight = new CropPoint(topRight.coordX, topRight.coordY);
                            CropPoint adjustedTopLeft = new CropPoint(topLeft.coordX, topLeft.coordY);
                            // x and y are each tested against the old position alone, so a step
                            // that would leave the bounds on one axis still applies on the other.
                            if (isPointInCrop((int) Math.round(topRight.coordX + scaledVectorRight[0]), (int) Math.round(topRight.coordY)))
                                adjustedTopRight.coordX += scaledVectorRight[0];
                            if (isPointInCrop((int) Math.round(topRight.coordX), (int) Math.round(topRight.coordY + scaledVectorRight[1])))
                                adjustedTopRight.coordY += scaledVectorRight[1];

                            if (isPointInCrop((int) Math.round(topLeft.coordX), (int) Math.round(topLeft.coordY + scaledVectorLeft[1])))
                                adjustedTopLeft.coordY += scaledVectorLeft[1];
                            if (isPointInCrop((int) Math.round(topLeft.coordX + scaledVectorLeft[0]), (int) Math.round(topLeft.coordY)))
                                adjustedTopLeft.coordX += scaledVectorLeft[0];

                            // The new pair is accepted only when no two of the four corners come
                            // within guideRadius of each other.
                            if (arePointsSeparated(new CropPoint[]{adjustedTopRight, adjustedTopLeft, bottomLeft, bottomRight})) {
                                topRight = adjustedTopRight;
                                topLeft = adjustedTopLeft;
                            }
                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();

                            break;

                        // Same scheme for the bottom edge, with the sides oriented from the top
                        // corners down.
                        case 5:
                            dy = event.getY() - touchPoint.coordY;
                            dx = event.getX() - touchPoint.coordX;
                            dragVector = new double[]{dx, dy};
                            CropPoint newCenter = new CropPoint(dx + bottomMid.coordX, dy + bottomMid.coordY);
                            scalar = vectorLength(dragVector);
                            

                            
                            initialVector = vectorBetween(bottomLeft, bottomRight);
                            newVector = vectorBetween(bottomLeft, newCenter);
                            
                            leftSide = vectorBetween(topLeft, bottomLeft);
                            
                            rightSide = vectorBetween(topRight, bottomRight);

                            baseVector = cartesianToPolar(vectorBetween(bottomLeft, bottomRight));
                            leftPolar = cartesianToPolar(leftSide);
                            rightPolar = cartesianToPolar(rightSide);

                            normalizedLeft = normalizeVector(leftPolar);
                            normalizedRight = normalizeVector(rightPolar);
                            normalizedBase = normalizeVector(baseVector);

                            normalizedLeft[0] = scalar;
                            normalizedRight[0] = scalar;

                            if (crossProduct(initialVector, newVector) < 0)
                                normalizedBase[1] = (normalizedBase[1] - 90 + 360) % 360;
                            else
                                normalizedBase[1] = (normalizedBase[1] + 90) % 360;
                            if (angleDifference(normalizedBase, normalizedLeft) > 90)
                                normalizedLeft = oppositeVector(normalizedLeft);

                            if (angleDifference(normalizedBase, normalizedRight) > 90)
                                normalizedRight = oppositeVector(normalizedRight);
                            normalizedRight[0] = Math.abs(Math.cos(degreesToRadians(angleDifference(cartesianToPolar(dragVector), normalizedBase)))) * scalar;
                            normalizedLeft[0] = normalizedRight[0];
                            scaledVectorLeft = polarToCartesian(normalizedLeft);
                            scaledVectorRight = polarToCartesian(normalizedRight);

                            CropPoint adjustedBottomRight = new CropPoint(bottomRight.coordX, bottomRight.coordY);
                            CropPoint adjustedBottomLeft = new CropPoint(bottomLeft.coordX, bottomLeft.coordY);

                            if (isPointInCrop((int) Math.round(bottomRight.coordX + scaledVectorRight[0]), (int) Math.round(bottomRight.coordY)))
                                adjustedBottomRight.coordX += scaledVectorRight[0];

                            if (isPointInCrop((int) Math.round(bottomRight.coordX), (int) Math.round(bottomRight.coordY + scaledVectorRight[1])))
                                adjustedBottomRight.coordY += scaledVectorRight[1];

                            if (isPointInCrop((int) Math.round(bottomLeft.coordX), (int) Math.round(bottomLeft.coordY + scaledVectorLeft[1])))
                                adjustedBottomLeft.coordY += scaledVectorLeft[1];

                            if (isPointInCrop((int) Math.round(bottomLeft.coordX + scaledVectorLeft[0]), (int) Math.round(bottomLeft.coordY)))
                                adjustedBottomLeft.coordX += scaledVectorLeft[0];


                            if (arePointsSeparated(new CropPoint[]{adjustedBottomRight, adjustedBottomLeft, topLeft, topRight})) {
                                bottomRight = adjustedBottomRight;
                                bottomLeft = adjustedBottomLeft;
                            }
                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();

                            break;

                        // Same scheme for the right edge, where TR and BR slide along the top and
                        // bottom sides. The names are reused here: leftSide holds BL→BR, rightSide
                        // holds TL→TR, and adjustedLeft is the new bottom-right corner.
                        case 3:
                            

                            dy = event.getY() - touchPoint.coordY;
                            dx = event.getX() - touchPoint.coordX;
                            dragVector = new double[]{dx, dy};

                            CropPoint newMidRight = new CropPoint(dx + rightMid.coordX, dy + rightMid.coordY);
                            scalar = vectorLength(dragVector);


                            initialVector = vectorBetween(topRight, bottomRight);
                            newVector = vectorBetween(topRight, newMidRight);
                            

                            leftSide = vectorBetween(bottomLeft, bottomRight);
                            
                            rightSide = vectorBetween(topLeft, topRight);

                            baseVector = cartesianToPolar(vectorBetween(topRight, bottomRight));
                            
                            leftPolar = cartesianToPolar(leftSide);
                            rightPolar = cartesianToPolar(rightSide);


                            normalizedLeft = normalizeVector(leftPolar);
                            normalizedRight = normalizeVector(rightPolar);
                            normalizedBase = normalizeVector(baseVector);

                            normalizedLeft[0] = scalar;
                            normalizedRight[0] = scalar;

                            if (crossProduct(initialVector, newVector) < 0)
                                normalizedBase[1] = (normalizedBase[1] - 90 + 360) % 360;
                            else
                                normalizedBase[1] = (normalizedBase[1] + 90) % 360;

                            if (angleDifference(normalizedBase, normalizedLeft) > 90)
                                normalizedLeft = oppositeVector(normalizedLeft);

                            if (angleDifference(normalizedBase, normalizedRight) > 90)
                                normalizedRight = oppositeVector(normalizedRight);
                            normalizedRight[0] = Math.abs(Math.cos(degreesToRadians(angleDifference(cartesianToPolar(dragVector), normalizedBase)))) * scalar;
                            normalizedLeft[0] = normalizedRight[0];

                            scaledVectorLeft = polarToCartesian(normalizedLeft);
                            scaledVectorRight = polarToCartesian(normalizedRight);

                            CropPoint adjustedRight = new CropPoint(topRight.coordX, topRight.coordY);
                            CropPoint adjustedLeft = new CropPoint(bottomRight.coordX, bottomRight.coordY);

                            if (isPointInCrop((int) Math.round(topRight.coordX), (int) Math.round(topRight.coordY + scaledVectorRight[1])))
                                adjustedRight.coordY += scaledVectorRight[1];
                            if (isPointInCrop((int) Math.round(topRight.coordX + scaledVectorRight[0]), (int) Math.round(topRight.coordY)))
                                adjustedRight.coordX += scaledVectorRight[0];

                            if (isPointInCrop((int) Math.round(bottomRight.coordX), (int) Math.round(bottomRight.coordY + scaledVectorLeft[1])))
                                
                                adjustedLeft.coordY += scaledVectorLeft[1];
                            if (isPointInCrop((int) Math.round(bottomRight.coordX + scaledVectorLeft[0]), (int) Math.round(bottomRight.coordY)))
                                adjustedLeft.coordX += scaledVectorLeft[0];

                            if (arePointsSeparated(new CropPoint[]{adjustedRight, adjustedLeft, bottomLeft, topLeft})) {
                                topRight = adjustedRight;
                                bottomRight = adjustedLeft;
                            }
                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();

                            break;

                        // Same scheme for the left edge: TL moves along TR→TL using the rightSide
                        // vector, and BL along BR→BL using leftSide.
                        case 7:
                            

                            dy = event.getY() - touchPoint.coordY;
                            dx = event.getX() - touchPoint.coordX;
                            dragVector = new double[]{dx, dy};
                            CropPoint newMidLeft = new CropPoint(dx + leftMid.coordX, dy + leftMid.coordY);
                            scalar = vectorLength(dragVector);

                            initialVector = vectorBetween(topLeft, bottomLeft);
                            newVector = vectorBetween(topLeft, newMidLeft);
                            

                            leftSide = vectorBetween(bottomRight, bottomLeft);
                            
                            rightSide = vectorBetween(topRight, topLeft);

                            baseVector = cartesianToPolar(vectorBetween(topLeft, bottomLeft));
                            leftPolar = cartesianToPolar(leftSide);

                            rightPolar = cartesianToPolar(rightSide);

                            normalizedLeft = normalizeVector(leftPolar);

                            normalizedRight = normalizeVector(rightPolar);
                            normalizedBase = normalizeVector(baseVector);

                            normalizedLeft[0] = scalar;
                            normalizedRight[0] = scalar;

                            if (crossProduct(initialVector, newVector) < 0)
                                normalizedBase[1] = (normalizedBase[1] - 90 + 360) % 360;
                            else
                                normalizedBase[1] = (normalizedBase[1] + 90) % 360;

                            if (angleDifference(normalizedBase, normalizedLeft) > 90)
                                normalizedLeft = oppositeVector(normalizedLeft);

                            if (angleDifference(normalizedBase, normalizedRight) > 90)

                                normalizedRight = oppositeVector(normalizedRight);

                            normalizedRight[0] = Math.abs(Math.cos(degreesToRadians(angleDifference(cartesianToPolar(dragVector), normalizedBase)))) * scalar;
                            normalizedLeft[0] = normalizedRight[0];

                            scaledVectorLeft = polarToCartesian(normalizedLeft);
                            scaledVectorRight = polarToCartesian(normalizedRight);
                            CropPoint adjustedLeftTop = new CropPoint(topLeft.coordX, topLeft.coordY);
                            CropPoint adjustedLeftBottom = new CropPoint(bottomLeft.coordX, bottomLeft.coordY);
                            if (isPointInCrop((int) Math.round(topLeft.coordX), (int) Math.round(topLeft.coordY + scaledVectorRight[1])))
                                adjustedLeftTop.coordY += scaledVectorRight[1];

                            if (isPointInCrop((int) Math.round(topLeft.coordX + scaledVectorRight[0]), (int) Math.round(topLeft.coordY)))
                                adjustedLeftTop.coordX += scaledVectorRight[0];
                            if (isPointInCrop((int) Math.round(bottomLeft.coordX), (int) Math.round(bottomLeft.coordY + scaledVectorLeft[1])))
                                adjustedLeftBottom.coordY += scaledVectorLeft[1];

                            if (isPointInCrop((int) Math.round(bottomLeft.coordX + scaledVectorLeft[0]), (int) Math.round(bottomLeft.coordY)))
                                adjustedLeftBottom.coordX += scaledVectorLeft[0];


                            if (arePointsSeparated(new CropPoint[]{adjustedLeftTop, adjustedLeftBottom, topRight, bottomRight})) {
                                topLeft = adjustedLeftTop;
                                bottomLeft = adjustedLeftBottom;
                            }
                            touchPoint.coordX = event.getX();
                            touchPoint.coordY = event.getY();

                            break;
                        }

                // Midpoints are rebuilt after every MOVE, whichever handle moved, and the view is
                // redrawn.
                topMid.coordX = (topLeft.coordX + topRight.coordX) / 2;
                topMid.coordY = (topLeft.coordY + topRight.coordY) / 2;

                rightMid.coordX = (topRight.coordX + bottomRight.coordX) / 2;
                rightMid.coordY = (topRight.coordY + bottomRight.coordY) / 2;

                bottomMid.coordX = (bottomLeft.coordX + bottomRight.coordX) / 2;
                bottomMid.coordY = (bottomLeft.coordY + bottomRight.coordY) / 2;

                leftMid.coordX = (bottomLeft.coordX + topLeft.coordX) / 2;
                leftMid.coordY = (bottomLeft.coordY + topLeft.coordY) / 2;

                        invalidate();

                        break;
                }
            }

            // Returning true for every event, DOWN included, keeps the rest of each gesture coming
            // to this view, even in editing mode.
            return true;
        }

        /**
         * Checks every pair of the given points and returns false if any pair lies within
         * guideRadius, boundary included, comparing squared distances so no square root is needed.
         * Example: with guideRadius 20, points 12 and 16 apart on the two axes are exactly 20
         * apart and fail.
         */
        boolean arePointsSeparated(CropPoint[] points) {
            boolean pointsValid = true;
            for (int current = 0; current < points.length; current++)
                for (int next = current + 1; next < points.length; next++) {
                    double dx = Math.abs(points[current].coordX - points[next].coordX);
                    double dy = Math.abs(points[current].coordY - points[next].coordY);

                    pointsValid = dx * dx + dy * dy <= guideRadius * guideRadius ? false : pointsValid;
                }
            return pointsValid;
        }

        /**
         * Smallest angle between the directions of two polar vectors, 0 to 180 degrees; the
         * lengths in index 0 are ignored. Example: 350 and 10 give a raw 340, folded to 20.
         */
        double angleDifference(double[] lhs, double[] rhs) {
            double diffVal = Math.max(lhs[1], rhs[1]) - Math.min(lhs[1], rhs[1]);
            return Math.min(diffVal, 360 - diffVal);
        }

        /**
         * Components from initial to terminal as {dx, dy}.
         */
        double[] vectorBetween(CropPoint initial, CropPoint terminal) {
            double[] res = new double[2];
            res[0] = terminal.coordX - initial.coordX;
            res[1] = terminal.coordY - initial.coordY;
            return res;
        }

        /**
         * Inverse of cartesianToPolar, from {length, degrees} to {x, y}; with y growing down the
         * screen, 90 degrees points down.
         */
        double[] polarToCartesian(double[] polarVector) {
            double[] res = new double[2];
            res[0] = Math.cos(degreesToRadians(polarVector[1])) * polarVector[0];
            res[1] = Math.sin(degreesToRadians(polarVector[1])) * polarVector[0];
            return res;
        }

        /**
         * Polar form {length, angle in degrees from 0 up to 360}.
         */
        double[] cartesianToPolar(double[] cartesian) {
            double[] res = new double[2];
            res[0] = vectorLength(cartesian);
            res[1] = vectorAngle(cartesian);
            return res;
        }

        double vectorLength(double[] vect) {
            return Math.sqrt(vect[0] * vect[0] + vect[1] * vect[1]);
        }

        /**
         * Adding 360 before the remainder folds atan2's −180 to 180 range into 0 to 360: −90
         * becomes 270.
         */
        double vectorAngle(double[] vect) {
            return (radiansToDegrees(Math.atan2(vect[1], vect[0])) + 360) % 360;
        }

        double radiansToDegrees(double rads) {
            return rads * 180 / Math.PI;
        }

        double degreesToRadians(double deg) {
            return deg * Math.PI / 180;
        }

        /**
         * Keeps the angle and sets the length to 1, or returns {0, 0}, angle zero, when the length
         * is below 1E-8.
         */
        double[] normalizeVector(double[] vect) {
            if (vect[0] < 1E-8)
                return new double[]{0, 0};
            else
                return new double[]{1, vect[1]};
        }

        /**
         * Same length, direction turned by 180 degrees and kept within 0 to 360.
         */
        double[] oppositeVector(double[] vect) {
            return new double[]{vect[0], (vect[1] + 180) % 360};
        }

        /**
         * z component of the 2D cross product; its sign tells on which side of lhs the vector rhs
         * lies.
         */
        double crossProduct(double[] lhs, double[] rhs) {
            return lhs[0] * rhs[1] - lhs[1] * rhs[0];
        }

        /**
         * Half-open Rect.contains would refuse a handle resting on the right or bottom line, where
         * clampCropToBounds can place it. Returns false while imageBounds is null, and each retest
         * below overwrites the earlier result.
         */
        private boolean isPointInCrop(int x, int y) {
            boolean isContained = false;

            if (imageBounds != null) {
                isContained = imageBounds.contains(x, y);

                // points on the right/bottom edge are nudged inside before checking again
                if (!isContained) {
                    if (x == imageBounds.right) {
                        x--;
                        isContained = imageBounds.contains(x, y);
                    }

                    if (y == imageBounds.bottom) {
                        y--;
                        isContained = imageBounds.contains(x, y);
                    }

                    if (x == imageBounds.left) {
                        x++;
                        isContained = imageBounds.contains(x, y);
                    }

                    if (y == imageBounds.top)
                        isContained = imageBounds.contains(x, y + 1);
                }
            }

            return isContained;
        }

        /**
         * Preset 0 restores the quad snapshot in cropCorners, preset 1 selects the whole of
         * imageBounds, and any other value keeps the corners; in every case, once bounds exist, it
         * clears the warning, marks the shape valid and redraws. Points pass through
         * setCropRectangle, so during initial layout they would be scaled as bitmap pixels.
         */
        public void applyCropPreset(int preset) {
            if (imageBounds != null) {
                switch (preset) {

                    case 0:
                        setCropRectangle(cropCorners);
                        break;

                    case 1:

                        // Eight slots are allocated, and setCropRectangle reads only the first
                        // four.
                        CropPoint[] defaultCropRect = new CropPoint[8];
                        defaultCropRect[0] = new CropPoint(imageBounds.left, imageBounds.top);
                        defaultCropRect[1] = new CropPoint(imageBounds.right, imageBounds.top);
                        defaultCropRect[2] = new CropPoint(imageBounds.right, imageBounds.bottom);
                        defaultCropRect[3] = new CropPoint(imageBounds.left, imageBounds.bottom);


                        setCropRectangle(defaultCropRect);

                        break;
                }
                hideWarning();

                cropValid = true;
                topMid.coordX = (topLeft.coordX + topRight.coordX) / 2;
                topMid.coordY = (topLeft.coordY + topRight.coordY) / 2;

                rightMid.coordX = (topRight.coordX + bottomRight.coordX) / 2;
                rightMid.coordY = (topRight.coordY + bottomRight.coordY) / 2;

                bottomMid.coordX = (bottomLeft.coordX + bottomRight.coordX) / 2;
                bottomMid.coordY = (bottomLeft.coordY + bottomRight.coordY) / 2;

                leftMid.coordX = (bottomLeft.coordX + topLeft.coordX) / 2;
                leftMid.coordY = (bottomLeft.coordY + topLeft.coordY) / 2;
                invalidate();
            }
        }

        /**
         * Besides answering, this clears any red warning and toast when the shape is valid; an
         * invalid shape keeps its warning.
         */
        public boolean isCropValid() {
            if (cropValid)
                hideWarning();
            return cropValid;
        }

        /**
         * Restores the normal blue paints and cancels the toast; cropValid is left as it is.
         */
        public void hideWarning(){
            borderPaint.setARGB(255, 0, 174, 239);
            guidePaint.setARGB(255, 0, 174, 239);
            cropToast.cancel();
        }

        /**
         * New CropPoint objects replace the old ones, so points previously returned by
         * getCornerPoints no longer track the handles. pendingUpdate makes the next draw notify
         * the activity again.
         */
        public void resetState() {
            borderPaint.setARGB(255, 0, 174, 239);
            circlePaint.setARGB(0, 109, 207, 246);

            touchPoint = new CropPoint();
            anchorPoint = new CropPoint();
            dragPoint = new CropPoint();
            topLeft = new CropPoint();
            topRight = new CropPoint();
            bottomLeft = new CropPoint();
            bottomRight = new CropPoint();
            topMid = new CropPoint();
            bottomMid = new CropPoint();
            rightMid = new CropPoint();
            leftMid = new CropPoint();

            // These flags make the next getImageBoundary perform a fresh initial layout, and the
            // next draw recompute imageBounds.
            uprightOrientation = true;
            needsInitialLayout = true;
            cropValid = true;
            zoomFactor = 1;
            rotationAngle = 0;
            imageBounds = null;
            cropCorners = null;
            fitsInBounds = true;
            rotated = false;
            activeHandle = -1;
            needsResize = true;
            cachedBitmap = null;
            pendingUpdate = true;
        }

        /**
         * Folds the running angle into 0 to 359 and stores it back; Java's remainder keeps the
         * sign, hence the extra step for negatives: −90 % 360 is −90, plus 360 gives 270.
         */
        public int getRotationAngle() {
            rotationAngle %= 360;
            if (rotationAngle < 0)
                rotationAngle += 360;

            return rotationAngle;
        }

        /**
         * Returns the live corner objects, not copies, ordered TL, TR, BL, BR, unlike the TL, TR,
         * BR, BL order of getCropRectangle and setCropRectangle. Edge drags, rotation and
         * resetState replace these objects, so a returned array can stop tracking the handles.
         */
        public CropPoint[] getCornerPoints() {
            return new CropPoint[]{topLeft, topRight, bottomLeft, bottomRight};
        }

        /**
         * Reports whether the quad differs from the full bounds: cropped is false only when all
         * four corners equal the matching bounds corners exactly, so any drift, even a fraction of
         * a pixel, counts as cropped. It runs once per pendingUpdate, from draw, and needs
         * imageBounds and the activity.
         */
        public void notifyCropChanged() {
            Boolean cropped;
            if (pendingUpdate) {
                cropped = !(imageBounds.left == topLeft.coordX && imageBounds.top == topLeft.coordY && imageBounds.right == topRight.coordX && imageBounds.top == topRight.coordY && imageBounds.left == bottomLeft.coordX && imageBounds.bottom == bottomLeft.coordY && imageBounds.right == bottomRight.coordX && imageBounds.bottom == bottomRight.coordY);
                activity.setUncropVisible(cropped);
                pendingUpdate = false;
            }
        }

        public void setActivity(PageEnhancerActivity pageEnhancerActivity) {
            activity = pageEnhancerActivity;
        }

        /**
         * Recycles currentImage, then the drawable's bitmap if it is not already recycled (as it
         * is when it is the same object as currentImage), clearing the view's image in that case;
         * neither bitmap may be drawn afterwards.
         */
        public void releaseBitmaps() {
            if (currentImage != null && !currentImage.isRecycled()) {
                currentImage.recycle();
                currentImage = null;
            }
            if (getLastImage() != null && !getLastImage().isRecycled()) {
                getLastImage().recycle();
                setImageBitmap(null);
            }
        }

        /**
         * Takes effect on the next bitmap that gets a border and on every later bounds and output
         * calculation; a bitmap already bordered keeps its old border, so this is set before an
         * image is loaded.
         */
        public void setBorderEnabled(boolean enabled) {
            if (enabled)
                borderPadding = guideRadius + 20;
            else
                borderPadding = 0;
        }

        /**
         * Mutable x, y pair in floats; corners are mostly in view pixels, but setCropRectangle
         * during initial layout and getCropRectangle also use it for bitmap pixels.
         */
        public static class CropPoint {
            public float coordX;
            public float coordY;

            public CropPoint(float xValue, float yValue) {
                coordX = xValue;
                coordY = yValue;
            }

            public CropPoint() {
            }
        }
    }
