/*
 * Asks the user to confirm an OCR download, showing the required size in its message, and on OK
 * starts SDSService with operation key 1 and the page ids. The page ids and size arrive through
 * the two-argument constructor. They are written to the saved-state bundle and read back in
 * onCreateDialog, so a fragment the framework rebuilds through the empty constructor still has
 * them.
 */
package com.galmetor.sds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galmetor.sds.backend.service.SDSService;

public class OcrDownloadDialog extends DialogFragment{

	int [] pageIds;
	int requiredSize;
	
	public OcrDownloadDialog(){
		
	}
	
	@SuppressLint("ValidFragment")
	public OcrDownloadDialog(int[] aPageIds, double aRequiredSize) {
		pageIds = aPageIds;
		// The size is truncated toward zero, so 12.7 becomes 12.
		requiredSize =(int)aRequiredSize;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putIntArray("IDs", pageIds);
		outState.putInt("ReqSize", requiredSize);

		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Only a recreated fragment gets a bundle, and its keys match those written in
		// onSaveInstanceState.
		if(savedInstanceState!=null){
			pageIds = savedInstanceState.getIntArray("IDs");
			requiredSize =savedInstanceState.getInt("ReqSize");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.ocr_download_title).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(getActivity(), SDSService.class);
					intent.putExtra("OP_KEY", 1);
					intent.putExtra("PAGE_IDS", pageIds);

					getActivity().startService(intent);

                }
            }
        ).setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			}
        );

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.ocr_help_dialog, null);
		
		TextView message = (TextView)dialogView.findViewById(R.id.txtMessage);
		// String.replace swaps every question mark for the size, so a message reading "? MB" with
		// requiredSize 12 shows "12 MB".
		message.setText(getString(R.string.ocr_download_message).replace("?",""+requiredSize));
		
		builder.setView(dialogView);

		return builder.create();
	}	
	
}
