/*
 * Provides the walkthrough's pages from a fixed image array. It inflates one layout per position
 * and sets its colour and texts by position.
 */
package com.galmetor.sds.frontend.Walkthrough;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmetor.sds.R;

public class WalkthroughPagerAdapter extends PagerAdapter {

    /**
     * The array's length sets getCount(). The switch in instantiateItem has colours and texts only
     * for positions 0 to 2, so extra entries would keep the layout's own text and background.
     */
    int[] pageImages = {
            R.drawable.walkthrough_1,
            R.drawable.walkthrough_2,
            R.drawable.walkthrough_3};

    WalkthroughActivity activity;
    LayoutInflater inflater;

    public WalkthroughPagerAdapter(WalkthroughActivity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pageImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires walkthrough_item's root to be a LinearLayout. instantiateItem returns
        // that root view as the page key.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated with attachToRoot false and then added to the container by hand
        // below, since PagerAdapter expects the adapter to add the view itself.
        View itemView = inflater.inflate(R.layout.walkthrough_item, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        imageView.setImageResource(pageImages[position]);
        TextView title = (TextView)itemView.findViewById(R.id.walkthrough_title);
        TextView details = (TextView)itemView.findViewById(R.id.walkthrough_details);
        switch (position){
            case 0:
                itemView.setBackgroundColor(this.activity.getResources().getColor(R.color.colorPrimary));
                title.setText(this.activity.getString(R.string.walkthrough_1_title));
                details.setText(this.activity.getString(R.string.walkthrough_1_details));
                break;
            case 1:
                itemView.setBackgroundColor(this.activity.getResources().getColor(R.color.blue));
                title.setText(this.activity.getString(R.string.walkthrough_2_title));
                details.setText(this.activity.getString(R.string.walkthrough_2_details));
                break;
            case 2:
                itemView.setBackgroundColor(this.activity.getResources().getColor(R.color.dark_blue));
                title.setText(this.activity.getString(R.string.walkthrough_3_title));
                details.setText(this.activity.getString(R.string.walkthrough_3_details));
                break;
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same root view that instantiateItem added, and the cast has the same
        // LinearLayout requirement.
        container.removeView((LinearLayout) object);
    }

}
