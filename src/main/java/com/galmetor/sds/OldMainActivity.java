/*
 * Activity that counts itself as a user of the shared session from creation to destruction and
 * routes results from three request codes. Code 0 hands the returned image URI to the OCR service
 * behind a progress dialog. Code 1 opens an image picker that asks for a crop written to a JPEG
 * under the SDS folder, and its result comes back as code 2. Code 2 logs any returned points.
 * onDestroy closes the service, dismisses the dialog and drops the shared instance when the count
 * reaches zero.
 */
package com.galmetor.sds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.galmetor.sds.backend.service.OcrService;
import com.galmetor.sds.util.SharedSession;

import java.io.File;

public class OldMainActivity extends SherlockActivity implements View.OnClickListener{
	
	// Root folder of the app on the external storage.
	private final static String sdsRootPath = Environment.getExternalStorageDirectory().toString() +"/SDS/";
	/**
	 * Created on the first OCR result and reused by later ones; null means none has been shown
	 * yet.
	 */
	private ProgressDialog progressDialog = null;
	
	private OcrService ocrService;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One user of the shared session while this activity lives; onDestroy releases it.
		SharedSession.referenceCount++;
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MainActivity", "HERE ");
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {	
				if(data!=null){
					// Reuse a dialog from an earlier result; show() below redisplays it either
					// way.
					if(progressDialog==null)
						progressDialog = ProgressDialog.show(this, "", "Reading OCR ...", true);
					progressDialog.show();
					// The URI carried by the result is what the OCR service reads.
					ocrService.processImage(data.getData());
				}
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				if(data!=null){
					// Pick an image and let it be cropped.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					// EXTRA_OUTPUT asks the picker to write the cropped image to capturedImage.jpg
					// under the app's root folder.
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdsRootPath+"/capturedImage.jpg")));
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

					// This result returns as request code 2, handled below.
					startActivityForResult(intent, 2);
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				if(data!=null){
					// POINTS may be absent; the loop tests for null before reading the length, so
					// nothing is logged then.
					int[] points = data.getIntArrayExtra("POINTS");
					for(int i =0;points!=null && i<points.length;i++){
						Log.d("MainActivity", "RETURNED points: "+points[i]);
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		if(ocrService!=null)
			ocrService.close();
		if(progressDialog!=null)
			progressDialog.dismiss();
		// Release the shared session once no user is left.
		SharedSession.referenceCount--;
		if(SharedSession.referenceCount<=0){
			// Clamp at zero so an extra decrement cannot leave a negative count, then drop the
			// shared instance.
			SharedSession.referenceCount=0;
			SharedSession.instance=null;
		}
		super.onDestroy();
	}
}
