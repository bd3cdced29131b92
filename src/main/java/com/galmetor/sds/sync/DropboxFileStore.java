/*
 * Adapts a Dropbox Sync API file system to the RemoteStorage operations: browsing folders,
 * finding, uploading, downloading, renaming and deleting entries. Navigation state lives in
 * currentPath and pathStack, so most operations act on the last folder opened. Name lookups go
 * through listFiles, which lists only folders and .sds files in that folder. Each RemoteEntry
 * carries its full Dropbox path in note, which later calls turn back into a DbxPath. openFolder,
 * rename, uploadFile and downloadFile post a notification on Unauthorized and then rethrow it.
 */
package com.galmetor.sds.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxException.Unauthorized;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxPath.InvalidPathException;
import com.google.api.client.util.ByteStreams;
import com.google.api.client.util.DateTime;
import com.galmetor.sds.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DropboxFileStore extends RemoteStorage {

	private DbxAccountManager accountManager;
	private Context context;
	private DbxFileSystem fileSystem;
	/**
	 * Null means the root: listFiles then lists the empty path, and statEntry replaces null with
	 * rootPath.
	 */
	private DbxPath currentPath;
	private DbxPath rootPath;
	public final String appName = "Smart Document Scanner";
	/**
	 * Holds the folders opened with openFolder, with currentPath on top; goUp pops it to return to
	 * the parent.
	 */
	private Stack<DbxPath> pathStack;
	private NotificationManager notificationManager;
	
	public DropboxFileStore(Context context) {
		super();
		this.context = context;
		
	    notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		accountManager = DbxAccountManager.getInstance(this.context.getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		pathStack = new Stack<DbxPath>();
		try {
			// Only Unauthorized and InvalidPathException are caught below, so a missing linked
			// account leaves the constructor as a NullPointerException.
			if (!accountManager.hasLinkedAccount())
				throw new NullPointerException("Not linked account");
			
			fileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
			rootPath = new DbxPath(DbxPath.ROOT, "");

		} catch (Unauthorized e) {
			
			showAuthNotification(new Intent());
			
		} catch (InvalidPathException e) {
			e.printStackTrace();
		}
	}
	
	private void showAuthNotification(Intent authIntent)
	{
		PendingIntent pi = PendingIntent.getActivity(context, 0, authIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.sync_error)
		.setTicker(context.getResources().getString(R.string.AuthenticationProblemTicker))
		.setContentTitle(context.getResources().getString(R.string.AuthenticationProblemTitle))
		.setContentIntent(pi);
		
		// The fixed id 1 means a later auth failure replaces this notification rather than adding
		// another.
		notificationManager.notify(1, builder.build());
		
	}
	
	@Override
	public boolean openFolder(RemoteEntry entry) throws Unauthorized {
		
		try {
		
			if (entry != null)
				if (entry.isFolder)
				{
					// This is an exact-name lookup in the current folder's listing, so only a
					// child of currentPath can be opened.
					RemoteEntry actual = findEntryNamed(entry, "");
					if (actual != null)
					{
						// note holds the full Dropbox path from toEntry, so the new current folder
						// is absolute rather than joined onto the old one.
						currentPath = new DbxPath(actual.note);
						pathStack.push(currentPath);
					}
				}
			
		} catch (Unauthorized e) {
			showAuthNotification(new Intent());			
			throw e;
		}
		
		// Returns false on every path; callers see the result only through the changed currentPath
		// and stack.
		return false;
	}

	@Override
	public RemoteEntry findFile(RemoteEntry fileToFind) {
		
		// Documents are stored with the .sds extension; folders and PDFs keep their names
		String extension = ".sds";
		
		// Example: an entry named "Invoice" is matched as "Invoice.sds", while "Invoice.pdf" or a
		// folder is matched as given.
		if (fileToFind.isFolder || fileToFind.name.contains(".pdf"))
			extension = "";
		
		return findEntryNamed(fileToFind, extension);
	}
	
	private RemoteEntry findEntryNamed(RemoteEntry fileToFind, String extension)
	{
		// Searches only the current folder, and only among folders and .sds files, since listFiles
		// leaves the rest out.
		ArrayList<RemoteEntry> list = listFiles();
		
		// This appends to the caller's entry itself, so after the lookup its name keeps the .sds
		// suffix.
		if (extension.equals(".sds"))
			fileToFind.name = fileToFind.name +  extension;
		
		for (RemoteEntry item : list) {
			if (fileToFind.name.equals(item.name))
				return item;
		}
		return null;
	}
	
	/**
	 * Checks one child of the current folder directly on the file system, which can find PDFs that
	 * listFiles hides.
	 */
	private RemoteEntry statEntry(RemoteEntry entry) throws DbxException.NotFound{
		
		// Side effect: a null currentPath is set to rootPath here.
		if (this.currentPath == null)
			currentPath = this.rootPath;
		
		DbxPath currentChild = new DbxPath(currentPath.toString() + "/" + entry.name);		
		if (fileSystem.exists(currentChild))
		{
			DbxFileInfo info = fileSystem.getFileInfo(currentChild);
			return toEntry(info);
		}
		return null;
	}
	
	@Override
	public boolean rename(RemoteEntry entryToRename, String newName) throws Unauthorized {
		
		RemoteEntry actual;
		try {
			
			actual = this.findEntryNamed(entryToRename, "");
			
			if (actual != null)
			{
				// Example: note "/Work/Old" and newName "New" give parentPath "/Work", a new
				// folder "/Work/New", and children moved to "/Work/New/<child>".
				int index = actual.note.lastIndexOf("/");
				String parentPath = actual.note.substring(0, index);
				
				DbxPath newFolder = new DbxPath(parentPath + "/" + newName);
				// The folder is renamed by creating the target, moving each direct child into it,
				// then deleting the emptied original.
				fileSystem.createFolder(newFolder);
				
				DbxPath oldPath = new DbxPath(actual.note);
				List<DbxFileInfo> files = fileSystem.listFolder(oldPath);
				
				for (DbxFileInfo dbxFileInfo : files) {
					
					DbxPath movedPath = new DbxPath(parentPath + "/" + newName + "/" + dbxFileInfo.path.getName());
					fileSystem.move(dbxFileInfo.path, movedPath);
				}
				
				fileSystem.delete(new DbxPath(actual.note));
				// The entry now names the new folder, so openFolder can find it by name.
				entryToRename.name = newName;
				entryToRename.note = parentPath + "/" + newName;
				
			}
			
			// Also returns true when no entry with that name is found in the current folder.
			return true;
			
		} catch (Unauthorized e) {
			showAuthNotification(new Intent());
			throw e;
		}
		
	}

	@Override
	public RemoteEntry createFolder(String name) {
		
		RemoteEntry entry = new RemoteEntry();
		entry.name = name;
		entry.isFolder = true;
		
		// The folder flag stops findFile from adding .sds, so an existing folder with this name is
		// returned instead of being created again.
		RemoteEntry newEntry = findFile(entry);
		if (newEntry != null)
			return newEntry;
		String path = "/" + name;
		if (currentPath != null)
			path = currentPath + "/" + name;
		
		DbxPath newPath = new DbxPath(path);
		fileSystem.createFolder(newPath);
		// A second listing returns the created folder as a RemoteEntry with its full path.
		return findFile(entry);
	}

	@Override
	public RemoteEntry uploadFile(String localPath, String dataMime, String remoteName)
		throws IOException {

		File local = new File(localPath);
		DbxFile newFile = null;
		String path = "/" + remoteName;
		RemoteEntry entry = new RemoteEntry();
		// The .sds suffix is stripped because findFile adds it back, so "scan.sds" is looked up as
		// "scan" and then matched as "scan.sds".
		entry.name = remoteName.replace(".sds", "");
		BufferedOutputStream bos = null;
		BufferedInputStream  bis = null;
		RemoteEntry createdFile = null;
		
		// PDFs are looked up with statEntry because listFiles leaves them out of its listing.
		if (remoteName.contains(".pdf"))
			createdFile = statEntry(entry);
		else
			createdFile = findFile(entry);
		
		try {
			if (createdFile == null)
			{
				if (currentPath != null)
					path = currentPath + "/" + remoteName;
	
				DbxPath newPath = new DbxPath(path);
				newFile = fileSystem.create(newPath);
				createdFile = toEntry(newFile.getInfo());
			}
			
			// An existing remote file is opened and written through its write stream instead of
			// being created.
			if (newFile == null)
				newFile = fileSystem.open(new DbxPath(createdFile.note));
			
			bis = new BufferedInputStream(new FileInputStream(local));				
			bos = new BufferedOutputStream(newFile.getWriteStream());
			
			ByteStreams.copy(bis, bos);
			
			// The info is read again after the copy so the returned entry reflects the written
			// file.
			createdFile = toEntry(newFile.getInfo());

		} catch (Unauthorized e) {
			showAuthNotification(new Intent());			
			throw e;			
		} finally {
			// The buffered output is closed before the DbxFile, so its last bytes are flushed
			// while the file is still open.
			if (bis != null)
				bis.close();
			if (bos != null)
				bos.close();
			
			if (newFile != null)
				newFile.close();
		}
		
		return createdFile;
	}

	@Override
	public boolean downloadFile(String downloadPath, RemoteEntry entry) throws IOException
	{
		// Slashes are removed from the name so the local file lands directly in downloadPath.
		File local = new File(downloadPath + File.separator + entry.name.replace("/", ""));
		
		if (local.exists())
			local.delete();
		
		BufferedInputStream  bis = null;
		BufferedOutputStream bos = null;
		DbxFile file = null;
		boolean success = false;
		
		try {
			// No extension is added, so entry.name must already match the remote name exactly,
			// such as "scan.sds".
			RemoteEntry actual = this.findEntryNamed(entry, "");
			if (actual != null)
			{
				file = this.fileSystem.open(new DbxPath(actual.note));
				bis = new BufferedInputStream(file.getReadStream());
				bos = new BufferedOutputStream(new FileOutputStream(new File(downloadPath + File.separator + 
						actual.name.replace("/", ""))));
				
				ByteStreams.copy(bis, bos);
				success = true;
			}
			
		} catch (Unauthorized e) {
			showAuthNotification(new Intent());
			throw e;
		}
		finally{
			if (bis != null)
				bis.close();
			if (bos != null)
				bos.close();
			if (file != null)
				file.close();
			
		}
		// Returns false when no entry with that name exists in the current folder.
		return success;
	}

	@Override
	public boolean deleteFile(RemoteEntry entry) {
		
		try {
			if (entry.note != null)
			{
				// The existence checks let the call succeed when either file is already gone.
				if (fileSystem.exists(new DbxPath(entry.note)))
					fileSystem.delete(new DbxPath(entry.note));
				if (!entry.isFolder)
				{
					// A document's PDF sits beside it, so deleting "/Work/scan.sds" also removes
					// "/Work/scan.pdf".
					String pdf = entry.note.replace(".sds", ".pdf");
					
					if (fileSystem.exists(new DbxPath(pdf)))
						fileSystem.delete(new DbxPath(pdf)); 
				}
			}
			return true;
			
		} catch (DbxException e) {
			// Dropbox failures are reported through the false return rather than thrown.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public ArrayList<RemoteEntry> listFiles() {
		
		ArrayList<RemoteEntry> list = new ArrayList<RemoteEntry>();
		String path = "";
		if (currentPath != null)
			path = currentPath.toString();

		DbxPath currentFolder = new DbxPath(path);
		List<DbxFileInfo> files = fileSystem.listFolder(currentFolder);
		
		for (DbxFileInfo dbxFileInfo : files) {
			
			// Example: "scan.sds" gives dot 4 and extension "sds"; for a name with no dot,
			// lastIndexOf returns -1 and the whole name is compared.
			int dot = dbxFileInfo.path.getName().lastIndexOf('.');
			String extension = dbxFileInfo.path.getName().substring(dot + 1);
			
			// Only folders and .sds documents pass, compared ignoring case, so PDFs and other
			// files never match in findEntryNamed.
			if (dbxFileInfo.isFolder || extension.equalsIgnoreCase("sds"))
				list.add(toEntry(dbxFileInfo));
		}
		
		return list;
	}

	private RemoteEntry toEntry(DbxFileInfo info)
	{
		RemoteEntry entry = new RemoteEntry();
		
		entry.modifiedTime = new DateTime(info.modifiedTime);
		entry.isFolder = info.isFolder;
		entry.name = info.path.getName();
		// openFolder, rename, uploadFile, downloadFile and deleteFile turn this full path back
		// into a DbxPath.
		entry.note = info.path.toString();
		
		return entry;
	}

	@Override
	public void goUp() {

		// Example: opening A and then A/B gives the stack [A, A/B]; one goUp pops back to A, and a
		// second empties the stack and returns to rootPath.
		if (pathStack.empty())
		{
			currentPath = rootPath;
		}
		else
		{
			pathStack.pop();
			if (pathStack.empty())
				currentPath = rootPath;
			else
				currentPath = pathStack.peek();
		}
		
	}

}
