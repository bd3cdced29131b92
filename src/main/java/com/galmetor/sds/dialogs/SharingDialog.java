/*
 * Asks the user to share or recommend the app, with a checkbox to stop the popup for good and an
 * analytics event for each choice. The dialog cannot be cancelled, so it closes only through its
 * two buttons. Share also stores flags in LocalSettings and finishes the host activity.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

public class SharingDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back key presses and outside touches are ignored, so every close goes through a button
        // and logs an event.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View promotionView = getActivity().getLayoutInflater().inflate(R.layout.sharing_dialog, null);

        // Created once and shared by both button listeners.
        final LocalSettings localSettings = new LocalSettings(getActivity());
        final CheckBox checkBox = (CheckBox)promotionView.findViewById(R.id.checkbox);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promotionView);
        // The positive button carries the later label; if the box is checked, it turns the popup
        // off and logs Never instead of Later.
        builder.setPositiveButton(getResources().getString(R.string.sharing_popup_later),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(checkBox.isChecked()){
                    localSettings.setShowRecommendUs(false);
                    AppUtils.trackEvent(getActivity(),"InAppRecommendPopup","Never",(long)1);
                }else{
                    AppUtils.trackEvent(getActivity(),"InAppRecommendPopup","Later",(long)1);

                }

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.sharing_popup_share), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(checkBox.isChecked()){
                    localSettings.setShowRecommendUs(false);
                    AppUtils.trackEvent(getActivity(),"InAppRecommendPopup","Never",(long)1);

                }
                // Share is logged whether or not the box was checked, so a share with the box
                // checked logs both Never and Share.
                AppUtils.trackEvent(getActivity(),"InAppRecommendPopup","Share",(long)1);
                localSettings.setFromSharingPopup(true);
                // Both values are recorded before finish(), so they are stored before the host
                // activity closes.
                localSettings.setRecommendUsEvent("InAppRecommendPopupShare");
                getActivity().finish();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();

    }
}
