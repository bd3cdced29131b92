/*
 * Shows a fixed title and message from string resources with a single OK button whose null
 * listener only closes the dialog; nothing is stored or granted here.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.sds.R;

/**
 * Tells a user who came through an invitation or a free-month campaign that the free month has started.
 */
public class InvitationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.invitation_dialog_title)
                .setMessage(R.string.invitation_dialog_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
