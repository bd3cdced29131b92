/*
 * A SeekBar shown vertically by swapping width and height during measuring and sizing, and by
 * rotating the canvas before normal drawing. It handles touches itself, mapping the finger's y
 * position to progress with the top as the maximum. It reports to its own stored listener, not the
 * base class's. Optional auto-hide makes the bar invisible a set delay after its last use, through
 * a Handler on the constructing thread's looper.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar
{

	private int                        lastProgress = 0;
	private OnSeekBarChangeListener    listener;
	private boolean                    autoHide = false;
	private Handler                    handler;
	private long                       hideDelay;
	/**
	 * Posted by scheduleHide and removed by cancelHide.
	 */
	private Runnable                   hideTask = new Runnable() {
			public void run() { setVisibility(View.INVISIBLE); }
	};
	public VerticalSeekBar(Context context)
	{
		super(context);
		initHandler();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initHandler();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHandler();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Width and height are swapped before reaching SeekBar, so it lays out its track along the
		// view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measures with swapped specs, then takes the measured height as the width and half the
		// available height as the height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), MeasureSpec.getSize(heightMeasureSpec)/2);
	}

	protected void onDraw(Canvas c)
	{
		// Rotating by -90 and then shifting by -height puts the start of the horizontal drawing at
		// the bottom of the view and its end at the top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener){
		// The listener is kept here and not passed to SeekBar, so only the calls in this class
		// reach it. It must be set before any touch or any call to setProgressAndThumb.
		listener = mListener;
	}

	public void setAutoHide(boolean enable, long delay) {
		autoHide = enable;
		hideDelay = delay;
		if (autoHide)
			scheduleHide();
		else
			cancelHide();
	}

	public void show() {
		setVisibility(View.VISIBLE);
		if (autoHide) {
			cancelHide();
			scheduleHide();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false; otherwise every event is consumed.
		if(!isEnabled()){
			return false;
		}
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (autoHide)
					cancelHide();
				listener.onStartTrackingTouch(this);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_MOVE:
				super.onTouchEvent(event);
				// Example: max 100, height 400 and a touch at y 100 give 100 - 25 = 75. Touches
				// above the top or below the bottom clamp to 100 or 0.
				int progress = getMax() - (int)(getMax()*event.getY()/getHeight());
				if(progress<0) progress=0;
				if(progress>getMax()) progress=getMax();
				
				setProgress(progress);
				
				// Only real changes reach the listener; lastProgress is shared with
				// setProgressAndThumb.
				if(progress!=lastProgress){
					lastProgress = progress;
					listener.onProgressChanged(this, progress, true);
				}
				// Re-runs the swapped size handling after the progress change.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_UP:
				// Hiding is cancelled on touch down and rescheduled on up or cancel, so the bar
				// stays visible while it is held.
				if (autoHide)
					scheduleHide();
				listener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(event);
				if (autoHide)
					scheduleHide();
				listener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;
		}
		return true;
	}

	private void cancelHide() {
		// Passing null removes every callback and message on this handler, and hideTask is the
		// only one this class posts.
		handler.removeCallbacksAndMessages(null);
	}

	private void scheduleHide()
	{
		handler.postDelayed(hideTask, hideDelay);
	}

	/**
	 * Works like a drag without touch: with auto-hide on it shows the bar and restarts the hide
	 * timer, then reports a change to the listener with fromUser true.
	 */
	public void setProgressAndThumb(int progress) {
		if (autoHide) {
			setVisibility(View.VISIBLE);
			cancelHide();
			scheduleHide();
		}
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if(progress!=lastProgress){
			lastProgress = progress;
			listener.onProgressChanged(this, progress, true);
		}
	}

	public void setMaximum(int max) {
		setMax(max);
	}

	public int getMaximum() {
		return getMax();
	}

	private void initHandler()
	{
		handler = new Handler();
	}
}
