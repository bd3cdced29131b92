/*
 * Asks for a PDF password twice for one settings document and stores it through ExportOptions, or
 * stores null when the user cancels. The builder gives the positive button no listener; a click
 * handler is attached in onShow instead, so the dialog stays open while the first field is empty
 * or the two fields differ. Once the dialog closes with an activity attached, onDismiss shows a
 * new PdfSettingsFragment for the same id.
 */
package com.galmetor.sds.pdfsettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetor.sds.R;
import com.galmetor.sds.data.ExportOptions;

/**
 * As in the page size dialog, settingId is static and shared by all instances, and a recreated
 * fragment takes it again from the arguments.
 */
@SuppressLint("ValidFragment")
public class PasswordDialogFragment extends DialogFragment{
	
    private AlertDialog dialog;
    private static int settingId;
    public static PasswordDialogFragment instance;
    private String tag = "SettingDilaog";
    
    public PasswordDialogFragment()
    {
    	
    }
    
    public PasswordDialogFragment(int settingDocumentId)
    {
    	settingId = settingDocumentId;
    	instance = this;
    	Bundle args = new Bundle();
    	args.putInt("settingId", settingDocumentId);
    	setArguments(args);
    }
 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// Restored before createPasswordDialog, whose listeners read settingId.
    	settingId = getArguments().getInt("settingId");
        return createPasswordDialog();
    }
    
    @Override
    public void onDismiss (DialogInterface dialog)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
        	dismiss();
        	PdfSettingsFragment settingFrag = new PdfSettingsFragment(settingId);
        	settingFrag.show(getFragmentManager(), tag);
        }
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    private AlertDialog createPasswordDialog() {
    	// Kept final so the positive button's handler can later read both text fields from it.
    	final View layout = getActivity().getLayoutInflater().inflate(R.layout.pdf_password_dialog, null);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	Log.d("builder", "builder created");
    	//Set the dialog view
    	builder.setView(layout)
    	.setTitle(getString(R.string.PDFSetting_PDF_Password_Dilaog_Title))
           .setPositiveButton(android.R.string.yes, null)
           .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Storing null clears the password, so populateItems then shows the detail
					// text for no password.
					ExportOptions.savePassword(settingId, null, getActivity());
					dialog.dismiss();
					PasswordDialogFragment.this.dialog = null;
				}
		});

    	// Get the AlertDialog from create()
    	dialog = builder.create();
    	// The positive button validates the input before the dialog is closed
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    		
    	        @Override
    	        public void onShow(DialogInterface dialogInterface) {
    	            // Looked up in onShow, once the dialog is showing and its button exists.
    	            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    	            b.setOnClickListener(new View.OnClickListener() {

    	                @Override
    	                public void onClick(View view) {
    	                    EditText txtPassword = (EditText)layout.findViewById(R.id.txtPDFNewPassword);
    	                    EditText txtReEnterPassword = (EditText)layout.findViewById(R.id.txtPDFReEnterPassword);
    	                    // Only the first field is checked for emptiness; with "abc" and an
    	                    // empty second field the mismatch branch runs instead.
    	                    if (!txtPassword.getText().toString().equals("")){
        	                    if (!txtPassword.getText().toString().equals(txtReEnterPassword.getText().toString())){
        							// Returning without dismissing keeps the dialog open for
        							// another try, for example after "abc" and "abd".
        							Toast.makeText(getActivity(), getString(R.string.PasswordMisMatch), Toast.LENGTH_SHORT).show();
        							return;
        	                    	}
        	                    else{
        	                    	// A matching pair such as "abc" and "abc" is saved; dismiss
        	                    	// then triggers onDismiss, which reopens the settings list.
        	                    	ExportOptions.savePassword(settingId, txtPassword.getText().toString(), getActivity());
								    dialog.dismiss();
								    dialog = null;
        	                    }
    	                    }
    	                    else{
								Toast.makeText(getActivity(), getString(R.string.EnterPassword), Toast.LENGTH_SHORT).show();
								return;
							}
    	                }
    	            });
    	        }
    	});
    	
		return dialog;
	}

}
