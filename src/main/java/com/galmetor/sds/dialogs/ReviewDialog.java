/*
 * Asks the user to review the app and opens the store URL from ServerConfig on accept. Unless
 * suppressPrompt is set, either button records the current time as the reminder date, updates the
 * review-shown flag and finishes the host activity.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.ServerConfig;

import java.util.Calendar;

public class ReviewDialog extends DialogFragment {

    /**
     * When true, showBox is hidden, and neither button writes LocalSettings or finishes the
     * activity.
     */
    boolean suppressPrompt = false;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View dialogReviewView = getActivity().getLayoutInflater().inflate(R.layout.review_dialog, null);
        final CheckBox showBox = (CheckBox) dialogReviewView.findViewById(R.id.showBox);

        if(suppressPrompt)
            showBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.review_title).setView(dialogReviewView)
                .setPositiveButton(R.string.review_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Despite its name, this holds the store URL, which is parsed as the
                        // ACTION_VIEW data.
                        final String appPackageName = ServerConfig.getPlayStoreUrl();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(appPackageName));
                        startActivity(i);

                        if(!suppressPrompt) {

                            LocalSettings localSettings = new LocalSettings(getActivity());
                            localSettings.setReviewReminderDate(Calendar.getInstance().getTimeInMillis());
                            localSettings.setReviewShown(true);
                            // Finishing comes after startActivity, so the store opens while the
                            // host activity closes behind it.
                            getActivity().finish();

                        }

                    }
                })
                .setNegativeButton(R.string.review_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if(!suppressPrompt) {

                            LocalSettings localSettings = new LocalSettings(getActivity());
                            // The time is stamped on both paths, so the reminder date always
                            // reflects the user's last choice.
                            localSettings.setReviewReminderDate(Calendar.getInstance().getTimeInMillis());
                            // Accepting always sets the flag to true, while declining sets it only
                            // if showBox is checked, so a decline with the box unchecked leaves it
                            // false.
                            localSettings.setReviewShown(showBox.isChecked());


                            getActivity().finish();

                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


}
