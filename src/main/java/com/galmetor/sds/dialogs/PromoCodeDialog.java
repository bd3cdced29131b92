/*
 * Shows a single-line code field with Apply and Cancel. Apply is rewired once the dialog is shown,
 * so it never closes the dialog and only sets an error on the field; Cancel closes it.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galmetor.sds.R;

/**
 * Takes a promo code. No operation of the app's services verifies codes, so every code is refused
 * and nothing is granted.
 */
public class PromoCodeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText codeInput = new EditText(getActivity());
        // A fixed id lets the platform save and restore the typed text when the dialog is
        // recreated.
        codeInput.setId(R.id.promo_code_input);
        codeInput.setSingleLine(true);
        codeInput.setHint(R.string.promo_code_hint);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.promo_code_title)
                .setView(codeInput)
                .setPositiveButton(R.string.promo_code_apply, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String code = codeInput.getText().toString().trim();
                        // A code that is blank after trimming gets the empty message; any other
                        // code, e.g. "ABC", gets the refused message.
                        codeInput.setError(getString(code.isEmpty() ? R.string.promo_code_empty : R.string.promo_code_refused));
                    }
                });
            }
        });
        return dialog;
    }
}
