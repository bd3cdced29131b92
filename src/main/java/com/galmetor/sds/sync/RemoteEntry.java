/*
 * Mutable record describing one remote file or folder.
 */
package com.galmetor.sds.sync;

import com.google.api.client.util.DateTime;

public class RemoteEntry {
	public String name;
	public DateTime modifiedTime;
	public boolean isFolder;
	public String id;
	public String note;
}
