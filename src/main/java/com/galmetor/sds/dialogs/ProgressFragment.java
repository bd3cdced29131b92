/*
 * Creates a non-cancelable progress dialog and starts the paste task from onCreateDialog. The task
 * captures the stash when it is constructed and adds the stashed page ids to the document in the
 * background. Back on the main thread, it clears the stash after a cut, reloads the target's list
 * and dismisses the dialog.
 */
package com.galmetor.sds.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.frontend.DocumentPagesActivity.adapter.DocumentListFragment;

import java.util.ArrayList;

/**
 * Shows progress while the stashed (copied or cut) pages are pasted into a document, then
 * reloads the document's page list. Cut pages leave their document, so the stash is cleared
 * after a cut; copied pages can be pasted again.
 */
public class ProgressFragment extends DialogFragment {

	private DocumentModel document;
	private DocumentListFragment target;

	public ProgressFragment(DocumentModel document, DocumentListFragment target) {
		this.document = document;
		this.target = target;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.progress_dialog_fragment);
		setCancelable(false);
		new PasteTask().execute();
		return dialog;
	}

	private class PasteTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Index 1 marks a cut; both fields are read when the task is constructed on the main
		 * thread, before doInBackground starts.
		 */
		private final boolean cut = SDSApplication.getStashedIndex() == 1;
		private final Object[] stashed = SDSApplication.getStashedObjects();

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (Object id : stashed) {
				// Every stashed object must be an Integer page id; any other type throws at this
				// cast.
				ids.add((Integer) id);
			}
			document.addPages(ids, cut);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (cut) {
				SDSApplication.setStashedObjects(null);
				SDSApplication.setStashedIndex(-1);
			}
			target.reloadDocument();
			// Allows the dismissal even if the activity has already saved its state by the time
			// the task finishes.
			dismissAllowingStateLoss();
		}
	}
}
