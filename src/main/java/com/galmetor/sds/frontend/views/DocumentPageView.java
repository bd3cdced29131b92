/*
 * A list row for one document page, whose layout is inflated into the row itself, with its child
 * views looked up once in the constructor. setPage fills the title, the formatted creation date
 * and the OCR marker, and shows either the page image or a preview of the page's note. The image
 * arrives later through applyDrawable, called by the image-cache machinery of the base class. The
 * checked state is passed down to Checkable children and added to the drawable state, and
 * setReOrderMode shows the move handle and shifts the image area's left margin.
 */
package com.galmetor.sds.frontend.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetor.sds.R;
import com.galmetor.sds.model.PageModel;
import com.galmetor.sds.imagecache.LinearImageCacheItem;

import java.text.SimpleDateFormat;

public class DocumentPageView extends LinearImageCacheItem implements Checkable {

    private PageModel page;
    private Context context;
    private Typeface typeface;
    private TextView titleView;
    private TextView dateView;
    private ImageView ocrIcon;
    private RecyclingImageView pageImage;
    private TextView previewText;
    private ImageView reorderButton;
    private RelativeLayout imageLayout;
    private static final int[] checkedState = {android.R.attr.state_checked};
    private boolean checked = false;

    public DocumentPageView(Context context) {
        super(context);
        
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setBackgroundResource(R.drawable.fx_selection_bg);
        inflater.inflate(R.layout.document_page_list_row, this, true);

        // The typeface is read from assets on each construction and applied only to the title and
        // date.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Regular.ttf");
        titleView = (TextView)findViewById(R.id.tvPageTitle);
        dateView = (TextView)findViewById(R.id.tvCreationDate);
        ocrIcon = (ImageView)findViewById(R.id.imgIsOcred);
        pageImage = ((RecyclingImageView)findViewById(R.id.imgPage));
        previewText = ((TextView)findViewById(R.id.txtPreview));
        reorderButton = ((ImageView)findViewById(R.id.btnReOrder));
        imageLayout = (RelativeLayout) findViewById(R.id.imgLayout);
        
        titleView.setTypeface(typeface);
        dateView.setTypeface(typeface);
    }
    
    public PageModel getPage() {
        return page;
    }

    /**
     * The page must be non-null with a non-null creation date. A page without an image must also
     * have a non-null note, since its length is read.
     */
    public void setPage(PageModel page) {

        this.page = page;

        titleView.setText(page.title);

        // A new formatter is built on each bind, using the default locale, with abbreviated month,
        // day, year and 24-hour time.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        dateView.setText(formatter.format(page.creationDate));

        // The icon is hidden first so that a reused row does not keep the marker from an earlier
        // page. It is shown again below only when the page is ocred.
        ocrIcon.setVisibility(View.GONE);
        
        pageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (page.imagePath == null) {

            // Pages without an image show a text preview of their note instead
            pageImage.setVisibility(View.GONE);
            previewText.setVisibility(View.VISIBLE);

            String noteText = page.getNote();

            // The preview is capped at the first 200 characters. A 350-character note shows
            // characters 0 to 199, and a 50-character note shows all 50.
            if (noteText.length() >= 200) {
                previewText.setText(page.getNote().substring(0, 200));
            } else {
                previewText.setText(page.getNote().substring(0, noteText.length()));
            }

        } else {
            previewText.setVisibility(View.GONE);
            pageImage.setVisibility(View.VISIBLE);
            // Clearing the preview keeps a row that is reused for an image page from holding stale
            // note text.
            previewText.setText("");
        }
        
        if (page.ocred) {
            ocrIcon.setVisibility(View.VISIBLE);
        } 
    }

    @Override
    public final void applyDrawable(Drawable drawable, boolean success) {
        // The success flag is ignored, so a failed load shows whatever drawable is passed,
        // including null, which clears the image.
        pageImage.setImageDrawable(drawable);
    }
    
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean check) {
        // The row's own drawable state is refreshed for the selection background, then each direct
        // child that is Checkable receives the same state.
        checked = check;
        refreshDrawableState();
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable)child).setChecked(checked);
            }
        }
    }
    
    @Override
    public void toggle() {
        setChecked(!checked);
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot leaves room in the array for state_checked when the row is checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }
    
    public void setReOrderMode(boolean reOrderMode) {
        
        // The same params object is changed in place and set back at the end.
        RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
        
        // The image margin depends on the size of the move button resource and the screen density
        int  resWidth = getResources().getDrawable(R.drawable.btn_move).getIntrinsicWidth();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        if(reOrderMode) {
        	reorderButton.setVisibility(View.VISIBLE);
        	Log.d("DocumentPageView","Reorder: resWidth = " + resWidth);
        	
        	// In reorder mode the margin is in density-scaled pixels. For resWidth 72 at density
        	// 1.0 it is 19 px, and at density 2.0 it is 22 px. For resWidth 96 at density 2.0 it
        	// is 34 px, and any other width, such as 32 or 144, gets 11 times the density.
        	if(resWidth >= 48 && resWidth <96) {
        		
        		if(metrics.density >= 1.0 && metrics.density < 1.5) {
            		params.leftMargin = (int) (metrics.density * 19.0);        			
        		}else {
        			params.leftMargin = (int) (metrics.density * 11.0);        			
        		}
        	}else if (resWidth == 96) {
        		params.leftMargin = (int)(metrics.density * 17.0);
        	}else {
        		params.leftMargin = (int)(metrics.density * 11.0);
        	}
        	
        }else{
        	reorderButton.setVisibility(View.GONE);

        	// Outside reorder mode the margins are raw pixels, not scaled by density. Widths 48 to
        	// 95 get 5 or 7 depending on density, width 32 gets 5, and every other width gets 10.
        	if(resWidth >= 48 && resWidth <96) {
    			if(metrics.density >= 1.0 && metrics.density < 1.5) {
        			params.leftMargin = 5;      			
        		}else {
        			params.leftMargin = 7;
        		}
        	}else if (resWidth == 32) {
        		params.leftMargin = 5;
        	}else {
        		params.leftMargin = 10;
        	}
        }
        
        // Setting the params again is what applies the changed margin and triggers a new layout.
        imageLayout.setLayoutParams(params);
    }
}
