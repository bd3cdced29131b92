/*
 * Shows an OCR help dialog, built from the ocr_help_dialog layout, with a single Got It button
 * that reports back through a Callback. The callback is held in a static field, so the latest
 * setCallback call applies to every instance and is still set when the framework recreates the
 * fragment. setCallback must be called before the button is pressed for the press to be reported.
 */
package com.galmetor.sds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

@SuppressLint("ValidFragment")
public class OcrHelpDialog extends DialogFragment{

    //-------------------------------------------------------------------------------------------
    //	DATA MEMBERS:

    private static Callback callback;

    //-------------------------------------------------------------------------------------------
    //	METHODS AREA:

    //callback interface
    public interface Callback{
        /**
         * Receives the index of the pressed choice; this dialog always passes 0.
         */
        public void onGotIt(int index);
    }

    //on create ---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
    }

    //setCallback -----------------------------------------------------
    public void setCallback(Callback aCallback){
        callback = aCallback;
    }

    //_create the dialog -----------------------------------------------
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //set buttons
        builder.setNegativeButton(R.string.GotIt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no callback set, the button only closes the dialog.
                if(callback != null){
                    callback.onGotIt(0);
                }
            }
        });

        //set title
        builder.setTitle(R.string.OCRHelpDialogTitle);

        //set dialog custom layout view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ocr_help_dialog, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        //prevent ignoring the dialog by pressing outside
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
