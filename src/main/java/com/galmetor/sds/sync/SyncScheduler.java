package com.galmetor.sds.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.accounts.GenericAccountService;

public class SyncScheduler {
	/**
	 * Registers the sync account and its schedule. Any failure is swallowed, so callers get no
	 * signal.
	 */
	public static void setupSync(Context ctx) {
		try {
			LocalSettings ls = new LocalSettings(ctx);
			boolean ready = ls.isAccountSetupComplete();	//check if already ran to mark sync data
			ls.setForceSyncDate(0L);
			Account account = GenericAccountService.getAccount();

			AccountManager accountManager = (AccountManager) ctx
					.getSystemService(Context.ACCOUNT_SERVICE);

			// This returns false when the account already exists, so the settings below are
			// applied only once. The periodic interval is in seconds: 10 * 60 = 600, every ten
			// minutes.
			boolean newAccount = accountManager.addAccountExplicitly(account, null, null);
			if (newAccount) {				
				// Inform the system that this account supports sync
				ContentResolver.setIsSyncable(account, "com.galmetor.sds.contentprovider", 1);
				
				// Inform the system that this account is eligible for auto sync
				// when the network is up
				ContentResolver.setSyncAutomatically(account, "com.galmetor.sds.contentprovider", true);
				
				// Recommend a schedule for automatic synchronization. The system
				// may modify this based on other scheduled syncs and network
				// utilization.				
				ContentResolver.addPeriodicSync(account,
						"com.galmetor.sds.contentprovider",
			        new Bundle(), 10 * 60L);
			}
			// An immediate sync is also requested when an earlier setup never reached
			// markAccountSetupComplete, for example because it threw first.
			if (newAccount || !ready) {
				//Initial sync request
				requestSync();
				ls.markAccountSetupComplete();
			}
		} catch (Exception e) {
			// setup failures are ignored
		}
	}

	/**
	 * The manual and expedited extras ask the system to run this sync now, ahead of the periodic
	 * schedule.
	 */
	public static void requestSync() {
		Bundle settingsBundle = new Bundle();
		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_MANUAL, true);
		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(GenericAccountService.getAccount(),
				"com.galmetor.sds.contentprovider", settingsBundle);
	}
}
