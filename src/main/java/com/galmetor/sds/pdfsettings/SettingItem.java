/*
 * Plain holder for one settings row: title and detail text, a checked flag that may be null, a
 * type matched against SettingsAdapter's TYPE_TEXT or TYPE_CHECKBOX, and an id that the settings
 * fragment maps to an action.
 */
package com.galmetor.sds.pdfsettings;

public class SettingItem {
	private String title;
	private String details;
	private Boolean checked;
	private Integer type;
	private int id;
	
	public Boolean getChecked() {
		return checked;
	}
	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}


}
