/*
 * Lists the PDF export settings of one document id in a dialog. The page size and password rows
 * open their own dialog fragments, while the margin, notes, annotation and title rows flip a
 * checkbox and save the new value at once through ExportOptions. onCreate fills the static
 * context, settingId and the fragment manager before onCreateView builds the rows, so
 * populateItems depends on that order. Opening a sub-dialog dismisses this fragment, and the
 * sub-dialog shows a new instance when it closes. Each row tap also records a modification time in
 * LocalSettings.
 */
package com.galmetor.sds.pdfsettings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galmetor.sds.R;
import com.galmetor.sds.data.ExportOptions;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("ValidFragment")
public class PdfSettingsFragment extends DialogFragment
{
	private SettingsAdapter adapter;
	private ListView listView;
	private com.galmetor.sds.LocalSettings documentSettings;
	/**
	 * Row ids set in populateItems and matched in the click listener; comparing them with the int
	 * from getId unboxes them, so == compares values.
	 */
	private Integer pageSizeType = 0;
	private Integer passwordType = 1;
	private Integer marginType = 2;
	private Integer notesType = 3;
	private Integer annotationType = 4;
	private Integer titleType = 5;
	private Integer audioType = 6;
	/**
	 * Set in onCreate and read by populateItems for strings, options and the adapter; it is
	 * static, so the activity of the most recently created instance is the one used.
	 */
	public static Context context;
	private static int settingId;
	private FragmentManager fragmentManager; 
	/**
	 * Points at this instance so the click listener can dismiss the dialog; the page size branch
	 * clears it afterwards.
	 */
	private PdfSettingsFragment fragment;
	private String passwordFragmentTag = "PasswordFragmentTag";
	private String pageSizeFragmentTag = "PageSizeFragmentTag";
	
	public PdfSettingsFragment()
	{
		
	}
	
	public PdfSettingsFragment(int settingDocumentId)
	{
		settingId = settingDocumentId;
		Bundle args = new Bundle();
		args.putInt("settingId", settingDocumentId);
		setArguments(args);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// context must be set here, before onCreateView calls populateItems.
		context = this.getActivity();
		documentSettings = new com.galmetor.sds.LocalSettings(this.getActivity());
	    fragmentManager = getFragmentManager();
	    fragment = this;
	    // A fragment the framework recreates through the no-argument constructor takes its id from
	    // the arguments.
	    settingId = getArguments().getInt("settingId");
	    // The style takes effect only if it is set before the dialog is created, which happens
	    // after onCreate.
	    setStyle(STYLE_NORMAL, R.style.DialogTheme);
        setCancelable(true);
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.pdf_setting_fragment, container, false);
	    
	    listView = (ListView) v.findViewById(R.id.pdfSettingListView);

        // Needs listView assigned first, since the first call sets the adapter on it.
        populateItems();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				SettingItem item = (SettingItem) listView.getItemAtPosition(position);
				final CheckBox chk = (CheckBox) view.findViewById(R.id.chkValue);
				if (item.getId() == pageSizeType)
				{
					FragmentManager fragManager = getFragmentManager();
					FragmentTransaction transaction = fragManager.beginTransaction();
					PageSizeDialogFragment sizeFrag = new PageSizeDialogFragment(settingId);
					// A page size fragment left over under the same tag is removed in its own
					// transaction before the new one is added.
					PageSizeDialogFragment oldFrag = (PageSizeDialogFragment)fragManager.findFragmentByTag(pageSizeFragmentTag);
					if (oldFrag != null) {
						fragManager.beginTransaction().remove(oldFrag).commit();
				    	
					}
					transaction.add(sizeFrag, pageSizeFragmentTag);
					// commitAllowingStateLoss lets the transaction go through without throwing
					// even after the activity has saved its state.
					transaction.commitAllowingStateLoss();
					// This list is closed while the page size dialog is open; that dialog shows a
					// fresh PdfSettingsFragment when it closes.
					fragment.dismiss();
					fragment = null;
				}
				else if (item.getId() == passwordType)
				{
					FragmentManager fragManager = getFragmentManager();
					FragmentTransaction transaction = fragManager.beginTransaction();
					PasswordDialogFragment passFrag = new PasswordDialogFragment(settingId);
					PasswordDialogFragment oldFrag = (PasswordDialogFragment)fragManager.findFragmentByTag(passwordFragmentTag);
					if (oldFrag != null) {
				    	fragManager.beginTransaction().remove(oldFrag).commit();
					}
					transaction.add(passFrag, passwordFragmentTag);
					transaction.commitAllowingStateLoss();
					fragment.dismiss();
				}
				else if (item.getId() == marginType)
				{
					// Each toggle updates the visible checkbox, the stored option and the item, so
					// a redrawn row, which the adapter builds from the item, keeps the new state;
					// tapping an unchecked margin row saves true.
					if (item.getChecked()){
						chk.setChecked(false);
						ExportOptions.saveIncludeMargin(settingId, false, getActivity());
						item.setChecked(false);
					}
					else{
						chk.setChecked(true);
						ExportOptions.saveIncludeMargin(settingId, true, getActivity());
						item.setChecked(true);
					}
					
				}
				else if (item.getId() == notesType)
				{
					if (item.getChecked()){
						chk.setChecked(false);
						ExportOptions.saveIncludeNotes(settingId, false, getActivity());
						item.setChecked(false);
					}
					else{
						chk.setChecked(true);
						ExportOptions.saveIncludeNotes(settingId, true, getActivity());
						item.setChecked(true);
					}
					
				}
				else if (item.getId() == annotationType)
				{
					if (item.getChecked()){
						chk.setChecked(false);
						ExportOptions.saveIncludeAnnotations(settingId, false, getActivity());
						item.setChecked(false);
					}
					else{
						chk.setChecked(true);
						ExportOptions.saveIncludeAnnotations(settingId, true, getActivity());
						item.setChecked(true);
					}
					
				}
				else if (item.getId() == titleType)
				{
					if (item.getChecked()){
						chk.setChecked(false);
						ExportOptions.saveIncludeTitles(settingId, false, getActivity());
						item.setChecked(false);
					}
					else{
						chk.setChecked(true);
						ExportOptions.saveIncludeTitles(settingId, true, getActivity());
						item.setChecked(true);
					}
					
				}
				else if (item.getId() == audioType)
				{
					if (item.getChecked()){
						chk.setChecked(false);
						// The audio choice goes to LocalSettings rather than to ExportOptions.
						documentSettings.setPdfAudio(false);
						item.setChecked(false);
					}
					else{
						chk.setChecked(true);
						documentSettings.setPdfAudio(true);
						item.setChecked(true);
					}
					
				}
				
