/*
 * Last-in-first-out list of FileModel entries.
 */
package com.galmetor.sds.frontend.MainActivity.myscans;

import com.galmetor.sds.data.FileModel;

import java.util.ArrayList;

public class HistoryStack {

	ArrayList<FileModel> items;
	
	public HistoryStack(){
		items = new ArrayList<FileModel>();
	}
	
	public void push(FileModel item){
		items.add(item);
	}
	
	/**
	 * Drops the top entry and returns the new top, or null once empty; throws if already empty.
	 */
	public FileModel pop(){
		items.remove(items.size() - 1);
		if(!items.isEmpty()){
			return items.get(items.size() - 1);
		}
		return null;
	}
	
	public boolean isEmpty(){
		return items.isEmpty();
	}
}
