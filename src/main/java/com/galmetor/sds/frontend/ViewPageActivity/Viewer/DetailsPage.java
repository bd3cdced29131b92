package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentPage;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * This custom view represents a page in details activity view.
 * 
 */
public class DetailsPage extends LinearLayout {
    private Context context;
    private FragmentManager fragmentManager;
    private Handler handler;
    private ProgressBar progressBar;
    private DetailsPageImageViewer imageViewer;
    private NoteEditorView noteEditor;
    private DocumentPage pageModel;
    private boolean noteOnly;
    public boolean keyboardOpen;
    /**
     * Hides the image and shows the progress bar; it touches views, so it has to run on the UI
     * thread.
     */
    private Runnable showProgressRunnable = new Runnable() {
        public void run() {
            imageViewer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    };
    protected boolean noteChanged = false;
    
    /**
     * Every edit is written to the page model right away, so the page model holds the editor text
     * after each change and saveNote finds nothing left to write.
     */
    private TextWatcher noteWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s) 
        {
            // Written here and not through saveNote, whose clearFocus would break off the typing
            // after each keystroke.
            pageModel.setNote(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Constructor
     * @param ctx
     * @param fm
     */
    public DetailsPage(Context ctx, FragmentManager fm) {
        super(ctx);
        context = ctx;
        fragmentManager = fm;
        handler = new Handler();
        LayoutInflater.from(context).inflate(R.layout.details_page_image, this, true);
        imageViewer = (DetailsPageImageViewer) findViewById(R.id.imgPage);
        imageViewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageViewer.setAnnotationMode(false, fragmentManager);
        noteEditor = (NoteEditorView) findViewById(R.id.editTxtPage);
        
        // Runs after every layout pass, so keyboardOpen follows each window resize.
        this.noteEditor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                
                // The window part left visible is compared with the whole root view. E.g. root
                // height 1920 and a visible height of 1000 give 920, which is over 100, so the
                // keyboard counts as open.
                Rect visible = new Rect();
                noteEditor.getWindowVisibleDisplayFrame(visible);
                int heightDiff = noteEditor.getRootView().getHeight() - visible.height();
                if (heightDiff > 100) { // A large height difference is taken as an open soft keyboard.
                    keyboardOpen = true;
                } else {
                    keyboardOpen = false;
                }
            }
        });
    }

    /**
     * Sets read-only mode
     * 
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly) {
        imageViewer.setReadOnly(readOnly);
    }
    
    
    /**
     * Sets annotation mode
     * 
     * @param annotationMode
     */
    public void setAnnotationMode(boolean annotationMode) {
        imageViewer.setAnnotationMode(annotationMode, fragmentManager);
    }
    
    

    /**
     * Gets state bundle of page view
     * 
     * @return
     */
    public Bundle getStateBundle() {
        return imageViewer.getBundle();
    }

    /**
     * Sets state bundle of page view
     * 
     * @param bundle
     */
    public void setStateBundle(Bundle bundle) {
        imageViewer.setBundle(bundle);
    }

    /**
     * Gets result OCR text of this page
     * @return
     */
    public String getOcrText() {
        // Requires setPageModel first; pageModel is not checked for null here.
        return pageModel.getOcr();
    }

    /**
     * Set page model associ. for this view
     * 
     * @param pageModel
     */
    public void setPageModel(DocumentPage pageModel) {
        this.pageModel = pageModel;
    }

    /**
     * Sets Note Only mode
     * 
     * @param noteOnly
     */
    public void setNoteOnly(boolean noteOnly) {
        // When noteOnly is true, this reads pageModel, so setPageModel must be called first.
        this.noteOnly = noteOnly;
        if (this.noteOnly) {
            imageViewer.setVisibility(View.INVISIBLE);
            noteEditor.setVisibility(View.VISIBLE);
            noteEditor.setText(pageModel.getNote());
            // The watcher is added after setText so that loading the stored note does not mark it
            // changed.
            noteEditor.addTextChangedListener(noteWatcher);
            
            
        } else {
            // The watcher is taken off first, so clearing the editor does not overwrite the
            // stored note.
            noteEditor.removeTextChangedListener(noteWatcher);
            imageViewer.setVisibility(View.VISIBLE);
            noteEditor.setVisibility(View.GONE);
            noteEditor.setText("");
        }            
    }
    
    /**
     * Gets Note Only mode
     * @return
     */
    public boolean isNoteOnly()
    {
        return noteOnly;
    }

    /**
     * Set note to be editable or not
     * 
     * @param editable
     */
    public void setIsNoteEditable(boolean editable) {
        noteEditor.setFocusable(editable);
    }
    
    /**
     * Writes the editor text into the page model only if it changed since the last save, and
     * resets the flag before writing.
     */
    public void saveNote()
    {
        Log.d("DetailsPageImage", "saveNote");
        if(noteChanged)
        {
            noteChanged = false;
            pageModel.setNote(noteEditor.getText().toString());
            noteEditor.clearFocus();
        }
    }
    
    /**
     * Get page title
     * @return
     */
    public String getPageTitle() {
        // Returns an empty title while no page model is set.
        return pageModel != null ? pageModel.getTitle() : "";
    }

    /**
     * Gets page model associated with this view
     * 
     * @return
     */
    public DocumentPage getPageModel() {
        return pageModel;
    }

    /**
     * Gets reference to page image view
     * 
     * @return
     */
    public DetailsPageImageViewer getPageImage() {
        return imageViewer;
    }
}
