/*
 * Wraps a PopupWindow that closes on any touch outside it. A subclass sets content with
 * setContentView and calls prepareWindow before showing the window.
 */
package com.galmetor.sds.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	protected Context context;
	protected PopupWindow window;
	protected View contentView;
	protected Drawable background = null;
	protected WindowManager windowManager;
	
	public BasePopup(Context context) {
		this.context = context;
		
		window = new PopupWindow(context);
		window.setTouchInterceptor(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An outside touch dismisses the window and is consumed by returning true; all
				// other touches go on to the content.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					window.dismiss();
					return true;
				}
				
				return false;
			}
		});
		
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
		
	protected void onPreShow() {}
		
	/**
	 * Throws if no content view was set. It runs the onPreShow hook first, so a subclass can set
	 * background there before it is applied.
	 */
	protected void prepareWindow() {
		if ( this.contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		
		onPreShow();
		
		// With no background set, an empty BitmapDrawable is used instead.
		if (background == null) {
			window.setBackgroundDrawable(new BitmapDrawable());
		} else {
			window.setBackgroundDrawable(background);
		}
		
		// The window spans the full width and wraps its content in height.
		window.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);		
		window.setContentView(contentView);
	}
	
	public void setContentView(View contentView) {
		this.contentView = contentView;
		
		window.setContentView(contentView);
	}
	
	public void dismiss() {			
		window.dismiss();			
	}
	
	public boolean isShowing() {
		return window.isShowing();
	}
}
