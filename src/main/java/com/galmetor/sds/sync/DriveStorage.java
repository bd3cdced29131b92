/*
 * Implements the remote-storage operations on Google Drive, scoped to an app folder named by
 * appFolderName under the Drive root. Construction authorizes the chosen account, then finds or
 * creates that folder and makes it both rootFolder and currentFolder. openFolder and goUp move
 * currentFolder through folderStack. Lookups go through queryFile, which fetches by id when one is
 * known and otherwise searches by title in currentFolder, so most operations act on whichever
 * folder is current. On a user-recoverable auth error, most operations post a notification
 * carrying the sign-in intent before failing.
 */
package com.galmetor.sds.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ByteStreams;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.galmetor.sds.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class DriveStorage extends RemoteStorage {

	/**
	 * Set only after initialization has resolved the app folder; queryFile reads it while choosing
	 * the parent folder to search.
	 */
	private boolean ready;
	/**
	 * currentFolder is the parent for searches, listings and new folders; rootFolder is the app
	 * folder that goUp falls back to.
	 */
	private File currentFolder = null, rootFolder;
	/**
	 * Holds the folders entered through openFolder, with the current one on top; rootFolder itself
	 * is never pushed.
	 */
	private Stack<File> folderStack;
	private NotificationManager notificationManager;
	private Drive drive;
	private Context context;
	private GoogleAccountCredential credential;
	
	/**
	 * Google Apps MIME types; only mimeFolder is used here, to create folders and to tell folders
	 * from files.
	 */
	public final String mimeAudio = "application/vnd.google-apps.audio";
	public final String mimeDocument = "application/vnd.google-apps.document";
	public final String mimeDrawing = "application/vnd.google-apps.drawing";
	public final String mimeFile = "application/vnd.google-apps.file";
	public final String mimeFolder = "application/vnd.google-apps.folder";
	public final String mimeForm = "application/vnd.google-apps.form";
	public final String mimeFusiontable = "application/vnd.google-apps.fusiontable";
	public final String mimePhoto = "application/vnd.google-apps.photo";
	public final String mimePresentation = "application/vnd.google-apps.presentation";
	public final String mimeScript = "application/vnd.google-apps.script";
	public final String mimeSites = "application/vnd.google-apps.sites";
	public final String mimeSpreadsheet = "application/vnd.google-apps.spreadsheet";
	public final String mimeUnknown = "application/vnd.google-apps.unknown";
	public final String mimeVideo = "application/vnd.google-apps.video";
	public final String appFolderName = "SD Scanner";		//for drive root folder
	
	/**
	 * Just queries the account information to check access and does not do anything else
	 * @throws IOException 
	 */
	public static void verifyAccount(Context context, String accountName) throws IOException {
		// Builds a separate client with full Drive scope for the account and makes one about()
		// call, so an authorization or network failure surfaces as an exception while success
		// leaves no state behind.
		GoogleAccountCredential credential = GoogleAccountCredential
			.usingOAuth2(context, Arrays.asList("https://www.googleapis.com/auth/drive"));
		credential.setSelectedAccountName(accountName);
		Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), 
				new GsonFactory(), credential).setApplicationName("SD Scanner")
				.build();
		drive.about().get().execute();
	}
	
	/**
	 * Creates storage using the given account name
	 */
	public DriveStorage(Context context, String accountName) throws IOException {
		initialize(context, accountName);
	}
	
	/**
	 * Must complete before any other call, since it sets up the notification manager, credential,
	 * client and folder stack and then resolves the app folder. A UserRecoverableAuthIOException
	 * becomes a notification plus a plain IOException, so the caller gets no intent.
	 */
	private void initialize(Context context, String accountName) throws IOException {
		try {
			this.context = context;
			this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			//initialize drive
			this.credential = GoogleAccountCredential
					.usingOAuth2(context, Arrays.asList("https://www.googleapis.com/auth/drive"));
			this.credential.setSelectedAccountName(accountName);
			drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), 
								new GsonFactory(), credential).setApplicationName("SD Scanner")
								.build();
			folderStack = new Stack<File>();
			
			RemoteEntry re;
			File f = null;
			Drive.Files.List lst = drive.files().list();
			// Looks for a non-trashed folder with the app folder's title directly under the Drive
			// root; only one result is read, so if there are duplicates, whichever comes first is
			// used.
			lst.setQ("title='" + this.appFolderName + "' and 'root' in parents and not trashed and mimeType='application/vnd.google-apps.folder' ");
			lst.setMaxResults(1);
			FileList l = lst.execute();
			
			if (l != null && l.getItems().size() > 0)
				f = l.getItems().get(0);
			// At this point currentFolder is null and ready is false, so createFolder both
			// searches and inserts under the Drive root.
			if (f == null)
				//app folder doesn't exist yet
				re = this.createFolder(this.appFolderName);
			else
				re = toEntry(f);
			
			// createFolder returns null when the insert yields no file, and construction then
			// fails.
			if (re == null)
				throw new IOException();			
			// Both folders start at the app folder; toDriveFile rebuilds a File from only the
			// title, id, modified date and, for folders, the folder MIME type.
			currentFolder = toDriveFile(re);
			rootFolder = toDriveFile(re);
			
			ready = true;
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
		.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw new IOException();
		} 		
	}
	
	/**
	 * Builds a Drive File from the fields RemoteEntry carries; a non-folder entry gets no MIME
	 * type.
	 */
	private File toDriveFile(RemoteEntry entry) {
		File f = new File();
		f.setTitle(entry.name);
		f.setId(entry.id);
		f.setModifiedDate(entry.modifiedTime);
		if (entry.isFolder)
			f.setMimeType(mimeFolder);
		return f;
	}

	/**
	 * Resolves the folder by id, or by title in the current folder, then makes it current and
	 * pushes it so that goUp can return. A null, non-folder or unmatched entry leaves the position
	 * unchanged.
	 */
	@Override
	public boolean openFolder(RemoteEntry entry) throws IOException {
		File f = null;
		try {
			if (entry != null && entry.isFolder) {
				f = queryFile(entry, "");
				if (f != null) {
					currentFolder = f;
					folderStack.push(currentFolder);
				}
			}
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
		.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} 
		return false;
	}
	
	/**
	 * Posts notification id 1, whose tap launches the intent from the auth exception.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent, and the shared id replaces an
	 * earlier notification posted here or by SynchronizerFactory.
	 */
	private void showAuthNotification(Intent intent) {
		// create pending intent for the user recoverable auth
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Build notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.sync_error)
				.setTicker(
						context.getResources().getString(
								R.string.AuthenticationProblemTicker))
				.setContentTitle(
						context.getResources().getString(
								R.string.AuthenticationProblemTitle))
				.setContentIntent(pendingIntent);
		// Send the notification.
		notificationManager.notify(1, mBuilder.build());
	}

	/**
	 * With an id, fetches that file directly and ignores both extension and isFolder. Otherwise it
	 * searches by title in currentFolder, or in the Drive root before initialization. For files,
	 * the extension is appended to the title. Example: name "scan" with extension ".sds" matches a
	 * file titled "scan.sds", while a folder "scan" must match its title and the folder MIME type.
	 */
	private File queryFile(RemoteEntry remoteEntry, String extension) throws IOException {
		File file = null;
		//Query drive
		String queryString;
		String parentFolderId = "root";
		if (this.ready)
			parentFolderId = this.appFolderName;
		if (currentFolder != null)
			parentFolderId = currentFolder.getId();
		
		// Single quotes in the name are backslash-escaped so they cannot end the quoted query
		// literal; for example, O'Neil is searched as O\'Neil.
		if (remoteEntry.id == null) {
			//WE NEED TO QUERY TO DRIVE!
			String escapedName = remoteEntry.name.replace("'", "\\'");
			
			if (remoteEntry.isFolder) {
				queryString = "title='" + escapedName + "' and '" + 
						parentFolderId + 
						"' in parents and not trashed and " +
						"mimeType='application/vnd.google-apps.folder' ";
			} else {
				queryString = "title='" + escapedName + extension + "' and '" + 
						parentFolderId + 
						"' in parents and not trashed";
			}
			
			FileList l = null;
			Drive.Files.List lst = drive.files().list();
			lst.setQ(queryString);
			// Only the first match is kept; null is returned when nothing matches.
			lst.setMaxResults(1);
			l = lst.execute();
			if (l != null && l.getItems().size() > 0)
				file = l.getItems().get(0);
		} else {
			file = drive.files().get(remoteEntry.id).execute();
		}
		return file;
	}
	
	/**
	 * For files, ".sds" is appended unless the name already contains ".pdf". For example, "scan"
	 * searches for "scan.sds", "scan.pdf" is searched as is, and folders get no suffix. Returns
	 * null when nothing matches.
	 */
	@Override
	public RemoteEntry findFile(RemoteEntry remoteEntry) throws IOException {
		RemoteEntry entry = null;
		File file = null;
		try {
			String ext = "";
			if (!remoteEntry.isFolder) {
				//check file extension
				if (!remoteEntry.name.contains(".pdf") )
					ext = ".sds";
			}
			file = queryFile(remoteEntry,ext);
			if (file != null) {
				entry = toEntry(file);
			}
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
				.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} 
		return entry;
	}
	
	/**
	 * Returns the existing folder of that name in the current folder when findFile finds one, so
	 * repeated calls don't create duplicates. Otherwise it inserts the folder under currentFolder,
	 * or under the Drive root before initialization, and returns null if the insert yields
	 * nothing.
	 */
	@Override
	public RemoteEntry createFolder(String name) throws IOException {
		RemoteEntry re = new RemoteEntry();
		re.name = name;
		re.isFolder = true;
		re = this.findFile(re);
		if (re == null) {
			File rf;
			String parentFolder;
			if (currentFolder != null)
				parentFolder = currentFolder.getId();
			else
				parentFolder = "root";
			
			File file = new File();
			file.setTitle(name);
			file.setMimeType(mimeFolder);
			file.setParents(Arrays
					.asList(new ParentReference().setId(parentFolder)));
			try {
				rf = drive.files().insert(file).execute();
				if (rf != null) {
					re = toEntry(rf);
					re.modifiedTime = rf.getModifiedDate();					
				}
			} catch (com.google.api.client.googleapis.extensions.android.gms.auth
					.UserRecoverableAuthIOException e) {
				showAuthNotification(e.getIntent());
				throw e;
			} 
		}
		return re;
	}
	
	/**
	 * Strips ".sds" from fileName before findFile adds it back. So "scan.sds" looks for
	 * "scan.sds", while "doc.pdf" keeps its name and is searched as is. If a match exists, its
	 * content and title are replaced; otherwise a new file is inserted into the current folder.
	 */
	@Override
	public RemoteEntry uploadFile(String path, String dataMime, String fileName)
			throws IOException {
		java.io.File f = new java.io.File(path);
		
		RemoteEntry remoteEntry = new RemoteEntry();
		remoteEntry.name = fileName.replace(".sds", "");
		
		//search on drive (check for renamed file)
		remoteEntry = this.findFile(remoteEntry);
		
		String parentFolderId = "SD Scanner";
		if (currentFolder != null)
			parentFolderId = currentFolder.getId();		
		FileContent mediaContent = new FileContent(dataMime, f);		
		File file = new File();
		file.setTitle(fileName);
		file.setMimeType(mediaContent.getType());
		file.setParents(Arrays
				.asList(new ParentReference().setId(parentFolderId)));
		try {
			File createdFile;
			// The found entry came from toEntry and carries a Drive id, so queryFile fetches that
			// exact file and the update keeps its id.
			if (remoteEntry != null) {
				//UPDATE FILE ON DRIVE (RENAMED)
				File existing = queryFile(remoteEntry, "");
				existing.setTitle(fileName);
				createdFile = drive
						.files()
						.update(existing.getId(), existing, mediaContent)
						.execute();
				// The result is adopted only when getId(), the value toEntry stores as id, is
				// non-empty.
				if (createdFile != null && createdFile.getId().length() > 0) {
					remoteEntry = toEntry(createdFile);
					remoteEntry.modifiedTime = createdFile.getModifiedDate();
				}
			} else {
				//UPLOAD FILE TO DRIVE (PRETTY NEW)
				createdFile = drive
						.files()
						.insert(file, mediaContent)
						.execute();
				if (createdFile != null && createdFile.getId().length() > 0) {
					remoteEntry = toEntry(createdFile);
					remoteEntry.modifiedTime = createdFile.getModifiedDate();
				}
			}
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
				.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} 
		// If Drive returns no file with an id, this is still the findFile result, which is null
		// for a new upload.
		return remoteEntry;
	}

	/**
	 * Returns false when nothing matches or the match has a null or empty download URL. The copy
	 * is written under the remote title with slashes removed.
	 */
	@Override
	public boolean downloadFile(String localDir, RemoteEntry re)
			throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		boolean downloaded = false;
		try {			
			// Any earlier local copy, named from the entry's title (which ends in ".sds"), is removed
			// before downloading.
			java.io.File f = new java.io.File(localDir + java.io.File.separator + re.name.replace("/", ""));
			if (f.exists())
				f.delete();
			// Without an id, the lookup appends ".sds" to re.name, so "scan" matches "scan.sds";
			// with an id, the file is fetched directly.
			File f2 = queryFile(re, ".sds");
			if (f2 != null && f2.getDownloadUrl() != null &&
					f2.getDownloadUrl().length() > 0) {
				// The GET goes through the client's request factory, so the account credential is
				// applied; the response body is streamed into the local file.
				HttpResponse resp = drive.getRequestFactory().buildGetRequest(
						new GenericUrl(f2.getDownloadUrl())).execute();
				in = new BufferedInputStream(resp.getContent());
				out = new BufferedOutputStream(new FileOutputStream(
						new java.io.File(localDir + java.io.File.separator
								+ f2.getTitle().replace("/", ""))));
				ByteStreams.copy(in, out);
				downloaded = true;
			}
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
				.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} finally {
			// Closing in finally releases both streams even when the request or copy fails.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		return downloaded;
	}

	/**
	 * Deletes the entry, by id or by title in the current folder with ".sds" added for files. For
	 * files, it then also deletes a PDF with the same base name. Example: name "scan" removes
	 * "scan.sds" and then "scan.pdf". Returns true unless a Drive call throws; a missing file is
	 * not an error.
	 */
	@Override
	public boolean deleteFile(RemoteEntry entry) throws IOException {
		try {
			File f;
			String ext = "";
			if (entry.id == null) {
				if (!entry.isFolder) 
					ext = ".sds";
				f = queryFile(entry, ext);
				if (f != null) 
					drive.files().delete(f.getId()).execute();
			} else {
				drive.files().delete(entry.id).execute();
			}
			if (!entry.isFolder) {
				//also delete the pdf if any
				String fName = entry.name.replace(".sds", "");
				ext = ".pdf";
				// A fresh entry has a null id and isFolder false, which forces a title search for
				// the PDF in the current folder.
				entry = new RemoteEntry();
				entry.name = fName;
				f = queryFile(entry, ext);
				if (f != null) 
					drive.files().delete(f.getId()).execute();
			}
			return true;
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
				.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} 
	}

	/**
	 * Lists the current folder, or the Drive root when there is none, keeping only folders and
	 * titles ending in ".sds", so PDFs and other files are left out.
	 */
	@Override
	public ArrayList<RemoteEntry> listFiles() throws IOException {
		ArrayList<RemoteEntry> rows = new ArrayList<RemoteEntry>();
		try {
			String parentFolderId = "root";
			if (currentFolder != null)
				parentFolderId = currentFolder.getId();

			Drive.Files.List req = null;
			try {
				req = drive.files().list();
				req.setQ("'" + parentFolderId + "' in parents and not trashed");
				
				// Repeats the request until getPageToken() is null or empty, collecting every batch.
				do {
					FileList fileList = req.execute();
					
					for (File file : fileList.getItems()) {
						if (file.getMimeType().equals(mimeFolder)
								|| file.getTitle().endsWith(".sds") ) {
							rows.add(toEntry(file));
						}
					}
					req.setPageToken(fileList.getNextPageToken());
				} while (req.getPageToken() != null
						&& req.getPageToken().length() > 0);
			} finally {
				if (req != null)
					req.setPageToken(null);
			}
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
				.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} 
		return rows;
	}
	
	/**
	 * A file counts as a folder exactly when getMimeType() equals mimeFolder.
	 */
	private RemoteEntry toEntry(File f) {
		RemoteEntry re = new RemoteEntry();
		re.modifiedTime = f.getModifiedDate();
		re.isFolder = f.getMimeType().equals(mimeFolder);
		re.name = f.getTitle();
		re.id = f.getId();
		return re;
	}	

	/**
	 * Finds the file by id or by exact title with no suffix, sets the new title and sends a
	 * metadata-only update. On success, re takes the returned id and modified date. Returns false
	 * when nothing matches or the update returns null.
	 */
	@Override
	public boolean rename(RemoteEntry re, String newName) throws IOException {
		try {
			File f = queryFile(re, "");
			if (f == null)
				return false;
			f.setTitle(newName);
			File f2 = drive.files().update(f.getId(), f).execute();
			if (f2 != null) {
				re.id = f2.getId();
				re.modifiedTime = f2.getModifiedDate();
				return true;
			}
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth
				.UserRecoverableAuthIOException e) {
			showAuthNotification(e.getIntent());
			throw e;
		} 
		return false;
	}

	/**
	 * Pops the current folder and makes the one below it current, or rootFolder when the stack
	 * empties; calling at the root stays there. Example: after opening A and then B, goUp returns
	 * to A and a second goUp returns to rootFolder.
	 */
	@Override
	public void goUp() {
		if (folderStack.empty()) {
			currentFolder = rootFolder;
		} else {
			folderStack.pop();
			if (folderStack.empty())
				currentFolder = rootFolder;
			else
				currentFolder = folderStack.peek();
		}
	}
}
