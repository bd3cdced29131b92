/*
 * Builds a single-button alert whose OK only dismisses it; clearing the show-once flag is left to
 * the caller.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.sds.R;

/**
 * One-shot welcome note (MyScansFragment clears its flag once shown).
 */
public class BrandingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created in onCreateDialog so the fragment can rebuild the dialog when it is recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.branding_title)
                .setMessage(R.string.branding_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
