/*
 * Shows a promotion popup with three actions: close, share the app, and invite friends. onCreate
 * sets the recommendUs flag first, and onCreateDialog, which the fragment lifecycle runs
 * afterwards, reads it to pick the invite message. Share hands off to the host's drawer only when
 * the host is MainActivity, while invite gives an App Invite intent to the host activity.
 * Registered or premium users get a shorter layout with the detail texts hidden and a different
 * invite label.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import java.util.Calendar;

/**
 * A promotion dialog which shares the app and enables invites of other friends.
 */
public class PromotionDialog extends DialogFragment {

    /**
     * True while the current time is before the fixed cutoff in updateRecommendFlag, and it
     * selects the recommend-us email text over the plain share text.
     */
    boolean recommendUs = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // Must run here, before onCreateDialog builds the invite listener, because shareText is
        // captured once from this flag.
        updateRecommendFlag();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View promotionView = getActivity().getLayoutInflater().inflate(R.layout.promotion_dialog, null);
        ImageView imgClose = (ImageView) promotionView.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        LinearLayout promotionSharingButton = (LinearLayout) promotionView.findViewById(R.id.promotion_share_btn);
        promotionSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside MainActivity the button only closes the dialog, and no share screen is
                // opened.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectMenuItem(R.id.drawer_share);
                }
                dismiss();
            }
        });
        LinearLayout promotionInvitationButton = (LinearLayout) promotionView.findViewById(R.id.promotion_invite_btn);
        // Resolved once when the dialog is built, so the message stays the same even if the dialog
        // stays open past the cutoff.
        final String shareText =
                recommendUs ? getResources().
                        getString(R.string.recommend_us_text_email) : getResources().getString(R.string.share_text_email);
        promotionInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.app_label))
                        .setMessage(shareText)
                        .setDeepLink(Uri.parse(getResources().getString(R.string.invitation_deep_link)))
                        .build();
                 // Started on the activity rather than the fragment, so the result for request
                 // code 5 arrives in the host activity's onActivityResult.
                 getActivity().startActivityForResult(intent, 5);
                 dismiss();
            }
        });

        //Content update for registered or premium users.
        LocalSettings localSettings = new LocalSettings(getActivity());
        // Either status is enough: the two detail texts are set to GONE so they take no layout
        // space, and the invite label is replaced.
        if (localSettings.isRegisteredUser() || localSettings.isPremiumUser()) {
            promotionView.findViewById(R.id.share_details_text).setVisibility(View.GONE);
            promotionView.findViewById(R.id.invite_details_text).setVisibility(View.GONE);
            ((TextView) promotionView.findViewById(R.id.invite_text)).setText(getString(R.string.invite_friends));
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promotionView);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void updateRecommendFlag() {
        Calendar recommendDate = Calendar.getInstance();
        recommendDate.set(2018, Calendar.JUNE, 1, 0, 0, 0);
        Calendar currentDate = Calendar.getInstance();
        // The comparison is strict, so at or after the cutoff the flag is false and the plain
        // share text is used.
        recommendUs = currentDate.getTimeInMillis() < recommendDate.getTimeInMillis();
    }
}
