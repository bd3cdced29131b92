/*
 * Abstract operations of a remote file store navigated by folder: openFolder and goUp move between
 * folders, and the rest find, create, transfer, list, rename and delete entries. DriveStorage
 * implements it for Google Drive.
 */
package com.galmetor.sds.sync;

import java.io.IOException;
import java.util.ArrayList;

public abstract class RemoteStorage {
	public abstract boolean openFolder(RemoteEntry entry) throws IOException;
	public abstract RemoteEntry findFile(RemoteEntry file) throws IOException;
	public abstract RemoteEntry createFolder(String folderName) throws IOException;
	public abstract RemoteEntry uploadFile(String sourcePath, String dataMime, String destFileName) throws IOException;
	public abstract boolean downloadFile(String localDir, RemoteEntry re) throws IOException;
	public abstract boolean deleteFile(RemoteEntry re) throws IOException;
	public abstract ArrayList<RemoteEntry> listFiles() throws IOException;
	public abstract boolean rename(RemoteEntry re, String newName) throws IOException;
	public abstract void goUp();
}
