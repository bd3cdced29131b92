// Stand-in for the floating action menu of the com.github.clans.fab library (obfuscated build, not
// served): a menu button under its child FloatingActionButtons; a click on it opens or closes the
// menu (the children show or hide), toggle listener a_2, b() is-opened, c(animate) close,
// d(animate)/e(animate) show/hide the whole menu.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FloatingActionMenu extends LinearLayout {

    /** Told after the menu opened or closed. */
    public interface a_2 {
        void a(boolean opened);
    }

    private final FloatingActionButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;
    private boolean iconAnimated = true;
    private a_2 toggleListener;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);
        menuButton = new FloatingActionButton(context);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    c(true);
                } else {
                    open(true);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuButton);
        showChildren(false);
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    public void setIconAnimated(boolean animated) {
        iconAnimated = animated;
    }

    public void setOnMenuToggleListener(a_2 listener) {
        toggleListener = listener;
    }

    public ImageView getMenuIconView() {
        return menuButton;
    }

    /** Is the menu open. */
    public boolean b() {
        return opened;
    }

    /** Closes the menu. */
    public void c(boolean animate) {
        if (opened) {
            toggle(false, animate);
        }
    }

    /** Shows the whole menu. */
    public void d(boolean animate) {
        setVisibility(VISIBLE);
    }

    /** Hides the whole menu. */
    public void e(boolean animate) {
        c(animate);
        setVisibility(GONE);
    }

    private void open(boolean animate) {
        if (!opened) {
            toggle(true, animate);
        }
    }

    private void toggle(boolean open, boolean animate) {
        opened = open;
        showChildren(open);
        if (iconAnimated) {
            menuButton.setRotation(open ? 45f : 0f);
        }
        if (toggleListener != null) {
            toggleListener.a(open);
        }
    }

    private void showChildren(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuButton) {
                child.setVisibility(show ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (opened && closedOnTouchOutside) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                c(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
