/*
 * Turns raw sensor angles into one of four orientations and, on each change, tells the
 * CameraActivity how far to rotate its buttons and what rotation value to use.
 * onOrientationChanged snaps the angle and maps it to an orientation. The mapping depends on
 * whether the display was rotated when the listener was built. computeRotation then derives a
 * running degree value from the previous and current orientation, so the buttons turn by a quarter
 * step instead of jumping.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceOrientationListener extends OrientationEventListener {

	/**
	 * The constants run from 1 to 4, and currentRotation starts at -1, so the first valid reading
	 * always counts as a change.
	 */
	public final int ORIENTATION_PORTRAIT_NORMAL = 1;
	public final int ORIENTATION_PORTRAIT_INVERTED = 2;
	public final int ORIENTATION_LANDSCAPE_NORMAL = 3;
	public final int ORIENTATION_LANDSCAPE_INVERTED = 4;

	private CameraActivity activity;
	private boolean naturalLandscape;
	private int previousRotation;
	private int rotationDegrees = 0;
	private int currentRotation = -1;

	public DeviceOrientationListener(CameraActivity context) {
		super(context);
		activity = context;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is read once. If it is 90 or 270 at construction, the angle ranges
		// below map to orientations a quarter turn apart from the other branch.
		if ((display.getRotation() == Surface.ROTATION_90) || (display.getRotation() == Surface.ROTATION_270))
			naturalLandscape = true;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if(orientation == ORIENTATION_UNKNOWN)
			return;
		// snap the raw angle to the nearest multiple of 90 degrees
		int snappedAngle = ((orientation + 45) / 90 * 90);
		// snappedAngle can only be 0, 90, 180, 270 or 360. For example, raw 100 gives 145/90*90 =
		// 90, and raw 350 gives 360, which takes the else branch like 0 to 44. previousRotation is
		// saved first so computeRotation can compare the old and new orientation.
		previousRotation = currentRotation;
		// With the flag set, 270 gives portrait inverted, 180 landscape inverted, 90 portrait
		// normal, and 0 or 360 landscape normal.
		if (naturalLandscape) {
			if ((snappedAngle < 315) && (snappedAngle >= 45)) {
				if ((snappedAngle < 315) && (snappedAngle >= 225)) {
					if (currentRotation != ORIENTATION_PORTRAIT_INVERTED)
						currentRotation = ORIENTATION_PORTRAIT_INVERTED;
				} else if ((snappedAngle < 225) && (snappedAngle >= 135)) {
					if (currentRotation != ORIENTATION_LANDSCAPE_INVERTED)
						currentRotation = ORIENTATION_LANDSCAPE_INVERTED;
				} else if ((snappedAngle < 135) && (snappedAngle > 45)) {
					if (currentRotation != ORIENTATION_PORTRAIT_NORMAL)
						currentRotation = ORIENTATION_PORTRAIT_NORMAL;
				}
			} else {
				if (currentRotation != ORIENTATION_LANDSCAPE_NORMAL)
					currentRotation = ORIENTATION_LANDSCAPE_NORMAL;
			}
		} else {
			// Otherwise, 270 gives landscape normal, 180 portrait inverted, 90 landscape inverted,
			// and 0 or 360 portrait normal.
			if ((snappedAngle < 315) && (snappedAngle >= 45)) {
				if ((snappedAngle < 315) && (snappedAngle >= 225)) {
					if (currentRotation != ORIENTATION_LANDSCAPE_NORMAL)
						currentRotation = ORIENTATION_LANDSCAPE_NORMAL;
				} else if ((snappedAngle < 225) && (snappedAngle >= 135)) {
					if (currentRotation != ORIENTATION_PORTRAIT_INVERTED)
						currentRotation = ORIENTATION_PORTRAIT_INVERTED;
				} else if ((snappedAngle < 135) && (snappedAngle > 45)) {
					if (currentRotation != ORIENTATION_LANDSCAPE_INVERTED)
						currentRotation = ORIENTATION_LANDSCAPE_INVERTED;
				}
			} else {
				if (currentRotation != ORIENTATION_PORTRAIT_NORMAL)
					currentRotation = ORIENTATION_PORTRAIT_NORMAL;
			}
		}
		// The activity is called only when the orientation changes, not on every reading. The
		// second value is snappedAngle plus 90 modulo 360, so 270 gives 0.
		if (previousRotation != currentRotation) {
			activity.rotateButtons(this.computeRotation());
			activity.updateRotation((snappedAngle + 90) % 360);
		}
	}

	/**
	 * A move from a neighbouring orientation adds or subtracts 90 from the previous result, so the
	 * value can pass ±180 over repeated turns. Any other move, including the first reading, resets
	 * it to the fixed angle for the new orientation (0, 180, 90 or -90). Example: portrait normal
	 * (0) to landscape normal adds 90 to give 90, then to portrait inverted adds 90 to give 180.
	 */
	private int computeRotation() {
		switch (currentRotation) {
		case ORIENTATION_PORTRAIT_NORMAL:
			if (previousRotation == ORIENTATION_LANDSCAPE_INVERTED) rotationDegrees += 90;
			else if (previousRotation == ORIENTATION_LANDSCAPE_NORMAL) rotationDegrees -= 90;
			else rotationDegrees = 0;
			break;

		case ORIENTATION_PORTRAIT_INVERTED:
			if (previousRotation == ORIENTATION_LANDSCAPE_NORMAL) rotationDegrees += 90;
			else if (previousRotation == ORIENTATION_LANDSCAPE_INVERTED) rotationDegrees -= 90;
			else rotationDegrees = 180;
			Log.d("Ori","ORIENTATION_PORTRAIT_INVERTED   && roation value is "+rotationDegrees);
			break;

		case ORIENTATION_LANDSCAPE_NORMAL:
			if (previousRotation == ORIENTATION_PORTRAIT_NORMAL) rotationDegrees += 90;
			else if (previousRotation == ORIENTATION_PORTRAIT_INVERTED) rotationDegrees -= 90;
			else rotationDegrees = 90;
			break;

		case ORIENTATION_LANDSCAPE_INVERTED:
			if (previousRotation == ORIENTATION_PORTRAIT_INVERTED) rotationDegrees += 90;
			else if (previousRotation == ORIENTATION_PORTRAIT_NORMAL) rotationDegrees -= 90;
			else rotationDegrees = -90;
			break;
		}

		return rotationDegrees;
	}

}
