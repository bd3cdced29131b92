/*
 * Lets the user browse folders on external storage and name a PDF, then returns the chosen folder
 * plus name as the "PATH" extra with RESULT_OK. Browsing starts at the "rootPicker" extra if
 * given, otherwise at the storage root. Each tap on a list row replaces currentFolder with that
 * entry, and loadFolders rebuilds the adapter with an Up entry and the sorted subfolders. The
 * accept action checks that the name is not blank, checks whether that .pdf already exists, and
 * asks before returning the path if it does.
 */
package com.galmetor.sds.frontend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetor.sds.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class ExportPdfActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * The storage root; loadFolders shows no Up entry while this folder is current.
     */
    private File rootFolder;
    private EditText nameInput;
    private ListView folderList;
    private TextView pathLabel;
    private FolderEntry currentFolder;
    private FolderAdapter folderAdapter;

    /**
     * Keeps only directories, so files never appear in the list.
     */
    private FileFilter directoryFilter = new FileFilter() {
    	
    	@Override
    	public boolean accept(File file) {
    		return file.isDirectory();
    	}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_pdf);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_bar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// getExtras must not be null here. The suggested name pre-fills the name field.
		String suggested = getIntent().getExtras().getString("suggestedName");
		String rootPicker = getIntent().getExtras().getString("rootPicker");
		
		rootFolder = Environment.getExternalStorageDirectory();
		nameInput = (EditText)findViewById(R.id.pdf_name);
		nameInput.setText(suggested);
				
		pathLabel = (TextView)findViewById(R.id.current_folder);
		pathLabel.setSelected(true);
		
		folderList = (ListView)findViewById(R.id.folders);
		folderList.setOnItemClickListener(this);
		
		folderAdapter = new FolderAdapter();
		folderList.setAdapter(folderAdapter);
		
		if (rootPicker == null) {
			currentFolder = new FolderEntry(rootFolder.getAbsolutePath());
		} else {
			currentFolder = new FolderEntry(rootPicker);
		}		
		loadFolders();
	}

	/**
	 * The trailing slash lets a file name be appended directly.
	 */
	public String getCurrentFolderPath() {
		return currentFolder.getAbsolutePath() + "/";
	}
	
	public String getPdfName() {
		return nameInput.getText().toString();
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// An Up entry already holds its parent's path, so tapping it moves up one level.
		currentFolder = (FolderEntry)folderAdapter.getItem(position);
		loadFolders();		
	}

	private void loadFolders() {
		pathLabel.setText(currentFolder.getAbsolutePath());
		folderAdapter.clearEntries();
		
		// Every folder except the storage root and the filesystem root gets an Up entry first,
		// standing for its parent. File.equals compares paths.
		if (!currentFolder.equals(rootFolder) && currentFolder.getParent() != null) {
			folderAdapter.addEntry(new FolderEntry(currentFolder, true));
		}
		
		// listFiles returns null for a folder that cannot be listed. Arrays.sort then throws, the
		// exception is caught, and the list keeps only the Up entry if there is one.
		File[] directories = currentFolder.listFiles(directoryFilter);
		
		try {
			// File sorting compares pathnames, so the subfolders appear ordered by path.
			Arrays.sort(directories);
			for (int i = 0; i < directories.length; i++) {
				folderAdapter.addEntry(new FolderEntry(directories[i]));
			}
		} catch (NullPointerException ne){
			Log.d("FolderPicker","Not allowed");
		}		
		
		folderAdapter.notifyDataSetChanged();
		
		// Scrolls back to the first row after each rebuild.
		folderList.setSelection(0);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.menu_page_enhancer, menu);

        return true;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
			    break;
			case R.id.action_acceptEditing:
				// A blank or whitespace-only name shows a toast and keeps the picker open.
				if(!getPdfName().trim().equals("")){
					// Slashes are removed from the trimmed name, so " a/b " is checked as ab.pdf
					// in the current folder.
					if(!(new File(getCurrentFolderPath()+"/"+getPdfName().trim().replace("/", "")+".pdf")).exists()){
						// PATH has no extension: folder /x with name ab gives "/x/ab".
						String path = getCurrentFolderPath()+getPdfName().trim().replace("/", "");
						Intent intent = new Intent();
				    	intent.putExtra("PATH", path);
						setResult(RESULT_OK, intent);
						finish();
					}else{
						// If the file exists, OK returns the same PATH as the normal case, and
						// Cancel only closes the dialog so the user can change the name or folder.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);						
						builder.setTitle(android.R.string.dialog_alert_title);
						builder.setMessage(R.string.file_exists)
						       .setCancelable(false)
						       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	String path = getCurrentFolderPath()+getPdfName().trim().replace("/", "");
									Intent intent = new Intent();
							    	intent.putExtra("PATH", path);
									setResult(RESULT_OK, intent);
									finish();
						           }
						       })
						       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	    dialog.cancel();
						           }
						       });
						builder.create().show();						
					}
				}else{
					Toast.makeText(this, getResources().getString(R.string.EmptyDocumentName), Toast.LENGTH_LONG).show();
				}
				break;
		}

		// The superclass handler is still called after either case.
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * A File with a flag that marks the Up row. The two-argument constructor builds an entry for
	 * the given file's parent and always sets the flag; the other constructors leave it false.
	 */
	class FolderEntry extends File
	{
		private boolean upEntry;
		
		public FolderEntry(File file) 
		{
			super (file.getAbsolutePath());
		}
		
		public FolderEntry(File file, boolean upEntry) 
		{
			super (file.getParent());
			this.upEntry = true;
		}
		
		public FolderEntry(String pathname)
		{
			super (pathname);
		}
	}
	
	/**
	 * Holds the rows for the current folder. loadFolders clears and refills it and then calls
	 * notifyDataSetChanged.
	 */
	class FolderAdapter extends BaseAdapter
	{
		ArrayList<FolderEntry> entries = new ArrayList<FolderEntry>();
		
		LayoutInflater inflater = LayoutInflater.from(ExportPdfActivity.this);
		
		public FolderAdapter()
		{
		}
		
		@Override
		public int getCount() 
		{
			return entries.size();
		}
		
		public void addEntry(FolderEntry entry)
		{
			entries.add(entry);
		}
		
		public void clearEntries()
		{
			entries.clear();
		}

		@Override
		public Object getItem(int i) 
		{
			return entries.get(i);
		}

		@Override
		public long getItemId(int i) 
		{
			// The row position is used as the item id.
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) 
		{
			// Inflates a new row on each call, without reusing convertView.
			View view = inflater.inflate(R.layout.pdf_folder_picker_item, parent, false);
			FolderEntry entry = entries.get(i);
			
			TextView label = (TextView)view.findViewById(R.id.folder_name);
			
			// Up rows show the Up string and up icon; other rows show the folder's own name.
			if (entry.upEntry)
			{
				label.setText(R.string.Up);
				
			    ((ImageView) view.findViewById(R.id.folder_icon)).setBackgroundResource(R.drawable.img_explorer_up);

			}
			else
			{
				label.setText(entry.getName());
                ((ImageView) view.findViewById(R.id.folder_icon)).setBackgroundResource(R.drawable.icon_folder);

			}
			
			return view;
		}
	}
}
