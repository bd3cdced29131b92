/*
 * Holds the data for one seek-bar row in QuickPopup: a title, low and high icons, an id (-1 by
 * default), a selected flag and an optional SeekBar. addSeekBarItem hides each part that is null
 * and uses the SeekBar only to decide whether the row's own seek bar from the layout is shown. The
 * popup stays open after a click while the item is selected.
 */
package com.galmetor.sds.popup;

import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

public class SeekBarItem {
	private String title;
	private Drawable lowIcon;
	private Drawable highIcon;
	private boolean selected;
	private int id = -1;
	private SeekBar seekBar;
	
	public SeekBarItem(int _id, String _title, Drawable _lowIcon, Drawable _highIcon, SeekBar _seekBar) {
		title = _title;
		lowIcon = _lowIcon;
		highIcon = _highIcon;
		seekBar = _seekBar;
		id = _id;
	}
	
	public SeekBarItem() {
		this(-1, null, null, null, null);
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public Drawable getLowIcon() {
		return this.lowIcon;
	}
	
	public Drawable getHighIcon() {
		return this.highIcon;
	}
	
	public int getId() {
		return id;
	}
	
	public void setSelected(boolean _selected) {
		selected = _selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	public SeekBar getSeekBar(){
		return this.seekBar;
	}
}
