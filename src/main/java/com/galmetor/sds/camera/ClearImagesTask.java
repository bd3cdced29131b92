/*
 * Deletes a numbered range of JPEG images and their copies on a background thread while a modal
 * progress dialog is shown, then notifies the listener on the main thread. The constructor only
 * stores its arguments, and execute runs onPreExecute, doInBackground and onPostExecute in that
 * order.
 */
package com.galmetor.sds.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Deletes Image_<n>.jpg and its original/ copy for n from startIndex up to but not including
 * endIndex. It then removes
 * the "original" subfolder if empty, behind a non-cancelable dialog.
 */
public class ClearImagesTask extends AsyncTask <Void, Void, Void> {
	private Context  context;
	private int startIndex, endIndex;
	private String folderPath;
	private OnClearFinishedListener listener;
	private ProgressDialog progressDialog;

	public interface OnClearFinishedListener {
		public abstract void onFinished();
	}

	ClearImagesTask(String savePath, int storageStartIndex,
			int storageEndIndex, OnClearFinishedListener storageListener,
			Context storageContext) {
		context = storageContext;
		startIndex = storageStartIndex;
		endIndex = storageEndIndex;
		folderPath = savePath;
		listener = storageListener;
	}

	@Override
	protected void onPreExecute() {
		// Built here rather than in the constructor because onPreExecute runs on the main thread.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Clearing data ...");
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// An empty path skips all deletion, but the dialog is still shown and dismissed and the
		// listener still called.
		if (folderPath.length() > 0) {
			// Example: startIndex 2 and endIndex 5 remove Image_2, Image_3 and Image_4; equal
			// indices delete nothing. A failed delete is only logged or ignored.
			for(int x = startIndex; x < endIndex; x++) {
				File file = new File(folderPath + "/Image_" + x + ".jpg");
				Log.d("Delete Task", "filename : " + file + ": " + file.delete());
				new File(folderPath + "/original/Image_" + x + ".jpg").delete();
			}
			File originalFolder = new File(folderPath + "/original");
			// Checked after the loop, so the folder goes only when nothing else remains in it.
			if(originalFolder.exists()) {
				if(originalFolder.listFiles().length == 0)
					originalFolder.delete();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		progressDialog.dismiss();
		listener.onFinished();
	}
}
