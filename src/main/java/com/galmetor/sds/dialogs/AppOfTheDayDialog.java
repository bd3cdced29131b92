/*
 * Builds a plain alert with a title, a message and an OK button that only dismisses it; granting
 * premium is left to the caller.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.sds.R;

/**
 * Tells a user who installed during the app-of-the-day campaign that premium is theirs
 * (MyScansFragment marks them premium when it shows this).
 */
public class AppOfTheDayDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in onCreateDialog so the DialogFragment can recreate it after a configuration
        // change.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_of_the_day_title)
                .setMessage(R.string.app_of_the_day_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
