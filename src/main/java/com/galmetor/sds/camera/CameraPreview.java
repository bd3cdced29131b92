/*
 * Hosts a SurfaceView that shows a Camera preview, sizes and centres it inside this ViewGroup, and
 * turns pinch gestures into zoom steps. Surface callbacks reach this view only after initSurface
 * registers it with the holder. setCamera caches the supported preview sizes, picks an FPS range
 * and requests layout. onMeasure then chooses previewSize, and onLayout scales the surface to the
 * view width and reports the resulting rectangle. The surface callbacks apply orientation, flash
 * and preview size and start the preview, and pausePreview and resumePreview stop and restart it
 * around the shared paused flag.
 */
package com.galmetor.sds.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
    /**
     * Chosen in onMeasure by getBestSize. It stays null until a measure pass runs with a camera,
     * or when no size matches the picture aspect ratio; surfaceChanged then falls back to the
     * first supported size.
     */
    private Camera.Size previewSize;
	/**
	 * Read from the first camera passed to setCamera and kept afterwards; later cameras do not
	 * refresh it.
	 */
	private List<Camera.Size> supportedSizes;
	private Camera camera;
	/**
	 * Starts false, so isPreviewing reports true before any preview runs, and resumePreview does
	 * nothing until pausePreview has been called.
	 */
	private boolean paused;
	/**
	 * Area the surface occupies in this view's coordinates, recomputed on each layout and handed
	 * to the surface listener.
	 */
	private Rect previewRect;
	private ScaleGestureDetector scaleDetector;
    private final String TAG = "CameraPreview";
	/**
	 * Continuous zoom factor. It starts at 0, and the first scale gesture clamps it up to 1;
	 * onScale keeps it between 1 and maxZoom.
	 */
	private float zoomLevel;
	private int maxZoom;
	private OnZoomChangedListener zoomListener;
	private OnSurfaceCreatedListener surfaceListener;
	private Context context;
    /**
     * Picture size read in onMeasure; getBestSize uses its width-to-height ratio as the target
     * shape for the preview.
     */
    private int pictureWidth;
    private int pictureHeight;

    public interface OnZoomChangedListener {
		/**
		 * Receives the zoom factor rounded and reduced by one, so 0 is the lowest step.
		 */
		public void onZoomChanged(int zoomLevel);
		public void onPreviewTouched();
	}

	public interface OnSurfaceCreatedListener {
		public void onSurfaceCreated();
		public void onPreviewRectChanged(Rect previewRect);
	}

	public CameraPreview(Context context) {
		super(context);
		this.context = context;
		
		// The SurfaceView is the only child, and onLayout positions it as child 0.
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener());
	}

	public void initSurface() {
		// Registering this view as the holder callback is what makes surfaceCreated,
		// surfaceChanged and surfaceDestroyed run.
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	}	
	
	/**
	 * Upper bound for onScale. With a value below 1, Math.max wins and the zoom stays at 1,
	 * reporting step 0.
	 */
	public void setMaxZoom(int maxZoomLevel) {
		maxZoom = maxZoomLevel;
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		zoomListener = listener;
	}

	public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) {
		surfaceListener = listener;
	}
	private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale factors multiply across events. Example: factor 2 with a pinch of 1.5 gives 3;
			// with maxZoom 4 it stays 3, and the listener gets step 2.
			zoomLevel *= detector.getScaleFactor();
			zoomLevel = Math.max(1, Math.min(zoomLevel, maxZoom));
			if (zoomListener != null) {
				zoomListener.onZoomChanged(Math.round(zoomLevel) - 1);
			}
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is also fed to the scale detector, and returning true keeps the rest of the
		// gesture coming to this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN && zoomListener != null) {
			zoomListener.onPreviewTouched();
		}
		
		scaleDetector.onTouchEvent(event);
		
		return true;
	}
	
	/**
	 * Runs only on non-tablet devices. It takes the last comma-separated entry of the raw
	 * preview-frame-rate-values parameter as the maximum FPS and multiplies it by 1000, because
	 * getSupportedPreviewFpsRange reports values scaled by 1000. For example, "15,24,30" gives
	 * 30000.
	 */
	public void setFps(Camera cam)
	{
		Camera.Parameters parameters;
		if(!getResources().getBoolean(R.bool.isTablet))
		{
			parameters = cam.getParameters();
			
			String fpsRangeRaw = parameters.get("preview-frame-rate-values");
			String[] minMaxFPS = fpsRangeRaw.split(",");
			if(minMaxFPS.length > 0)
			{
				// A non-numeric last entry throws NumberFormatException out to the caller of
				// setCamera.
				int maxAllowedFPS = 1000 * (Integer.valueOf(minMaxFPS[minMaxFPS.length - 1]).intValue());
				
				List<int[]> previewFpsRanges = parameters.getSupportedPreviewFpsRange();
				// With only one supported range, the parameters are left as they are.
				if (previewFpsRanges.size() > 1) {
					boolean isset = false;
					int[] chosenRange = null;
					for (int i = 0; i < previewFpsRanges.size(); i++) {
						// The first pass prefers a variable range that ends at the maximum, such
						// as [15000,30000] over [30000,30000]. The second pass accepts any range
						// that ends there; if neither finds one, nothing is set.
						if (previewFpsRanges.get(i)[0] != maxAllowedFPS && previewFpsRanges.get(i)[1] == maxAllowedFPS) {
							isset = true;
							chosenRange = new int[] { previewFpsRanges.get(i)[0], previewFpsRanges.get(i)[1] };
							break;
						}
					}
					if (!isset) {
						for (int i = 0; i < previewFpsRanges.size(); i++) {
							if (previewFpsRanges.get(i)[1] == maxAllowedFPS) {
								isset = true;
								chosenRange = new int[] { previewFpsRanges.get(i)[0], previewFpsRanges.get(i)[1] };
								break;
							}
						}
					}
					
					Log.d(TAG, parameters.flatten());
					
					if (isset) {
						parameters.setPreviewFpsRange(chosenRange[0], chosenRange[1]);    
						Log.d(TAG,  "chosen FPS range: " + chosenRange[0] + " - " + chosenRange[1]);
						cam.setParameters(parameters);
					}
				}
			}
		}
	}

	/**
	 * A null camera only clears the field, with no layout pass.
	 */
	public void setCamera(Camera cam) {
		camera = cam;
		
		if (camera != null) {
			if (supportedSizes == null) {
				supportedSizes = camera.getParameters().getSupportedPreviewSizes();
			}
			
			setFps(cam);
			
			// Forces onMeasure to run again so previewSize is chosen for this camera.
			requestLayout();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
		// of stretching it.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Without cached sizes or a camera, the previous previewSize is kept.
		if (supportedSizes != null && camera != null) {
            Camera.Size pictureSize = camera.getParameters().getPictureSize();
            Log.d(TAG, "Picture Size is ****** " + pictureSize.width + " X " + pictureSize.height);
            Log.d(TAG, " **** Device Model is " + Build.MODEL);
            // These fields must be set before getBestSize, which reads them for its target ratio.
            pictureWidth = pictureSize.width;
            pictureHeight = pictureSize.height;
			previewSize = getBestSize(supportedSizes, width, height);
            if(previewSize!=null)
                Log.d(TAG," **** getBestSize() " + previewSize.width + " and height val is " + previewSize.height);

		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			final View child = getChildAt(0);
			final int width = r - l;
			final int height = b - t;
			
			int previewWidth = width;
			int previewHeight = height;
			
			// Center the child SurfaceView within the parent.

            if (previewSize != null) {
                // Camera sizes are given in sensor orientation, so width and height are swapped
                // for a preview shown rotated by 90 degrees.
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }

			Log.d(TAG,  "screen Width: " + width);
			Log.d(TAG,  "screen Height: " + height);
			Log.d(TAG,  "Preview Width: " + previewWidth);
			Log.d(TAG,  "Preview Height: " + previewHeight);


            // Fits the surface to the full view width while keeping the aspect ratio. Example: a
            // 1080x2200 view with a swapped 1080x1920 preview gives ratio 1.0 and a height of
            // 1920, so left is 0 and top is (2200-1920)/2 = 140.
            double widthRatio = (double) width / previewWidth;
            double scaledHeight = previewHeight * widthRatio;
            double scaledWidth = widthRatio * previewWidth;
			int left = (width - (int) scaledWidth) / 2;

            if (scaledHeight < height) {
                int top = (height - (int) scaledHeight) / 2;
                previewRect = new Rect(left, top, (int) scaledWidth + left, (int) scaledHeight + top);
                surfaceListener.onPreviewRectChanged(previewRect);
                child.layout(left, top, (int) scaledWidth + left, (int) scaledHeight + top);
            } else {
                // When the scaled height reaches or passes the view height, the surface is
                // anchored at the top and extends past the bottom instead of being centred.
                previewRect = new Rect(left, 0, (int) scaledWidth + left, (int) scaledHeight);
                surfaceListener.onPreviewRectChanged(previewRect);
                child.layout(left, 0, (int) scaledWidth + left, (int) scaledHeight);
            }
		}
	}

	/**
	 * Keeps only sizes whose width-to-height ratio lies within 0.1 of the picture ratio, then
	 * returns the one nearest to (reqw, reqh) by Euclidean distance. Example: with a 4000x3000
	 * picture (1.333), 1920x1080 (1.778) is skipped and 1440x1080 is kept. It returns null for an
	 * empty list or no match; with no picture height the target ratio is 0.
	 */
	public Camera.Size getBestSize(List<Camera.Size> sizes, int reqw, int reqh) {
        Camera.Size bestSize = null;
        double minDiff = Double.MAX_VALUE;

        double targetRatio = pictureHeight > 0 ? (double) pictureWidth / pictureHeight : 0;

        int targetPixels = reqw * reqh;
        double diff;

        for(Camera.Size size : sizes){
            if(Math.abs((double) size.width / size.height - targetRatio) > 0.1){
                continue;
            }

            diff = Math.sqrt(Math.pow(size.width - reqw, 2) + Math.pow(size.height- reqh, 2));

            if(diff < minDiff){
                minDiff = diff;
                bestSize = size;
            }
        }

        return bestSize;
    }

	/**
	 * Above Froyo it reads the back camera's sensor orientation and subtracts the display
	 * rotation. For example, sensor 90 with rotation 90 gives 0, and with rotation 0 gives 90.
	 * Older platforms always use 90. The result is applied only when a camera is set.
	 */
	@SuppressLint("NewApi")
	public void setCameraDisplayOrientation()
	{
	     int result;
	     if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
	     {
		     Camera.CameraInfo info = new Camera.CameraInfo();
		     Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		     int degrees = 0;
		     Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		     int rotation = display.getRotation();
		     switch (rotation) 
		     {
		         case Surface.ROTATION_0: degrees = 0; break;
		         case Surface.ROTATION_90: degrees = 90; break;
		         case Surface.ROTATION_180: degrees = 180; break;
		         case Surface.ROTATION_270: degrees = 270; break;
		     }
			Log.d(TAG, "Orientation: " + info.orientation);
		     result = (info.orientation - degrees + 360) % 360;
		     Log.d(TAG, "RESULT of setDisplayOrientation ************: " + result);
	     }
	     else
	     {
	    	 result = 90;
	     }
	     
	     if(camera != null)
	     {
		     camera.setDisplayOrientation(result);
	     }
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
            setCameraDisplayOrientation();
			this.holder = holder;
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (camera != null) {
			// Uses the holder saved in initSurface or surfaceCreated, not the parameter.
			if (this.holder.getSurface() == null) {
				// preview surface does not exist
				return;
			}
	
			// stop preview before making changes
			try {
				camera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}
	
			// set preview size and make any resize, rotate or reformatting changes here
			// start preview with new settings
			Camera.Parameters parameters = camera.getParameters();
			// An empty flash setting leaves the camera's flash mode unchanged.
			String flash = new LocalSettings(this.getContext()).getFlash();
			if (flash.length() > 0) {
				parameters.setFlashMode(flash);
			}

			// The listener is told here, after the surface reports its size, before the preview
			// size is applied.
			surfaceListener.onSurfaceCreated();
			
			if (previewSize == null && supportedSizes != null) {
				// The fallback is stored in the field, so resumePreview later reuses it.
				previewSize = supportedSizes.get(0);
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}
			else if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}
			camera.setParameters(parameters);
			
			try {
				camera.setPreviewDisplay(this.holder);
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
			}
		}
	}

	/**
	 * Only acts after pausePreview. It reapplies orientation, the holder and previewSize, so
	 * previewSize must already be set by onMeasure or surfaceChanged.
	 */
	public void resumePreview() {
		if (paused) {
            setCameraDisplayOrientation();
			if (camera != null) {
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
				camera.startPreview();
			}
	
			paused = false;
		}
	}

	public void pausePreview() {
		// The flag is set even without a camera, so the next resumePreview still runs.
		paused = true;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public boolean isPreviewing() {
		return !paused;
	}

	public void setZoomLevel(int currentPosition) {
		// Aligns the pinch factor with an externally set zoom position, so the next gesture
		// continues from it.
		zoomLevel = currentPosition;
	}
}
