/*
 * Wraps a single-line EditText in an alert and reports the outcome to a callback. All of it is
 * configured through chainable setters, which must run before onCreateDialog reads the fields. OK
 * goes to onConfirmed with the dialog and the field itself; the Cancel button and cancelling the
 * dialog both reach onCancelled.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for one line of text (a name). OK hands the text to the callback, which checks it; the
 * dialog closes unless the text is blank, so the caller's message can be read and the name fixed.
 */
public class InputTextDialog extends DialogFragment {

    public interface InputTextCallback {
        /**
         * Receives the live dialog and field, so the callback can read the text, set an error or
         * dismiss the dialog itself.
         */
        void onConfirmed(DialogInterface dialog, EditText editText);
        void onCancelled();
    }

    private String title;
    private String text;
    private InputTextCallback callback;

    public InputTextDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public InputTextDialog setText(String text) {
        this.text = text;
        return this;
    }

    public InputTextDialog setCallback(InputTextCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the prefilled text so typing appends to it.
            editText.setSelection(text.length());
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callback != null) {
                            callback.onCancelled();
                        }
                    }
                })
                .create();
        // The OK button is wired once shown, so a blank text keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton only returns the button once the dialog is shown; replacing its click
                // listener drops the default handling, which would dismiss on every tap.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The callback runs before the blank check, even for blank text; the
                        // dialog then closes for any text with a non-space character, e.g. " a "
                        // closes and "   " stays open.
                        if (callback != null) {
                            callback.onConfirmed(dialog, editText);
                        }
                        if (editText.getText().toString().trim().length() > 0) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling arrives here; the Cancel button reports through its own listener because it
        // dismisses rather than cancels.
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancelled();
        }
    }
}
