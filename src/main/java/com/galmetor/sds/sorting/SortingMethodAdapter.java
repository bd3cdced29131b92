/*
 * Draws the sorting dialog's rows: each shows a SortOption's title with an up, down or blank icon
 * chosen by its order string, and the row matching the saved sort order is coloured blue while the
 * others are grey. The saved order is read from LocalSettings once, in the constructor, so a later
 * change to the setting appears only in a new adapter. Rows are recycled through a ViewHolder kept
 * in each view's tag.
 */
package com.galmetor.sds.sorting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;

import java.util.ArrayList;

public class SortingMethodAdapter extends ArrayAdapter<SortOption> {

    Context context;
    String sortOrder;
    LocalSettings preferences;

    public SortingMethodAdapter(Context context, int resource, ArrayList<SortOption> objects) {
        // The list passed in is not handed to the superclass, so the adapter starts empty and
        // items must be added afterwards, as the dialog does with addAll.
        super(context, resource);
        this.context = context;
        preferences = new LocalSettings(this.context);
        // This is a snapshot; getView compares every row against it.
        sortOrder = preferences.getSortingType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortOption result = this.getItem(position);
        ViewHolder viewHolder;
        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.sorting_method_list_item, null);
            // well set up the ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.prefs_title);

            // store the holder with the view.
            convertView.setTag(viewHolder);

        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(result.getTitle());
        String order = result.getOrder();
        // Any order other than "asc" or "desc", such as the empty string on the name entries, gets
        // the transparent icon.
        if(order.equals("asc")) {
            viewHolder.icon.setBackgroundResource(R.drawable.sort_up);
        }else if(order.equals("desc")){
            viewHolder.icon.setBackgroundResource(R.drawable.sort_down);
        }else{
            viewHolder.icon.setBackgroundResource(R.drawable.icon_transparent);
        }

        // Highlight the entry matching the currently selected sort order
        viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.grayText));
        // The match is made by list position, not by the option itself, so it depends on the
        // dialog adding its six options in this exact order. For example, a saved "creation_date
        // DESC" turns position 3 blue, and a saved value matching no case leaves every row grey.
        switch (sortOrder){
            case "name COLLATE NOCASE ASC":
                if(position == 0)
                    viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.blue));
                break;
            case "name COLLATE NOCASE DESC":
                if(position == 1)
                    viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.blue));
                break;
            case "creation_date ASC":
                if(position == 2)
                    viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.blue));
                break;
            case "creation_date DESC":
                if(position == 3)
                    viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.blue));
                break;
            case "modification_date ASC":
                if(position == 4)
                    viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.blue));
                break;
            case "modification_date DESC":
                if(position == 5)
                    viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.blue));
                break;

        }

        return convertView;
    }


    /**
     * This only defers to ArrayAdapter, so the count is the number of items added, not the size of
     * the list given to the constructor.
     */
    @Override
    public int getCount() {

        return super.getCount();
    }

    /**
     * Caches a row's icon and title views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
