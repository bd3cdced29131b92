/*
 * Supplies ViewPager pages for the rows of a swappable cursor, one DetailsPage per row.
 * instantiateItem moves the shared cursor to the position and builds a DocumentPage from that row.
 * It then does one of three things: shows a fixed drawable for a protected page while the session
 * is locked, marks the page note-only, or loads the page's image file asynchronously followed by
 * its annotations. Each created page is tagged with its position and kept in pages, so that
 * findPageByTag and refreshImage can reach it later. titleAt, createPage and instantiateItem all
 * reposition the same cursor.
 */
package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.util.AppSession;

import java.io.File;

public class DetailsPagerAdapter extends PagerAdapter {

    /**
     * Holds the latest page created for each position. destroyItem leaves entries in place, so a
     * page found here may already be off screen.
     */
    SparseArray<DetailsPage> pages;
    private Activity activity;
    private ViewGroup container;
    private Cursor cursor;
    private DisplayImageOptions displayOptions;
    private FragmentManager fragmentManager;
    ImageLoader imageLoader;
    ViewPager pager;

    @Override
    public CharSequence getPageTitle(int position) {
        return titleAt(position);
    }

    public DetailsPagerAdapter(Activity activity, FragmentManager fragmentManager, ViewPager pager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.displayOptions = SDSApplication.displayOptions;
        this.imageLoader = ImageLoader.getInstance();
        this.pager = pager;
        this.pages = new SparseArray<>();
    }

    /**
     * Searches only the pager's current children and compares each tag with the position. The
     * unboxing cast needs every child's tag to be an Integer. A child tagged -1 by destroyItem
     * never matches a valid position, and the method returns null when nothing matches.
     */
    public DetailsPage findPageByTag(int position) {
        for(int i=0; i<this.pager.getChildCount(); i++){
            Log.d("Tag " + i, this.pager.getChildAt(i).getTag() + "");
            if (position == (int) this.pager.getChildAt(i).getTag()){
                return ((DetailsPage) this.pager.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Builds a page for the row without adding it to a container, loading its image or recording
     * it in pages.
     */
    public DetailsPage createPage(int position) {
        this.cursor.moveToPosition(position);
        final DocumentPage pageModel = DocumentPage.fromCursor(this.cursor, this.activity);
        DetailsPage page = new DetailsPage(this.activity, this.fragmentManager);
        page.setPageModel(pageModel);
        if (pageModel.getImagePath() == null) {
            page.setNoteOnly(true);
        }

        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // getCount() is 0 without a cursor, and this check returns null rather than touching a
        // missing cursor.
        if (this.cursor == null) {
            return null;
        }

        this.container = container;
        final DetailsPage page = new DetailsPage(this.activity, this.fragmentManager);

        this.cursor.moveToPosition(position);
        final DocumentPage pageModel = DocumentPage.fromCursor(this.cursor, this.activity);
        page.setPageModel(pageModel);

        // check whether this page protected
        if (!AppSession.getInstance().isUnlocked() && pageModel.isProtected(this.activity)) {
            // A protected page keeps its real image unloaded while the session is locked, and
            // setNoteOnly is not called on this path.
            this.imageLoader.displayImage("drawable://2130837792", page.getPageImage(), this.displayOptions);
        } else {
            if (pageModel.getImagePath() == null) {
                page.setNoteOnly(true);
            } else {
                page.setNoteOnly(false);

                this.imageLoader.displayImage(Uri.fromFile(new File(pageModel.getImagePath())).toString(), page.getPageImage(), this.displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ((DetailsPageImageViewer) view).setPageImage(loadedImage, page.getPageModel());
                        // Annotations load only after the bitmap is set, keyed by the model's id.
                        page.getPageImage().loadAnnotations(page.getPageModel().getId());
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // This runs on every progress report, so the 1000 ms decelerating fade
                        // from transparent to opaque restarts each time.
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        page.getPageImage().startAnimation(anim);
                    }
                });
            }
        }

        //for updating any of the pages later..
        page.setTag(position);
        // The view itself is the key returned to the pager, which matches isViewFromObject's
        // identity check.
        container.addView(page);

        if(this.pages.get(position) != null)
            this.pages.remove(position);

        // A re-created position overwrites the older page entry.
        this.pages.put(position, page);

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        DetailsPage page = (DetailsPage) view;
        // -1 never equals a valid position, so findPageByTag skips this page once it is removed.
        page.setTag(-1);
        container.removeView(page);
    }

    @Override
    public int getCount() {
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    @Override
    public int getItemPosition(Object obj) {
        // POSITION_UNCHANGED keeps existing pages after notifyDataSetChanged, so swapCursor
        // updates the count without rebuilding pages already shown.
        return POSITION_UNCHANGED;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Moves the shared cursor as a side effect, and needs a cursor set through swapCursor.
     */
    public String titleAt(int position) {
        this.cursor.moveToPosition(position);
        return DocumentPage.fromCursor(this.cursor, this.activity).getTitle();
    }

    /**
     * Needs a page stored in pages for this position and a non-null image path. Both ImageLoader
     * caches are cleared, dropping every cached image rather than just this one, so the file is
     * read afresh. The reload then repeats instantiateItem's bitmap, annotation and fade steps.
     */
    public void refreshImage(int position){
        final DetailsPage page = this.pages.get(position);
        final DocumentPage pageModel = page.getPageModel();
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();

        this.imageLoader.displayImage(Uri.fromFile(new File(pageModel.getImagePath())).toString(), page.getPageImage(), this.displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((DetailsPageImageViewer) view).setPageImage(loadedImage, pageModel);
                page.getPageImage().loadAnnotations(pageModel.getId());
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(1000);
                anim.setInterpolator(new DecelerateInterpolator());
                page.getPageImage().startAnimation(anim);
            }
        });
    }

}
