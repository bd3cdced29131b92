package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

/**
 * Opened from the fax app's promotional card in a document: tells of the fax app and opens its
 * store page.
 */
public class AppOfTheDayDialog2 extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.fax_promo_title)
				.setMessage(R.string.fax_promo_message)
				.setPositiveButton(R.string.fax_promo_open, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.openFaxAppOrStore(getActivity());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
