/*
 * Hosts one sync adapter shared by every instance of this service and hands its binder to whoever
 * binds. broadcastMessage sends in-app broadcasts that carry an optional sync message.
 */
package com.galmetor.sds.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SyncService extends Service {

	/**
	 * It is static so the adapter outlives a single service instance; onCreate creates it once
	 * under LOCK.
	 */
	private static SyncAdapter syncAdapter = null;
	private static final Object LOCK = new Object();
	
	private LocalBroadcastManager broadcastManager;
	
	public void broadcastMessage(String message)
	{
		// Receivers registered with LocalBroadcastManager for this action get the text in the
		// SYNC_MESSAGE extra, which is left out when message is null.
		Intent intent = new Intent("android.content.SyncAdapter");
		if (message != null)
			intent.putExtra("SYNC_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("SyncService", "Service created");
		
		synchronized(LOCK) {
			
			if (syncAdapter == null) {

				// The adapter receives this service as well as the application context.
				syncAdapter = new SyncAdapter(getApplicationContext(), true, this); 
				broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
				
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i("SyncService", "Service destroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return syncAdapter.getSyncAdapterBinder();
	}

}
