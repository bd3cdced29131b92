/*
 * Keeps a path and a folder name and hands them out through two plain getters.
 */
package com.galmetor.sds.dialogs;

import android.app.DialogFragment;

/**
 * A target folder and a file name for a PDF being saved.
 */
public class FolderPickerDialog extends DialogFragment {

	private String path;
	private String folderName;

	public String getPath() {
		return path;
	}

	public String getFolderName() {
		return folderName;
	}
}
