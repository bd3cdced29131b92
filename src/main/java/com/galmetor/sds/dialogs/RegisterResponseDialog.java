/*
 * Shows the result of a registration as a message picked by string resource id, with an OK button
 * and a tappable risk text that opens a web page in the browser. The id is saved in
 * onSaveInstanceState and read back in onCreateDialog, so the message survives recreation.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.galmetor.sds.R;

public class RegisterResponseDialog extends DialogFragment {

    /**
     * String resource id for the message_warning text; it must be a valid id by the time
     * onCreateDialog runs.
     */
    int responseMessage ;

    public RegisterResponseDialog() {
    }

    @SuppressLint("ValidFragment")
    public RegisterResponseDialog(int responseMessage) {
        this.responseMessage = responseMessage ;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("ResponseMessage", responseMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty constructor used on recreation leaves the field at 0, so the saved value has
        // to be restored here.
        if (savedInstanceState != null)
            responseMessage = savedInstanceState.getInt("ResponseMessage");
        // Use the Builder class for convenient dialog construction
        View dialogReviewView = getActivity().getLayoutInflater().inflate(R.layout.register_response_dialog, null);
        ((TextView)dialogReviewView.findViewById(R.id.message_warning)).setText(responseMessage);
        final TextView textRisk = (TextView) dialogReviewView.findViewById(R.id.text_risk);
        if(responseMessage != R.string.register_cancelled && responseMessage != R.string.register_internet) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder
                .setView(dialogReviewView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The listener is empty because AlertDialog closes itself after any button
                    // press, so OK simply dismisses.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                 ;
        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append(textRisk.getText());
        // Spans the whole text with a placeholder URL only for link styling. Clicks are handled by
        // the view's listener below, because no movement method is set to route them to the span.
        spanTxt.setSpan(new URLSpan("#"), 0, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textRisk.setText(spanTxt, TextView.BufferType.SPANNABLE);
        textRisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/whats-risk/"));
                startActivity(i);
                dialog.dismiss();
            }
        });
        return dialog;
    }


}
