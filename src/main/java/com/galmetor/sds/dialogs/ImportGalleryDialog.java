/*
 * Offers a single-image or multi-image import and starts the matching picker from the registered
 * host fragment, so the result arrives in that fragment's onActivityResult. One of the two setup
 * methods must be called before the dialog is shown, because onCreateDialog builds with the stored
 * activity and start needs a target.
 */
package com.galmetor.sds.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.galmetor.sds.R;

/**
 * Asks whether to import one image from the gallery (request 2) or several (request 5, the album
 * picker, whose result holds them under "images"); the host fragment receives the result.
 */
public class ImportGalleryDialog extends DialogFragment {

	private Activity activity;
	private Fragment pagesTarget;
	private android.app.Fragment scansTarget;

	/** For a document's page list. */
	public void setPagesTarget(Activity activity, Fragment target) {
		this.activity = activity;
		this.pagesTarget = target;
	}

	/** For My Scans. */
	public void setup(Activity activity, android.app.Fragment target) {
		this.activity = activity;
		this.scansTarget = target;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] choices = {getString(R.string.import_one_image), getString(R.string.import_several_images)};
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.gallery)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the system picker for one image from external media; the
						// other item opens the album picker activity.
						if (which == 0) {
							start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
						} else {
							start(new Intent(activity, AlbumSelectActivity.class), 5);
						}
					}
				})
				.create();
	}

	private void start(Intent intent, int requestCode) {
		// The support-library target takes precedence when both are set; with neither set,
		// scansTarget is null here, which is why a setup method must come first.
		if (pagesTarget != null) {
			pagesTarget.startActivityForResult(intent, requestCode);
		} else {
			scansTarget.startActivityForResult(intent, requestCode);
		}
	}
}
