/*
 * Picks the storage backend from the sync-type setting (0 for Google Drive, 1 for Dropbox) and
 * wraps it in a Synchronizer. It returns null when no account is stored, the type is any other
 * value, or construction throws.
 */
package com.galmetor.sds.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;

import java.io.IOException;

public class SynchronizerFactory {
	public SynchronizerFactory() {
	}

	public Synchronizer createSynchronizer(Context context) {
		Synchronizer dataSynchronizer = null;
		LocalSettings ls = new LocalSettings(context);
		int storageOpt = ls.getSyncDriveType();
		if (storageOpt == 0) {
			//Google Drive
			try {
				if (!ls.getSyncAccount().equals("")) {
					dataSynchronizer = new Synchronizer(new DriveStorage(context,
							ls.getSyncAccount()), context);
				}
			} catch (NullPointerException e1) {
				// A NullPointerException whose message mentions "account", or an IOException
				// mentioning "BadUsername", is handled as a removed account: sync is disabled, the
				// account cleared and the user notified. Other failures are only printed.
				if (e1.getMessage() != null
						&& e1.getMessage().contains("account")) 
					notifyAccountRemoved(context, ls);
			} catch (IOException e2) {
				if (e2.getMessage() != null 
						&& e2.getMessage().contains("BadUsername")) {
					notifyAccountRemoved(context, ls);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (storageOpt == 1) {
			//Dropbox
			try {
				if (!ls.getSyncAccount().equals("")) {
					dataSynchronizer = new Synchronizer(new DropboxFileStore(context), context);
				}
			} catch (NullPointerException e) {
				if (e.getMessage() != null 
					&& e.getMessage().contains("account")) {
					notifyAccountRemoved(context, ls);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataSynchronizer;
	}
	
	/**
	 * Disables sync and stores an empty account before notifying, so later factory calls find ""
	 * and return null. Notification id 1 replaces any auth notification posted by DriveStorage.
	 */
	private void notifyAccountRemoved(Context ctx, LocalSettings ls) {
		ls.setSyncEnable(false);
    	ls.setSyncAccount("");
    	// Build notification
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					ctx)
					.setSmallIcon(R.drawable.sync_error)
					.setTicker(
							ctx.getResources().getString(
									R.string.AuthenticationProblemTicker))
					.setContentTitle(
							ctx.getResources().getString(
									R.string.AuthenticationProblemTitleAccountRemoved));
			NotificationManager mNotificationManager = (NotificationManager) 
					ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Send the notification.
			mNotificationManager.notify(1, mBuilder.build());
	}
}
