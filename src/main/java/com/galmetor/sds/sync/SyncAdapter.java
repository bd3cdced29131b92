/*
 * Runs one sync pass when the system calls onPerformSync. It checks the user's sync-enabled and
 * Wi-Fi-only settings, builds a Synchronizer through SynchronizerFactory and runs it between
 * "Start Sync" and "End Sync" broadcasts sent through the owning SyncService. A static flag shared
 * by all instances makes a pass that finds another one running log and return.
 */
package com.galmetor.sds.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.util.NetworkUtils;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

  private static boolean syncing = false;
  Context context = null;
  private SyncService service;
  
	public SyncAdapter(Context context, boolean autoInitialize, SyncService service) {
		super(context, autoInitialize);
		this.context = context;
		this.service = service;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		LocalSettings ls = new LocalSettings(context);
		boolean canSync = true;
		// With Wi-Fi-only set and no Wi-Fi connection, the pass only logs and returns.
		if (ls.isSyncWifi() && !NetworkUtils.isWifiConnected(context)) {
			//Only sync on connected to wifi
			canSync = false;
		}

		if (canSync && ls.isSyncEnable()) {
			Synchronizer dataSynchronizer = new SynchronizerFactory()
					.createSynchronizer(context);
			// A null synchronizer means the factory found no usable account or backend, so nothing
			// is broadcast.
			if (dataSynchronizer != null && !syncing) {
				Log.i("SyncAdapter", "Beginning network synchronization");
				syncing = true;
				service.broadcastMessage("Start Sync");				
				dataSynchronizer.sync();
				service.broadcastMessage("End Sync");
				syncing = false;
				Log.i("SyncAdapter", "Network synchronization complete");
			} else {
				Log.i("SyncAdapter",
						"Network synchronization is locked, or synchronizer returned null!!");
			}			
		} else {
			Log.i("SyncAdapter",
					"Network synchronization disabled cause connection isn't WIFI, or sync disabled by user");
		}
	}
}
