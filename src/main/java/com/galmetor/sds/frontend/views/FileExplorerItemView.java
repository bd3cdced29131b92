/*
 * A file explorer entry that can show either a list row or a grid cell. bindFile inflates the
 * layout matching the view mode only when that mode changes, then sets the name, the icon and the
 * star box from the FileItem. Thumbnails reach the entry through applyDrawable, or resetImage for
 * the placeholder, and a slot/worker pair lets the caller check whether a loader belongs to the
 * position currently shown. The checked state is pushed to Checkable children and merged into the
 * drawable state for the selection background.
 */
package com.galmetor.sds.frontend.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.sds.R;
import com.galmetor.sds.model.FileItem;
import com.galmetor.sds.imagecache.LinearImageCacheItem;
import com.galmetor.sds.imagecache.ThumbnailLoader;

public class FileExplorerItemView extends LinearImageCacheItem implements Checkable {

    FileItem file;
    private ImageView iconView;
    private TextView nameView;
    CheckBox starBox;
    private Context context;
    /**
     * Starting at -1 makes the first bindFile call with any other mode inflate a layout. Until
     * then the child view fields are null.
     */
    private int viewMode = -1;
    private LayoutInflater inflater;
    private ThumbnailLoader worker;
    private int slot;
    private static final int[] checkedState = {android.R.attr.state_checked};
    private boolean checked = false;

    public FileExplorerItemView(Context context) {
        super(context);
        this.context = context;

        inflater = LayoutInflater.from(context);

        setBackgroundResource(R.drawable.fx_selection_bg);
    }

    public FileItem getFile() {
        return file;
    }

    // viewMode 0 is the list layout, any other value the grid layout
    public final void bindFile(FileItem file, int viewMode) {
        this.file = file;

        // The layout is swapped only when the mode changes. removeAllViews drops the old row, the
        // child fields are looked up again and a new star listener is attached, so rebinding in
        // the same mode reuses the existing views.
        if (viewMode != this.viewMode) {
            this.viewMode = viewMode;
            removeAllViews();
            if (this.viewMode == 0) {
                inflater.inflate(R.layout.file_explorer_list_row, this, true);
            } else {
                inflater.inflate(R.layout.file_explorer_grid_row, this, true);
            }

            iconView = (ImageView) findViewById(R.id.imgIcon);
            nameView = (TextView) findViewById(R.id.txtFileName);
            nameView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            starBox = (CheckBox) findViewById(R.id.btnStar);
            starBox.setOnClickListener(new StarClickListener(this));
        }

        nameView.setText(file.name);

        // Type 0 is drawn as a folder with its star hidden but still taking space, and type 1 as a
        // file whose star shows file.starred. For any other type neither branch runs, so the icon
        // and star keep their values from the previous binding. A file in grid mode gets no icon
        // here.
        switch (file.type) {
            case 0:
                if (this.viewMode == 0) {
                    iconView.setImageResource(R.drawable.img_folder_type);
                } else {
                    iconView.setScaleType(ImageView.ScaleType.CENTER);
                    iconView.setImageResource(R.drawable.img_big_folder);
                }
                starBox.setVisibility(View.INVISIBLE);
                break;

            case 1:
                if (this.viewMode == 0) {
                    iconView.setImageResource(R.drawable.img_file_type);
                }
                starBox.setChecked(file.starred);
                starBox.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public final void applyDrawable(Drawable drawable, boolean success) {

        // A loaded thumbnail is cropped to fill the icon, while a fallback drawable is centered at
        // its own size.
        if (success) {
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            iconView.setScaleType(ImageView.ScaleType.CENTER);
        }

        iconView.setImageDrawable(drawable);
    }

    @Override
    public final void resetImage() {
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageResource(R.drawable.img_blank_file);
    }

    /**
     * Only one slot is remembered. After setWorkerForSlot(4, w), getWorkerForSlot(4) returns w and
     * getWorkerForSlot(7) returns null. Unlike the task in the base class, this worker is held by
     * a strong reference.
     */
    public final void setWorkerForSlot(int slot, ThumbnailLoader worker) {
        this.slot = slot;
        this.worker = worker;
    }

    public final ThumbnailLoader getWorkerForSlot(int slot) {
        return this.slot == slot ? worker : null;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean check) {
        // The row's drawable state is refreshed, then direct Checkable children such as the star
        // box receive the same checked value.
        checked = check;
        refreshDrawableState();
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot gives mergeDrawableStates room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }
}
