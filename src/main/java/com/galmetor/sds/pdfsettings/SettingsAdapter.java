/*
 * Turns each SettingItem into a list row, choosing the checkbox layout or the plain text layout
 * from the item's type and filling in the title, details and checkbox state. The items list is the
 * one passed to the ArrayAdapter base, so clear and addAll on the adapter change it too.
 */
package com.galmetor.sds.pdfsettings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galmetor.sds.R;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter<SettingItem>
{
    private ArrayList<SettingItem> items;
    public static Integer TYPE_TEXT = 0;
    public static Integer TYPE_CHECKBOX = 1;
    
    LayoutInflater inflater;
    public SettingsAdapter(Context context, int viewResourceId, ArrayList<SettingItem> items)
    {
        super(context, viewResourceId, items);
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );   
    }           
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are always inflated anew; the recycled view is not reused
        View v = null;

        if (v == null)
        {
            SettingItem item = items.get(position);
            // A null item leaves v null, and null is returned for that position.
            if (item != null)
            {
                if (inflater == null)
                	inflater = (LayoutInflater)this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );   
                // Both sides are Integer objects, so == compares references; it still matches
                // because 0 and 1 box to the same cached Integer instances.
                if (item.getType() == TYPE_CHECKBOX)
                {
                	v = inflater.inflate(R.layout.pdf_setting_list_row_checkbox, null);
                	
                	final CheckBox chk = (CheckBox) v.findViewById(R.id.chkValue);
                	// A null checked value is shown unchecked.
                	if (item.getChecked() == null)
                	{
                		chk.setChecked(false);
                		Log.d("test","getIsCheck is null");
                	}
					else
						chk.setChecked(item.getChecked());
                }
                else
                	v = inflater.inflate(R.layout.pdf_setting_list_row, null);
                
                // Both row layouts must contain txtInfo and txtDetails.
                TextView info  = (TextView) v.findViewById(R.id.txtInfo);
                TextView details = (TextView) v.findViewById(R.id.txtDetails);
                info.setText(item.getTitle());
                details.setText(item.getDetails());
            }
        }

        return v;
    }
}
