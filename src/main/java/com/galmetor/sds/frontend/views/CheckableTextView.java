/*
 * A text view that keeps its own checked flag and shows it through the checked drawable state, so
 * state-list backgrounds and colors follow setChecked and toggle.
 */
package com.galmetor.sds.frontend.views;

import android.widget.Checkable;
import android.widget.TextView;

public class CheckableTextView extends TextView implements Checkable {
    private static final int[] checkedState = {android.R.attr.state_checked};

    private boolean checked;

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that the array returned by the superclass has room for
        // the checked state when mergeDrawableStates adds it.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    protected CheckableTextView() {
        super(null);
    }
}
