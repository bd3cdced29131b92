/*
 * Shows the promotion with two buttons. Not now only closes the dialog. The open button records a
 * tracking event and then calls AppUtils.openFaxAppOrStore, launching the package's start activity
 * itself only when that call returns true.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

/**
 * The fax-app promotion: opens the fax app, or its store page when it is not installed.
 */
public class FaxPlusDownloadDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fax_promo_title)
                .setMessage(R.string.fax_promo_message)
                .setPositiveButton(R.string.fax_promo_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event is recorded before the open attempt, so it counts taps on the
                        // button whatever the outcome.
                        AppUtils.trackEvent(getActivity(), "Fax Promotion", "Open Fax App", 1L);
                        if (AppUtils.openFaxAppOrStore(getActivity())) {
                            // The intent comes from the package manager's launcher lookup by
                            // package name, with no extras added.
                            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.galmetor.android.fax");
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
