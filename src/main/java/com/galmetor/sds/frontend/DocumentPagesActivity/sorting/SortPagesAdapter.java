/*
 * Binds a cursor of document pages to draggable cards and keeps a separate id list that holds the
 * user's current order. setCursor copies every row's page id into pageIds before passing the
 * cursor to the base class. Binding looks each page up by the id at the row's position instead of
 * reading the cursor row, so after a drag the card content follows the swapped ids. onItemMoved
 * swaps ids and notifies the view, and the fragment reads the final order through getPageIds.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity.sorting;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galmetor.sds.BaseCursorAdapter;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.touch.DragStateAware;
import com.galmetor.sds.touch.ItemActionListener;
import com.galmetor.sds.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter responsible for populating the sort document pages activity with
 * data - pages of the document.
 */
public class SortPagesAdapter extends BaseCursorAdapter<SortPagesAdapter.PageViewHolder> implements ItemActionListener {
    private DocumentDetailFragment fragment;
    /**
     * Entry i is the id of the page shown at row i; setCursor fills the list and onItemMoved
     * reorders it.
     */
    public ArrayList<Integer> pageIds = new ArrayList<Integer>();
    private DisplayImageOptions displayOptions;

    /**
     * Class constructor
     * @param fragment {@link com.galmetor.sds.frontend.DocumentPagesActivity.sorting.DocumentDetailFragment}
     * @param cursor initial cursor
     */
    public SortPagesAdapter(DocumentDetailFragment fragment, Cursor cursor) {
        super(fragment.getActivity(), cursor);
        this.fragment = fragment;
        displayOptions = SDSApplication.displayOptions;
    }

    @Override
    public void setCursor(Cursor cursor) {
        // The first row is read without checking the move result, so the cursor must not be empty.
        // Rows with ids 4, 9 and 2 give pageIds [4, 9, 2].
        cursor.moveToFirst();

        DocumentPage page = DocumentPage.fromCursor(cursor, fragment.getActivity());
        pageIds.add(page.getId());

        while (cursor.moveToNext()) {
            DocumentPage nextPage = DocumentPage.fromCursor(cursor, fragment.getActivity());
            pageIds.add(nextPage.getId());
        }

        // The ids are collected before the base class takes the cursor, so binding can index into
        // the list by row position.
        super.setCursor(cursor);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_document_card_view,
                parent,
                false);

        return new PageViewHolder(root);
    }

    @Override
    public void bindItemViewHolder(PageViewHolder holder, Cursor cursor) {
        final PageViewHolder lHolder = holder;

        // The row position indexes pageIds instead of the cursor's own row. With [4, 9, 2], a move
        // from 1 to 2 gives [4, 2, 9], so row 1 now shows page 2. Each bind costs one lookup by
        // id.
        DocumentPage page = DocumentPage.findById(pageIds.get(cursor.getPosition()), fragment.getActivity());

        holder.nameText.setText(page.getTitle());
        holder.dateText.setText(fragment.getString(R.string.created) + " " + AppUtils.formatDate(page.getCreationDate().getTime(), ""));

        // The listener is set again on every bind so it refers to the current holder. It starts a
        // drag on any touch event and consumes it.
        lHolder.sortHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fragment.startDrag(lHolder);
                return true;
            }
        });

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Visibility is set in both branches because recycled holders may still hold the other
        // state.
        if (page.getImagePath() != null) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.noteText.setVisibility(View.GONE);
            // The local path becomes a file URI string, the form the image loader is given here.
            imageLoader.displayImage(Uri.fromFile(new File(page.getImagePath())).toString(),
                    holder.thumbnail, displayOptions,
                    new SimpleImageLoadingListener(),
                    new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Each progress update restarts a one-second fade-in on the thumbnail.
                            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(1000);
                            anim.setInterpolator(new DecelerateInterpolator());
                            lHolder.thumbnail.startAnimation(anim);
                        }
                    });
        } else {
            holder.thumbnail.setVisibility(View.GONE);
            holder.noteText.setVisibility(View.VISIBLE);
            holder.noteText.setText(page.getNote());
        }
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // The two ids are exchanged so the list keeps matching the displayed order before the view
        // is told about the move.
        Collections.swap(pageIds, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemSwiped(int position) {

    }

    /**
     * Returns all the page IDs retrieved from the cursor in the desired new order.
     * This is used after reordering the pages to update their order in the database.
     * @return {@link java.util.ArrayList} of page IDs
     */
    public ArrayList<Integer> getPageIds() {
        // Returns the live list, not a copy, so callers see any later moves.
        return pageIds;
    }

    /**
     * Holds the card's views. DragStateAware callbacks let the card show whether it is being
     * dragged.
     */
    public class PageViewHolder extends RecyclerView.ViewHolder implements DragStateAware {
        CardView card;
        TextView nameText;
        TextView dateText;
        TextView noteText;
        ImageView thumbnail;
        ImageView sortHandle;

        public PageViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.cardView);
            nameText = (TextView) itemView.findViewById(R.id.pageName);
            noteText= (TextView) itemView.findViewById(R.id.noteText);
            dateText = (TextView) itemView.findViewById(R.id.creationDate);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnailImage);
            sortHandle = (ImageView) itemView.findViewById(R.id.sortImage);
        }

        @Override
        public void onItemSelected() {
            // Grey marks the card while it is picked up.
            card.setCardBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            // Returns the card to white once the drag ends.
            card.setCardBackgroundColor(Color.WHITE);
        }
    }
}
