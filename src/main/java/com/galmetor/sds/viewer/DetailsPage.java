/*
 * One page of the details viewer, which shows either the page image in a zoomable viewer or an
 * editable note. While an image loads, scheduleProgress shows the progress bar after a delay, and
 * applyDrawable cancels that, shows the image and passes the original file's dimensions together
 * with the bitmap's size to the viewer. Note edits are tracked through the text watcher and layout
 * listener, with the inputActive and dirty flags read by saveNote. setPageModel must be called
 * before setNoteOnly, applyDrawable, saveNote or getOcrText.
 */
package com.galmetor.sds.viewer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.galmetor.sds.R;
import com.galmetor.sds.model.PageModel;
import com.galmetor.sds.util.ImageUtils;
import com.galmetor.sds.frontend.views.NoteEditorView;
import com.galmetor.sds.imagecache.LinearImageCacheItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class DetailsPage extends LinearImageCacheItem {

    private Context context;
    private FragmentManager fragmentManager;
    private PageModel pageModel;
    DetailsPageImageViewer pageViewer;
    private Handler handler;
    ProgressBar loadingBar;
    /**
     * A single runnable instance lets applyDrawable cancel the pending progress display.
     */
    private Runnable delayedTask = new ShowProgressTask(this);
    private boolean noteOnly;
    NoteEditorView noteEditor;
    protected boolean inputActive, dirty;
    private TextWatcher noteWatcher = new NoteTextWatcher(this);

    public DetailsPage(Context context, FragmentManager fragmentManager) {
        super(context);

        this.context = context;
        this.fragmentManager = fragmentManager;
        // The handler is bound to the constructing thread's looper, so delayed posts run on that
        // thread.
        handler = new Handler();

        LayoutInflater.from(context).inflate(R.layout.details_page_image, this, true);

        pageViewer = (DetailsPageImageViewer) findViewById(R.id.imgPage);
        pageViewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        loadingBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // Zoom starts disabled and is switched later through the setZoomEnabled methods.
        pageViewer.setZoomEnabledWithManager(false, this.fragmentManager);

        noteEditor = (NoteEditorView) findViewById(R.id.editTxtPage);
        noteEditor.getViewTreeObserver()
        		  .addOnGlobalLayoutListener(new LayoutChangeListener(this));
        noteEditor.addTextChangedListener(noteWatcher);
    }

    public final void scheduleProgress() {
        // The progress bar appears only if loading takes longer than 500 ms. Each call posts the
        // task again.
        handler.postDelayed(delayedTask, 500);
    }

    @Override
    public final void applyDrawable(Drawable drawable, boolean success) {
        // Passing null removes every pending callback and message on this handler, including the
        // delayed progress task.
        handler.removeCallbacksAndMessages(null);
        pageViewer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        pageViewer.setImageDrawable(drawable);

        // The size array stays {0, 0} when the page has no image path or the file cannot be
        // opened.
        if (success && drawable != null) {
            // Original image size, read from the page's image file
            int[] dimensions = new int[2];

            try {
                if (pageModel.imagePath != null) {
                    ImageUtils.readImageSize(new FileInputStream(pageModel.imagePath), dimensions);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The cast assumes that every successfully loaded drawable is a BitmapDrawable. Any
            // other type would throw ClassCastException.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if (bitmapDrawable.getBitmap() != null) {

                pageViewer.setImageDimensions(dimensions[0], dimensions[1], bitmapDrawable.getBitmap().getWidth(),
                        bitmapDrawable.getBitmap().getHeight());

                pageViewer.setPageId(Integer.valueOf(pageModel.id));
            }
        }
    }

    public final void setZoomEnabled(boolean enable) {
        pageViewer.setZoomEnabled(enable);
    }

    public final void setZoomEnabledWithManager(boolean enable) {
        pageViewer.setZoomEnabledWithManager(enable, fragmentManager);
    }

    public Bundle getStateBundle() {
        return pageViewer.getBundle();
    }

    public void setStateBundle(Bundle bundle) {
        pageViewer.setBundle(bundle);
    }

    public String getOcrText() {
        return pageModel.getOcrText();
    }

    public void setPageModel(PageModel pageModel) {
        this.pageModel = pageModel;
    }

    public void setNoteOnly(boolean noteOnly) {

        this.noteOnly = noteOnly;

        // The note text is copied into the editor only in note-only mode. Otherwise the editor is
        // hidden and emptied.
        if (this.noteOnly) {
            pageViewer.setVisibility(View.INVISIBLE);
            noteEditor.setVisibility(View.VISIBLE);
            noteEditor.setText(pageModel.getNote());
        } else {
            pageViewer.setVisibility(View.VISIBLE);
            noteEditor.setVisibility(View.GONE);
            noteEditor.setText("");
        }
    }

    public final boolean isNoteOnly() {
        return noteOnly;
    }

    public void setIsNoteEditable(boolean editable) {
        noteEditor.setFocusable(editable);
    }

    /**
     * The keyboard is hidden if input is active. The note is written back only when it is dirty,
     * and the flag is cleared first, so a second call without new edits writes nothing.
     */
    public final void saveNote() {

        Log.d("DetailsPageImage", "saveNote");

        if (inputActive) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        if (dirty) {

            dirty = false;

            pageModel.setNote(noteEditor.getText().toString());
        }
    }

    public String getPageTitle() {
        // An empty title is returned before any page model has been set.
        return (pageModel != null ? pageModel.title : "");
    }

	public PageModel getPageModel() {
		
		return pageModel;
	}
}
