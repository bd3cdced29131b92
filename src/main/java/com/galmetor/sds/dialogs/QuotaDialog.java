/*
 * Tells the user a usage quota is used up and offers three choices: go premium, share the app, or
 * wait. The message is a string resource id that is passed to the constructor, saved in
 * onSaveInstanceState and read back in onCreateDialog, because recreation goes through the empty
 * constructor. That id also decides whether sharing is offered and which analytics event is
 * logged. Navigation goes through MainActivity's drawer when MainActivity is the host; otherwise
 * MainActivity is started and the current activity is finished.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.util.AppUtils;

public class QuotaDialog extends DialogFragment {

    /**
     * String resource id of the warning text; it stays 0 until the constructor or restored state
     * sets it.
     */
    int quotaMessage ;
    IInAppBillingService billingService;

    LinearLayout goPremiumButton;
    LinearLayout shareButton;
    LinearLayout waitButton;

    public QuotaDialog() {
    }

    /**
     * The argument is kept in a field, not in a Bundle, so it survives recreation only through
     * onSaveInstanceState.
     */
    @SuppressLint("ValidFragment")
    public QuotaDialog(int quotaMessage) {
        this.quotaMessage = quotaMessage;

    }

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d("Preimum Dilaog", "Canceled");
        // Fires only on cancel, such as the back key or an outside touch; the buttons call
        // dismiss(), which does not lead to onCancel.
        AppUtils.trackEvent(getActivity(), "Quota Expired", "Cancelled Quota Expired Dialog", (long)1);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("QuotaMessage", quotaMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the id saved under "QuotaMessage"; without this, a recreated dialog would pass
        // 0 to setText instead of a real string id.
        if (savedInstanceState != null)
            quotaMessage = savedInstanceState.getInt("QuotaMessage");
        // Use the Builder class for convenient dialog construction
        View dialogReviewView = getActivity().getLayoutInflater().inflate(R.layout.quota_dialog, null);
        ((TextView)dialogReviewView.findViewById(R.id.quota_warning)).setText(quotaMessage);

        goPremiumButton = (LinearLayout)dialogReviewView.findViewById(R.id.go_premium_btn);
        shareButton = (LinearLayout)dialogReviewView.findViewById(R.id.share_btn);
        waitButton = (LinearLayout)dialogReviewView.findViewById(R.id.wait_btn);

        goPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectMenuItem(R.id.drawer_goPremium);
                }else{
                    // From any other activity, MainActivity is started with OPEN_GO_PREMIUM, and
                    // CLEAR_TOP clears any activities above an existing MainActivity in the task.
                    Intent homeIntent = new Intent(getActivity(), MainActivity.class);
                    homeIntent.putExtra("OPEN_GO_PREMIUM", true);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                    getActivity().finish();
                }

                dismiss();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                LocalSettings localSettings = new LocalSettings(getActivity());
                AppUtils.trackEvent(getActivity(), "Quota Expired", "Shared From Quota Expired Dialog", (long)1);

                // Written before navigation, so the flag is already in LocalSettings by the time
                // MainActivity is shown.
                localSettings.setFromQuotaPopup(true);

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectMenuItem(R.id.drawer_share);
                }else{
                    // Unlike the go-premium path, this intent carries no extra and no flags, so
                    // setFromQuotaPopup is the only marker of where the user came from.
                    Intent homeIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(homeIntent);
                    getActivity().finish();
                }

                dismiss();
            }
        });

        waitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only the scan quota message offers sharing, and any other id, including 0, is tracked as
        // the annotation quota. The event is logged on every onCreateDialog call, so a recreated
        // dialog logs it again.
        if(quotaMessage==R.string.scan_quota_warning){
            AppUtils.trackEvent(getActivity(), "Quota Expired", "Scans Quota Expired", (long)1);
            shareButton.setVisibility(View.VISIBLE);
        }else{
            AppUtils.trackEvent(getActivity(), "Quota Expired", "Annotations Quota Expired", (long)1);
            shareButton.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogReviewView);

        // Create the AlertDialog object and return it
        return builder.create();
    }


}