				// Runs after every branch, so any tap, even one that only opens a sub-dialog,
				// stores the current time in milliseconds.
				documentSettings.setPdfModificationDate(new java.util.Date().getTime());
			}});
        
        // getDialog is available here because DialogFragment creates its dialog before
        // onCreateView.
        getDialog().setTitle(getResources().getString(R.string.action_pdf_Settings_string));
	    return v;
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
    }
	
	public void populateItems()
    {
    	SettingItem temp;
    	ExportOptions exportOptions = ExportOptions.load(settingId, context);
    	// load can return null; default options for this id are created then.
    	if (exportOptions == null) exportOptions = ExportOptions.createDefault(settingId, context);
    	ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();

    	temp = new SettingItem();
    	temp.setTitle(context.getString(R.string.PDFSetting_PageSize));
    	temp.setType(SettingsAdapter.TYPE_TEXT);
    	temp.setId(pageSizeType);
    	// An empty stored size shows as "A4", the same entry the page size dialog selects by
    	// default.
    	String pageSize = exportOptions.getPageSize().equals("") ? "A4" : exportOptions.getPageSize();
    	temp.setDetails(pageSize);
    	settingItems.add( temp);
    	
    	temp = new SettingItem();
    	temp.setTitle(context.getString(R.string.PDFSetting_SetPassword));
    	temp.setType(SettingsAdapter.TYPE_TEXT);
    	temp.setId(passwordType);
    	// pageSize is reused for the password row's detail text; any non-null password, even an
    	// empty one, gives the selected text.
    	pageSize = context.getString(R.string.PDFSetting_SetPassword_Detail);
    	if(exportOptions.getPassword() != null)
    		pageSize = context.getString(R.string.PDFSetting_SetPassword_Detail_Password_Selected);
    	temp.setDetails(pageSize);
    	settingItems.add( temp);
    	
    	temp = new SettingItem();
    	temp.setTitle(context.getString(R.string.PDFSetting_PageMargin));
    	temp.setType(SettingsAdapter.TYPE_CHECKBOX);
    	temp.setChecked(exportOptions.isIncludeMargin());
    	temp.setId(marginType);
    	temp.setDetails(context.getString(R.string.PDFSetting_PageMargin_Detail));
    	settingItems.add( temp);
    	
    	temp = new SettingItem();
    	temp.setTitle(context.getString(R.string.PDFSetting_AddNotes));
    	temp.setType(SettingsAdapter.TYPE_CHECKBOX);
    	temp.setChecked(exportOptions.isIncludeNotes());
    	temp.setId(notesType);
    	temp.setDetails(context.getString(R.string.PDFSetting_AddNotes_Detail));
    	settingItems.add( temp);
    	
    	temp = new SettingItem();
    	temp.setTitle(context.getString(R.string.PDFSetting_AddAnnotation));
    	temp.setType(SettingsAdapter.TYPE_CHECKBOX);
    	temp.setChecked(exportOptions.isIncludeAnnotations());
    	temp.setId(annotationType);
    	temp.setDetails(context.getString(R.string.PDFSetting_AddAnnotation_Details));
    	settingItems.add( temp);
    	
    	temp = new SettingItem();
    	temp.setTitle(context.getString(R.string.PDFSetting_AddTitle));
    	temp.setType(SettingsAdapter.TYPE_CHECKBOX);
    	temp.setChecked(exportOptions.isIncludeTitles());
    	temp.setId(titleType);
    	temp.setDetails(context.getString(R.string.PDFSetting_AddTitle_Details));
    	settingItems.add( temp);

    	
    	// The first call creates the adapter and attaches it; later calls refill the existing one
    	// in place.
    	if (adapter == null)
    	{
	        // The row layout given here is not used for drawing, because getView inflates its own
	        // layout by row type.
	        adapter = new SettingsAdapter(context, R.layout.pdf_setting_list_row_checkbox, settingItems);
	        listView.setAdapter(adapter);
    	} 
    	else {
			// clear and addAll change the list the adapter was built with, which is also its items
			// field, so getView reads the new rows.
			adapter.clear();
			adapter.addAll(settingItems);
			adapter.notifyDataSetChanged();
		} 
    }
}
