/*
 * Holds one action row for QuickPopup: a title, an icon view, an action id (-1 by default) and a
 * selected flag. After a click, the popup stays open only while the item is selected.
 */
package com.galmetor.sds.popup;

import android.widget.ImageView;

public class ActionItem {
	private String title;
	private ImageView icon;
	private boolean selected;
	private int actionId = -1;
	
	public ActionItem(int _actionId, String _title, ImageView _icon) {
		title = _title;
		icon = _icon;
		actionId = _actionId;
	}
	
	public ActionItem() {
		this(-1, null, null);
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public ImageView getIcon() {
		return this.icon;
	}

	public int getActionId() {
		return actionId;
	}
	
	public void setSelected(boolean _selected) {
		selected = _selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
}
