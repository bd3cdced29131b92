/*
 * Fills each help list row with a HelpItem's icon, title and subtitle, reading items by position
 * from the array passed in. It inflates the row layout given at construction only for new rows and
 * reuses recycled rows through a ViewHolder stored in the row's tag.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.sds.R;

public class HelpItemAdapter extends ArrayAdapter<HelpItem> {
	int layoutResId;
	Context context;
	HelpItem[] items = null;
	public HelpItemAdapter(Context context, int layoutResourceId,
			HelpItem[] items) {
		super(context, layoutResourceId, items);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = items;
	}
	public View getView(int pos, View converView, ViewGroup parent) {
		Log.d("Adapter","getview");
		View row = converView;
		ViewHolder holder = null;

		if(row == null) {
			// The context must be an Activity, because the inflater is obtained from it by a cast.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResId,parent,false);
			holder = new ViewHolder();
			holder.icon = (ImageView)row.findViewById(R.id.help_item_icon);
			holder.title = (TextView)row.findViewById(R.id.help_item_title);
			holder.subtitle = (TextView)row.findViewById(R.id.help_item_subtitle);
			row.setTag(holder);
		}
		else {
			// A recycled row already carries its ViewHolder, so its child views are not looked up
			// again.
			holder = (ViewHolder)row.getTag();
		}
		HelpItem item = items[pos];
		holder.title.setText(item.titleRes);
		holder.subtitle.setText(item.subtitleRes);
		holder.icon.setImageResource(item.iconRes);
		return row; 
		
	}
	/**
	 * Caches the three child views of one row so they are found once per inflation.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView subtitle;
	}
}
