package com.galmetor.sds.frontend.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.galmetor.sds.R;
import com.galmetor.sds.b.DocumentImporter;
import com.galmetor.sds.b.ScanQuota;
import com.galmetor.sds.e.AppPreferences;
import com.galmetor.sds.e.AppUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareImageReceiverActivity extends FragmentActivity{
	
	private String folderName;
	private boolean unsupportedExtension;
	private boolean errorOccurred;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		boolean old = Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD;
		if (old && Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())){
			Toast.makeText(this, R.string.share_gingerbread, Toast.LENGTH_LONG).show();
			finish();
		}
		else{
		AppPreferences prefs = AppPreferences.getInstance(this);
		boolean canImport = true;
	    if (!prefs.isPremium() && 
				!prefs.isLicenseClaimed()){
			int quota = ScanQuota.getScanCount(this);
			if (quota >= prefs.getScanQuotaLimit()){
				canImport = false;
			}
		}
	    if (!canImport){
	    	if (getSupportFragmentManager().findFragmentByTag("premium") == null){
	    		new QuotaWarningDialog(R.string.scan_quota_warning)
	    		.show(getSupportFragmentManager(), "premium");
	    	}
	    	
	    }else{
			setContentView(R.layout.share_dialog_fragment);
			ArrayList<String> paths = new ArrayList<String>();
			boolean multiple = false;
			if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
				&& getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				multiple = true;
                ArrayList<Parcelable> list = getIntent()
                		.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Parcelable parcelable : list) {
					Uri uri = (Uri) parcelable;
					try{
						String path = getFilePath(uri);
						String ext = FilenameUtils.getExtension(path);
						if (ext.equalsIgnoreCase("JPEG") 
								|| ext.equalsIgnoreCase("PNG") 
								|| ext.equalsIgnoreCase("JPG")){
							paths.add(path);
						}else{
							unsupportedExtension = true;
						}
					}catch(Exception e){
						errorOccurred = true;
					}
				}
            } else {
                // Handle single image being sent
            	Uri uri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
				try{
					String path = getFilePath(uri);
					String ext = FilenameUtils.getExtension(path);
					if (ext.equalsIgnoreCase("JPEG") 
							|| ext.equalsIgnoreCase("PNG") 
							|| ext.equalsIgnoreCase("JPG")){
						paths.add(path);
					}else{
						unsupportedExtension = true;
					}
				}catch(Exception e){
					errorOccurred = true;
				}
            }
			
			if (paths.size() > 0){
				String[] pathsArray = paths.toArray(new String[paths.size()]);
				
				if (savedInstanceState == null){
					folderName = AppUtils.getBaseFolder() + System.currentTimeMillis();
					Log.d("ShareReceiver", "on create folderName: " + folderName);
					new File(folderName).mkdirs();
					new File(folderName + "/original").mkdirs();
					ShareImageTask task = new ShareImageTask(pathsArray, folderName, this, multiple);
					task.execute();
				}else{
					errorOccurred = savedInstanceState.getBoolean("supported");
					unsupportedExtension = savedInstanceState.getBoolean("extension");	
					folderName = savedInstanceState.getString("folderName");
				}
			}else{
				int error = -1;
				if (unsupportedExtension)
					error = R.string.notsupported_warning;
				else if (errorOccurred)
					error = R.string.NoHandlerForThisFileType;
				
				if (error != -1)
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				finish();
			}
	    }
	}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("folderName", folderName);
		outState.putBoolean("extension", unsupportedExtension);
		outState.putBoolean("supported", errorOccurred);
		super.onSaveInstanceState(outState);
	}
	
	public String getFilePath(Uri imageUri) {
        Cursor cursor = getContentResolver().query( imageUri,
                        null,       // all columns
                        null,       // WHERE clause; which rows to return (all rows)
                        null,       // WHERE clause selection arguments (none)
                        null); // default sort order

        String path;
        if (cursor == null) {
                path = imageUri.getPath();
        } else {
                try {
                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        path = cursor.getString(column_index);
                } finally {
                        cursor.close();
                }
        }

        return path;
}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5){
			if (resultCode == RESULT_OK){
				Log.d("ShareReceiver", "folderName: " + folderName);
				DocumentImporter d = new DocumentImporter(null, folderName, this);
				d.setCreateDocument(true);
				int docId = d.importDocument();
				Intent i = new Intent(this, DocumentPagesActivity.class);
				Bundle b = new Bundle();
				b.putInt("documentId", docId);
				i.putExtras(b);
				startActivityForResult(i, 10);	
			}else{
				finish();
			}
		}
		
		if (requestCode == 10){
			int error = -1;
			if (unsupportedExtension)
				error = R.string.notsupported_warning;
			else if (errorOccurred)
				error = R.string.NoHandlerForThisFileType;
			
			if (error != -1)
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	
	
}
