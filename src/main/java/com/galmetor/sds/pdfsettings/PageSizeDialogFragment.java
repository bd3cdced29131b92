/*
 * Shows a single-choice list of page sizes for one settings document, preselects the stored size,
 * and saves the size the user taps through ExportOptions. onCreateDialog must read the id back
 * from the arguments before createPageSizeDialog runs, because loading and saving both use the
 * static settingId. When the dialog closes after a choice or a cancel, a new PdfSettingsFragment
 * is shown for the same id.
 */
package com.galmetor.sds.pdfsettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galmetor.sds.R;
import com.galmetor.sds.data.ExportOptions;

/**
 * The id passed here goes into a static field and into the arguments, from which a fragment
 * recreated through the no-argument constructor takes it again.
 */
@SuppressLint("ValidFragment")
public class PageSizeDialogFragment extends DialogFragment{
	
    /**
     * Held so the item click listener can close the dialog it belongs to; the cancel listener sets
     * it to null.
     */
    private AlertDialog dialog;
    private static int settingId;
    public static PageSizeDialogFragment instance;
    private String tag = "SettingDilaog";
    
    public PageSizeDialogFragment()
    {
    	
    }
    
    public PageSizeDialogFragment(int settingDocumentId)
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
    	settingId = getArguments().getInt("settingId");
        return createPageSizeDialog();
    }
    
    @Override
    public void onDismiss (DialogInterface dialog)
    {
        Activity activity = getActivity();
        // The new settings fragment is shown only while this fragment is still attached to an
        // activity.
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
    
    private AlertDialog createPageSizeDialog() {
    	final CharSequence[] pageSizes = getPageSizes();
    	String valueStr = "";
    	// Index 1 is "A4" in getPageSizes; it stays when the stored value matches no entry, such
    	// as an empty string, while a stored "Letter" moves it to 5.
    	int pageSizePosition = 1; // default page size A4
        ExportOptions exportOptions = ExportOptions.load(settingId, getActivity());
        // load can return null, in which case default options for this id are created.
        if (exportOptions == null) exportOptions = ExportOptions.createDefault(settingId, getActivity());
        valueStr = exportOptions.getPageSize();

        for (int i = 0; i < pageSizes.length; i++)
        	if (pageSizes[i].equals(valueStr))
        	{
                pageSizePosition = i;
                break;
        	}

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(getResources().getString(R.string.PageSizeDialogTitle))
           .setSingleChoiceItems(pageSizes, pageSizePosition, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   // The label itself is stored, so tapping index 2 saves "A5"; dismissing
                	   // then leads to onDismiss.
                	   ExportOptions.savePageSize(settingId, pageSizes[which].toString(), getActivity());
                	   PageSizeDialogFragment.this.dialog.dismiss();
                   }
           });
    	builder.setOnCancelListener(new Dialog.OnCancelListener() {

    	    @Override
    	    public void onCancel(DialogInterface dlg) {
    	        dialog = null;

    	        PdfSettingsFragment settingFrag = new PdfSettingsFragment(settingId);
    	        settingFrag.show(getFragmentManager(), tag);
    	    }
    	});
    	dialog = builder.create();
		return dialog;
	}
    
    private CharSequence[] getPageSizes(){
    	// These strings are both the labels shown and the values saved, so a stored page size
    	// matches an entry only when it equals one exactly, with the same case.
    	return new CharSequence[]{"A3", "A4", "A5", "B4","B5", "Letter", "Tabloid", "Legal", "American FoolScap", "Europe FoolScap"};
    }

}
