/*
 * Draws a camera overlay: an optional composition guide, either a three-by-three grid or a frame
 * with corner marks, plus a level target whose dot follows the accelerometer. setBounds supplies
 * every size and position that drawing and moveDot use. setListening starts or stops accelerometer
 * events. Each changed reading goes through onSensorChanged to moveDot, which moves the dot,
 * recolours the ring and requests a redraw.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

class SensorLevelView extends View implements SensorEventListener
{
	private SensorManager   sensorManager;
	private Sensor          sensor;
	private PointF          dotPosition;
	private PointF          centerPosition;
	private Paint           ringPaint;
	private Paint           gridPaint;
	private Paint           clearPaint;
	private Paint           dotPaint;
	private Paint           backgroundPaint;

	/**
	 * Tracks whether the view asked for sensor events; the target is drawn only while it is true.
	 */
	private boolean         listening;
	private float           tiltX;
	private float           tiltY;
	private Rect            bounds;
	private float           viewHeight;
	private float           viewWidth;
	private float           columnWidth;
	private float           rowHeight;
	private float           outerRadius;
	private float           sensitivity;
	private float           dotRadius;
	/**
	 * 0 draws no guide, 1 the grid and 2 the frame.
	 */
	private int             mode;
	private boolean         suspended = false;
	private Rect            innerBounds;
	private Rect            verticalBand;
	private Rect            horizontalBand;
	public SensorLevelView(Context context)
	{
		super(context);
		initPaints(context);
	}

	@SuppressWarnings("deprecation")
	private void initPaints(Context context)
	{
		// Clears the will-not-draw flag so onDraw is called for this view.
		setWillNotDraw(false);
		mode = 0;
		listening = false;
		dotPosition = new PointF();
		centerPosition = new PointF();
		ringPaint = new Paint();
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStrokeWidth(3);
		ringPaint.setStyle(Style.STROKE);
		ringPaint.setAntiAlias(true);

		dotPaint = new Paint();
		dotPaint.setColor(Color.WHITE);
		dotPaint.setAntiAlias(true);

		gridPaint = new Paint();
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStyle(Style.STROKE);

		clearPaint = new Paint();
		clearPaint.setColor(Color.TRANSPARENT);
		// CLEAR erases the pixels it covers instead of painting them, which is how drawFrame cuts
		// gaps into the frame outline.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setStyle(Style.STROKE);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.BLACK);

		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE); 
		// The default accelerometer, whose x and y readings drive the dot.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setMode(int requestedMode)
	{
		// Values outside 0 to 2 are ignored and keep the current mode.
		if(requestedMode >= 0 && requestedMode < 3) {
			mode = requestedMode;
			invalidate();
		}
	}

	public int getMode()
	{
		return mode;
	}

	public void setListening(boolean register) {
		// Only a real change of state touches the sensor, so repeated calls with the same value
		// neither register twice nor unregister twice.
		if (!listening && register) {
			listening = true;
			updateSensorRegistration(true);
			invalidate();
		}
		else if (listening && !register) {
			listening = false; 
			updateSensorRegistration(false);
			invalidate();
		}
	}

	public boolean isListening() { return listening; }

	public void updateSensorRegistration(boolean register) {
		// Registers only when listening is already on. Any other call unregisters, including
		// register true while listening is off.
		if (register && listening) {
			Log.d("CameraSurfaceView", "register sensor ..");
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		else
		{
			Log.d("CameraSurfaceView", "unregister sensor ..");
			sensorManager.unregisterListener(this);
		}
	}

	private void drawTarget(Canvas canvas) {
		canvas.drawCircle(centerPosition.x, centerPosition.y, outerRadius, ringPaint);
		canvas.drawCircle(dotPosition.x, dotPosition.y, dotRadius, dotPaint);
	}

	/**
	 * Draws the top and bottom lines, two more at one and two rowHeight below the top, and
	 * vertical lines at one and two columnWidth. The x values are absolute, so they match the
	 * bounds only when bounds.left is 0.
	 */
	private void drawGrid(Canvas canvas) {
		canvas.drawLine(bounds.left, bounds.top, viewWidth, bounds.top, gridPaint);
		canvas.drawLine(bounds.left, bounds.top + bounds.height(), viewWidth, bounds.top + bounds.height(), gridPaint);

		canvas.drawLine(bounds.left, bounds.top + rowHeight, viewWidth, bounds.top + rowHeight, gridPaint);
		canvas.drawLine(bounds.left, bounds.top + rowHeight*2, viewWidth, bounds.top + rowHeight*2, gridPaint);

		canvas.drawLine(columnWidth, bounds.top, columnWidth, bounds.top + bounds.height(), gridPaint);
		canvas.drawLine(columnWidth*2, bounds.top, columnWidth*2, bounds.top + bounds.height(), gridPaint);
	}

	private void drawFrame(Canvas canvas)
	{
		// The outline is drawn first, and the band rectangles then erase the middle of each edge.
		// This leaves only the four corner segments visible.
		canvas.drawRect(innerBounds.left, innerBounds.top, innerBounds.right, innerBounds.bottom, gridPaint);

		canvas.drawRect(verticalBand.left, verticalBand.top, verticalBand.right, verticalBand.bottom, clearPaint);
		canvas.drawRect(horizontalBand.left, horizontalBand.top, horizontalBand.right, horizontalBand.bottom, clearPaint);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Each mode draws its own guide. drawColor with TRANSPARENT uses the default SRC_OVER
		// mode, so it leaves the canvas unchanged.
		if(suspended == false)
		{
			if(mode == 1) { 
				drawGrid(canvas);
			} else if(mode == 2) {
				drawFrame(canvas);
			} else {
				canvas.drawColor(Color.TRANSPARENT);
			}
			if(listening) { 
				drawTarget(canvas);
			} else {
				canvas.drawColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Tilt values are scaled by sensitivity (outerRadius/11) and offset from the ring centre. A
	 * reading whose scaled distance reaches outerRadius is dropped, and the dot keeps its last
	 * position. Example: outerRadius 60 gives a sensitivity of about 5.45. A tilt of 3 and 4 gives
	 * a distance of about 27 and is shown; 9 and 8 gives about 66 and is not.
	 */
	public void moveDot(float x, float y) {
		y *= sensitivity;
		x *= sensitivity;
		double distance = Math.sqrt(x*x + y*y);
		if (distance < outerRadius) {
			dotPosition.x = x + centerPosition.x;
			dotPosition.y = y + centerPosition.y;
			// Within 3 pixels of the centre on both axes counts as level and turns the ring green.
			if (Math.abs(centerPosition.x - dotPosition.x) <= 3 && 
					Math.abs(centerPosition.y - dotPosition.y) <= 3 ) {
				ringPaint.setColor(Color.GREEN);
			}
			else {
				ringPaint.setColor(Color.WHITE);
			}
			invalidate();
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// Only a changed reading moves the dot. x is negated before moveDot while y is not, so the
		// dot moves against the x reading and with the y reading.
		if (tiltY != event.values[1] || tiltX != event.values[0]) {
			tiltY = event.values[1];
			tiltX = event.values[0];
			moveDot(-tiltX, tiltY);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Example for bounds 720 wide, 1080 high, top 0: columns 240 and rows 360, ring centre (600,
	 * 900), and outerRadius 60 (integer division). dotRadius is 5 and sensitivity about 5.45.
	 */
	public void setBounds(Rect bounds) {
		this.bounds = bounds;
		viewHeight = this.bounds.height();
		viewWidth = this.bounds.width();
		columnWidth = viewWidth / 3;
		rowHeight = viewHeight / 3;
		centerPosition.x = this.bounds.width() - this.bounds.width()/6;
		centerPosition.y = this.bounds.height() + this.bounds.top - this.bounds.height()/6;
		outerRadius = this.bounds.width() / 12;
		dotRadius = outerRadius/12;
		sensitivity = outerRadius / 11;
		int offsetX = this.bounds.width()/15;
		int offsetY = this.bounds.width()/20;
		// Shrinks the bounds by offsetX on the left and right and by offsetY on the top and
		// bottom; both offsets come from the width, 48 and 36 in the example above.
		innerBounds = new Rect(this.bounds.left + offsetX, this.bounds.top + offsetY,
				this.bounds.right - offsetX, this.bounds.bottom - offsetY);

		int bandOffset = this.bounds.width()/10;
		// Each band is the inner rectangle narrowed on one axis by bandOffset (width/10, 72 in the
		// example). Their stroked edges overlap the middle of the frame edges.
		verticalBand = new Rect(innerBounds.left + bandOffset, innerBounds.top,
				innerBounds.right - bandOffset, innerBounds.bottom);
		horizontalBand = new Rect(innerBounds.left, innerBounds.top + bandOffset,
				innerBounds.right, innerBounds.bottom - bandOffset);

		invalidate();
	}

}
