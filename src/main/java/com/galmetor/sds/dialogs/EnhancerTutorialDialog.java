/*
 * Builds a one-button alert from a title and a message in string resources; OK has no listener, so
 * tapping it only closes the dialog.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.sds.R;

/**
 * The first-use dialog of the page enhancer: how to crop and enhance a page.
 */
public class EnhancerTutorialDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes the attached activity as its context.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enhancer_tutorial_title)
                .setMessage(R.string.enhancer_tutorial_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
