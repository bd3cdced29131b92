/*
 * Keeps one document row of the provider's file table in step with its folder of page images on
 * disk. The public constructor with an id is used through loadDocument, which reads the row and
 * then loads its pages. save inserts when documentId is null: addNewDocument writes the row, reads
 * the id back and adds a page for each image file. Otherwise updateDocument rewrites the row and
 * adds pages for any image files beyond those already recorded. addPages copies or moves pages of
 * other documents into this one, with their image files. importDocument unpacks an archive and
 * builds or replaces a document from its XML metadata, PDF settings, pages and annotations.
 */
package com.galmetor.sds.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.galmetor.sds.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.ZipArchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DocumentModel {

	/**
	 * Document Id on DB
	 */
	private Integer documentId;
	
	/**
	 * Document name
	 */
	private String name;
	
	/**
	 * True if the document is star, false otherwise
	 */
	private boolean important;
	
	/**
	 * Android Context
	 */
	private Context context;
	
	/**
	 * Query for Document
	 */
	private ContentResolver resolver;
	
	/**
	 * Name of directory where the images are stored
	 */
	private String imagesFolderName;
	
	/**
	 * Folder id
	 */
	private Integer parentId;
	
	/**
	 * List of DocumentPage
	 */
	private List<DocumentPage> pages;	
	
	/**
	 * True if the document was modified
	 */
	private boolean modified;	
	
	/**
	 * Document created date
	 */
	private Date creationDate;
	
	/**
	 * Document last modification date
	 */
	private Date modificationDate;
	
	/**
	 * indicates that document saved ot not
	 */
	private boolean saved;
	
	/**
	 * Set only by addNewDocument, when the name is blank or already used by a live sibling
	 * document; it keeps the last message and is never cleared.
	 */
	private String errorMessage;
	
	/**
	 * Tag for most of the debug logging here; some calls use literal tags instead.
	 */
	private String logTag = "DocumentModel";
	
	
	public boolean getSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	
	/**
	 * Unlike the other setters, this one writes at once: it stores the flag as 1 or 0, marks the
	 * row modified and stamps the current time. If the document was never saved, documentId is
	 * null and the clause reads _id=null, which matches no row.
	 */
	public void setImportant(boolean important){
		this.important = important;			
		ContentValues cv = new ContentValues();
		cv.put("is_important", (important) ? 1 : 0);
		cv.put("is_modified", 1);
		cv.put("modification_date", System.currentTimeMillis());
		String whereClause = BaseColumns._ID + "=" + documentId;
		this.resolver.update(ProviderUris.fileUri, cv, whereClause, null);
	}
	
	public String getImagesFolderName() {
		return imagesFolderName;
	}

	public Integer getDocumentId() {
		return documentId;
	}
	
	/**
	 * Only changes the field; the name reaches the provider on the next save.
	 */
	public void setName(String name){
		this.name=name;
	}
	
	public Date getModificationDate() {
		return modificationDate;
	}

	public String getName() {
		return name;
	}
	
	public String getErrorMessage(){
		return this.errorMessage;
	}

	/**
	 * Used by loadDocument with a row that already exists. documentId is an int here, so after
	 * this constructor it is never null and save takes the update path. Pages are loaded at once
	 * for that id.
	 */
	public DocumentModel(Integer parentId, Context context, String name, boolean important, int documentId, Date creationDate, boolean modified,
			String imagesFolderName, Date modificationDate) {
		initialize(parentId, context);
		this.name = name;
		this.important = important;
		this.documentId = documentId;
		this.creationDate = creationDate;
		this.modified = modified;
		this.imagesFolderName = imagesFolderName;
		this.modificationDate = modificationDate;
		loadPages();
	}
	
	/**
	 * Constructor
	 * @param parentId Parent folder id. 0 for document on Library Root
	 * @param context Android context
	 */
	public DocumentModel(Integer parentId, Context context) {
		// Leaves documentId null, so the first save inserts a new row and builds pages from a
		// fresh, empty images folder.
		this.initialize(parentId, context);
	}	
	
	/**
	 * Constructor
	 * @param parentId Parent folder id. 0 for document on Library Root
	 * @param context Android context
	 */
	public DocumentModel(Integer parentId, String imagesFolderName, Context context) {
		// The folder is set before initialize so that addNewDocument uses it instead of creating a
		// timestamped folder, and turns the image files already in it into pages.
		this.imagesFolderName = imagesFolderName;
		this.initialize(parentId, context);
	}	

	/**
	 * Load Document pages
	 */
	private void loadPages(){
		// Replaces the empty list made by initialize with the rows stored for this document.
		this.pages = DocumentPage.listForFile(this.documentId, this.context);
	}
	
	/**
	 * Query for folder's pages
	 * @return Query for DocumentPages
	 */
	public Cursor getPagesCursor(){
		// Unlike getPages, this queries the provider each time and does not touch the in-memory
		// list.
		return DocumentPage.queryForFile(this.documentId, this.resolver);
	}
	
	/**
	 * Initialize object
	 * @param parentId Parent folder id. 0 for document on Library Root
	 * @param context Android context
	 */
	private void initialize(Integer parentId, Context context){
		// Both 0 and null mean the library root and are kept as null. That lets the name queries
		// use parent_id IS NULL and lets updateDocument skip the column. Example: 0 gives null and
		// 5 stays 5.
		this.parentId = (parentId!=null && parentId==0) ? null : parentId;			
		this.context = context;
		this.resolver = this.context.getContentResolver();
		// Every constructor starts with an empty list; only the full constructor fills it from the
		// provider.
		this.pages = new ArrayList<DocumentPage>();
	}		
	
	/**
	 * isAddingPages only matters on the update path, where it decides whether new pages also join
	 * the in-memory list.
	 */
	public boolean save(boolean isAddingPages){
		boolean isSaved;
		
		if(this.documentId == null){ //Insert
			isSaved = this.addNewDocument();
			Log.d("FileExplorer", "Doc Model -  isSaved equal "+ isSaved);
		}
		else{ //Update
			isSaved = this.updateDocument(isAddingPages);
		}
		
		return isSaved;
	}

	/**
	 * Load Document data from database
	 * @param id Id
	 * @param context Android context
	 * @param isOpen true if the document model is opened
	 * @return DocumentModel object
	 */
	public static DocumentModel loadDocument(int id, Context context, boolean isOpen){
		// Returns null when no row has this id. Values are read by position, so the order of the
		// projection and of the getters below must stay the same.
		DocumentModel doc = null;
		
		String[] projection = {
				"_id" , 
				"name" , 
				"is_important",
				"parent_id",
				"creation_date",
				"is_modified",
				"images_folder_name",
				"modification_date",
				"is_deleted"};
		
		String selection = "_id" + "=" + id;
		Cursor cursor = context.getContentResolver().query(ProviderUris.fileUri, projection, selection, null, null);		
		
		if (cursor.moveToFirst()) {			
			String documentName = cursor.getString(1);
			boolean isImportant = (cursor.getInt(2) == 1);
			// A root document comes back here as 0, which initialize turns back into null.
			Integer parentId = cursor.getInt(3);
			Date creationDate = new Date(cursor.getLong(4));
			boolean modified = cursor.getInt(5) == 1;
			String imagesFolderName = cursor.getString(6);
			Date modificationDate = new Date(cursor.getLong(7));
			boolean deleted = cursor.getInt(8) == 1 ? true : false;
			doc = new DocumentModel(parentId, context, documentName, isImportant, id, creationDate, modified, imagesFolderName, modificationDate);
			doc.setSaved(deleted);
		}
		
		// Opening stamps the opening time and sets locked_by to 1; upsertDocument refuses to
		// replace a document in that state. This update runs even when no row was found.
		if(isOpen){
			ContentValues oContentValues = new ContentValues();			
			oContentValues.put("last_opening_date", Calendar.getInstance().getTime().getTime());
			oContentValues.put("locked_by", 1);
			context.getContentResolver().update(ProviderUris.fileUri, oContentValues, selection, null);
		}
		cursor.close();
		
		return doc;
	}	
	
	/**
	 * Update Document
	 * @return Always true
	 */
	private boolean updateDocument(boolean isAddingPages){
		// Always returns true, even when the folder scan fails. name and imagesFolderName are
		// trimmed, so both must be set.
		ContentValues cv = new ContentValues();
		cv.put("name",this.name.trim());
		cv.put("images_folder_name", this.imagesFolderName.trim());
		cv.put("is_important", this.important);
		cv.put("is_modified", 1);
		cv.put("modification_date",Calendar.getInstance().getTime().getTime());
			
		// parent_id is written only when set, so an update never clears it.
		if(parentId != null)
			cv.put("parent_id", parentId); //Add to folder
		
		String whereClause = BaseColumns._ID + "=" + this.documentId;
		resolver.update(ProviderUris.fileUri, cv, whereClause, null);		
		Log.d(logTag, this.imagesFolderName);
		
		if(this.imagesFolderName!=null)
		{
			
			// The catch covers listFiles returning null, for example when the folder no longer
			// exists; the row update above has already been done by then.
			try{
			File docImages[] = (new File(this.imagesFolderName)).listFiles();
			List<File> docFiles = new ArrayList<File>();
			for (int i = 0; i < docImages.length; i++) {
			  if (!docImages[i].isDirectory()) {
			    docFiles.add(docImages[i]);

			  }
			}
			
			File[] imageFiles = new File[docFiles.size()];
		    docFiles.toArray(imageFiles);
		    
		    // Files are sorted from oldest to newest modification time, so files added later come
		    // after the ones that already have pages.
		    Arrays.sort(imageFiles, new Comparator() {
			
		      public int compare(Object o1, Object o2) {
		        if (o1 instanceof File && o2 instanceof File) {
		          File f1 = (File) o1;
		          File f2 = (File) o2;
		          return compareByModified(f1, f2);
		        }
		        else
		          return 0;
		      }
		
		      public int compareByModified(File f1, File f2) {
		        Long t1 = new Long(f1.lastModified());
		        Long t2 = new Long(f2.lastModified());
		        return t1.compareTo(t2);
		      }
		    });
		    
		    // Files whose sorted position is at or beyond the number of pages with an image are
		    // treated as new. Example: 3 such pages and 5 files make the files at positions 3 and
		    // 4 new pages.
		    int numberOfPages = 0;
		    //Calculate the PhotoCount We don't want Thumbnails
		    for(int i = 0;i < this.pages.size();i++){			
			    if(this.pages.get(i).getImagePath() !=null)
				    numberOfPages ++;
			}
		    	    
		    //Check indexes
		    int sequence = (this.pages.size() > 0) ? this.pages.get(this.pages.size() - 1).getSequence() + 1 : 1;
		    
			Log.d(logTag, "sequence:" + sequence);
			Log.d(logTag, "numberOfPages:" + numberOfPages);
			Log.d(logTag, "numberOfimages:" +  imageFiles.length);							
			for(int i=numberOfPages;i<imageFiles.length;i++){
				
				if(!imageFiles[i].isDirectory())
				{
					String imgPath  = imageFiles[i].getPath();
					DocumentPage page = new DocumentPage(context, this.documentId, imgPath, sequence, null);
					Log.d(logTag, "Sequence: " + page.getSequence());
					page.insert();
					// Without isAddingPages the new rows exist only in the provider, and getPages
					// does not show them until the document is loaded again.
					if(isAddingPages)
					{
						pages.add(page);
					}
					sequence++;
				}
		     }
			}
			catch(NullPointerException ex){
				Log.d("DocumentModel", "File not found, on updateDocumnt");
			}
		
		}
		
		return true;
	}
	
	/**
	 * Mark one document, or all documents when documentId is -1, as modified
	 * @param documentId
	 */
	public static void touchDocuments(long documentId, ContentResolver resolver){
		ContentValues cv = new ContentValues();				
		cv.put("is_modified", 1);
		cv.put("modification_date",Calendar.getInstance().getTime().getTime());

		//Update all documents
		if(documentId == -1){
			resolver.update(ProviderUris.fileUri, cv, null, null);			
		}
		//Update one document
		else{
			String whereClause = "_id" + "=" + documentId;
			resolver.update(ProviderUris.fileUri, cv, whereClause, null);
		}
		
	}
	
	/**
	 * Add Document Pages
	 * @param pageIds List of DocumentPage Ids
	 * @return true if success, false otherwise
	 */
	public boolean addPages(ArrayList<Integer> pageIds, boolean isCroppingNeeded){
		Log.d("DocumentModel" , "addPages");
		boolean isAdded = true;
		// Numbering starts after the last page of the in-memory list, or at 1.
		int sequence = (this.pages.size() > 0) ? this.pages.get(this.pages.size() - 1).getSequence() + 1 : 1;
		
		for(int i = 0; i<pageIds.size(); i++){
			DocumentPage documentPage = DocumentPage.findById(pageIds.get(i), this.context);
			if(documentPage!=null){				
				
				int sourceFileId = documentPage.getFileId();
				// Moves past numbers whose file names are already taken. Example: sequence 4 with
				// Image_4.jpg present and Image_5.jpg absent gives 5.
				while (new File(this.getImagesFolderName() + "/Image_" + sequence + ".jpg").exists()) { sequence++; }
				
				// Loaded with isOpen false, so the source document's lock and opening time stay as
				// they are; only its images folder is read.
				DocumentModel sourceDocument = DocumentModel.loadDocument(sourceFileId, context, false);// Don't touch this document
				// Only the in-memory page changes here; insert or save below writes it, after the
				// image has been copied.
				documentPage.setFileId(this.documentId);// Set new file Id
				documentPage.setSequence(sequence); // Set new sequence				
				
				String prevImagePath = documentPage.getImagePath();
				
				File oldFile = null;
				File sourceOriginalFile = null;
				boolean imageCopied = false;
				boolean originalCopied = false;
				if(documentPage.getImagePath() !=null){
					 oldFile = new File(prevImagePath);
					 
					 // The unedited image is looked up under the same file name in the source
					 // document's original subfolder.
					 String originalImageFromOriginalFolderPath = sourceDocument.getImagesFolderName() + File.separator + "original"
															 + File.separator + oldFile.getName(); // image name find in folder of orignal
					 
					 File pageImageFile = new File(documentPage.getImagePath());
					 // The copy is renamed after its new sequence. Example: sequence 7 gives <this
					 // folder>/Image_7.jpg, a name no page of this document uses.
					 String newImagePath = this.getImagesFolderName() + "/Image_" + sequence + ".jpg";
					 sourceOriginalFile = new File(originalImageFromOriginalFolderPath);
					    File newImage = new File(newImagePath);
					
					    documentPage.setImagePath(newImagePath);			    
					    
					    
					    // Created on first use, so the matching original copy has a folder to go
					    // into.
					    File originalFolder = new File(this.getImagesFolderName() + File.separator + "original");
					    if (!originalFolder.exists()) {
					    	originalFolder.mkdir();
					    }
					    File originalCopy = new File(originalFolder + File.separator + newImage.getName());
					    
					    Log.d("DocumentModel" , "originalImageFromOriginalFolder path is " + originalCopy);
				
					    // A failed copy is printed. When the page image was not copied, the page
					    // stays where it was and addPages returns false; an original that was not
					    // copied is not deleted.
					    try
					    {
						    copyFile(pageImageFile,newImage);
						    imageCopied = true;
					   if(originalCopy != null)
							{
						    copyFile(sourceOriginalFile,originalCopy);
						    originalCopied = true;
							}
							 
					    }
					    catch(IOException ex){
					    	ex.printStackTrace();
					    }
			    
			    
			    }
				// Pages without an image go on without any copy; a page whose image was not copied
				// is skipped and the result becomes false.
				if(prevImagePath!=null && !imageCopied){
					isAdded = false;
					continue;
				}
			
				
				
						
				//Insert the page into this document as a new page
				if(!isCroppingNeeded){
					// This adds a new row, and the source page row stays where it was.
					documentPage.insert();
					pages.add(documentPage);										
					// This is the source page's id, so the annotations read next are the ones on
					// the page that was copied.
					int pageId = pageIds.get(i);
					int documentPageId = documentPage.getId();
					
					//Copy all TextAnnotations of the old page to the new page
					List<TextAnnotation> oTextAnnotations = TextAnnotation.listForPage(pageId, this.context);
					// Only the text and position of each annotation are carried over, onto the id
					// the new page reports after insert.
					for(int j = 0; j<oTextAnnotations.size(); j++){
						TextAnnotation oTextAnnotation = new TextAnnotation(this.context, documentPageId, oTextAnnotations.get(j).getText(), oTextAnnotations.get(j).getX(), oTextAnnotations.get(j).getY());
						oTextAnnotation.save();
					}
					
					touchDocument(this.documentId);
				}
				//Move the existing page into this document and delete its old images
				else{
					//Update old instance with the newest info
					documentPage.save();		
					
					//Remove the original image
					if(prevImagePath!=null){
						// Deleted only after the copy succeeded; the source original is deleted
						// only if its own copy succeeded too.
						oldFile.delete();
						if(sourceOriginalFile != null && originalCopied)
							sourceOriginalFile.delete();
					}
					
					
					touchDocument(this.documentId);
					// The source document lost a page, so it is marked modified as well.
					touchDocument(sourceFileId);
				}
				
								
			}
			// Advanced for every id, even one that was skipped, so sequence numbers can have gaps.
			sequence++;			
		}				
		
		return isAdded;
	}
	/**
	 * Same update as touchDocuments for one id, through this document's resolver.
	 */
	private void touchDocument(Integer documentId){			
				
		ContentValues values = new ContentValues();
		values.put("is_modified", 1);
		values.put("modification_date",Calendar.getInstance().getTime().getTime());
		
		String whereClause = BaseColumns._ID + "=" + documentId;
		resolver.update(ProviderUris.fileUri, values, whereClause, null);				
		
		
	}

	/**
	 * Copy a file
	 * @param sourceFile
	 * @param destFile
	 * @throws IOException
	 */
	public void copyFile(File sourceFile, File destFile) throws IOException {
	    FileInputStream source = null;
	    FileOutputStream destination = null;
	    byte[] buffer;
	    int bytes_read;
	    
	    source = new FileInputStream(sourceFile);
        destination = new FileOutputStream(destFile);
        
        buffer = new byte[1024];
        while ((bytes_read = source.read(buffer)) > 0) {
        	destination.write(buffer, 0, bytes_read);
        }
        source.close();
        destination.close();
                
	}	
	
	/**
	 * Add new Document
	 * @return true if success, false otherwise
	 */
	private boolean addNewDocument(){
		Log.d("FileExplorer", "Doc Model -  addNewDocument");
		boolean isSaved = false;
		
		ContentValues values = new ContentValues();
		
		// A missing name is replaced by the next free numbered default name among its siblings.
		if(this.name==null)
			this.name = this.generateNewName();		
		
		if(this.imagesFolderName==null){
			// The folder is named after the current time in milliseconds under the app directory.
			this.imagesFolderName = AppUtils.getAppDirectory() + System.currentTimeMillis();
			File imgDir = new File(this.imagesFolderName);
			imgDir.mkdirs();
		}
		
		if(!this.name.trim().equals("")){
		
			// Names must be unique among live documents of the same parent folder.
			if(!isNameTaken(this.name)){
				values.put("name", this.name.trim());			
				// sync_name starts equal to the name; upsertDocument looks documents up by this
				// column when importing.
				values.put("sync_name", this.name.trim());
				values.put("type", 1);
				values.put("is_deleted", 0);
				// A new row is always stored as not important, whatever the field holds.
				values.put("is_important", 0);			
				values.put("is_modified", 1);
				values.put("modification_date",Calendar.getInstance().getTime().getTime());
				values.put("creation_date",System.currentTimeMillis());
				values.put("last_opening_date", Calendar.getInstance().getTime().getTime());		
				
				if(this.parentId != null)
					values.put("parent_id", parentId); //Add to folder			
		
				values.put("images_folder_name", this.imagesFolderName);
			resolver.insert(ProviderUris.fileUri, values); //Persist Document
			String[] projection = new String[]{
			        "MAX("+BaseColumns._ID+")"
			    };		
			Log.d("FileExplorer", "Doc Model -  addNewDocument");
			// The highest _id in the whole table is taken as the id of the row just inserted.
			Cursor cursor = resolver.query(ProviderUris.fileUri,projection, null, null, null);
			
			if(cursor.moveToNext()){
				this.documentId = cursor.getInt(0);
			}
			Log.d("FileExplorer", "Doc Model mImagesFolderName is " + this.imagesFolderName);
			if(this.imagesFolderName!=null)
			{
				// Existing image files in the folder become the first pages, ordered by
				// modification time.
				File docImages[] = (new File(this.imagesFolderName)).listFiles();
		
				 Arrays.sort(docImages, new Comparator() {
			        public int compare(Object o1, Object o2) {
			          if (o1 instanceof File && o2 instanceof File) {
			            File f1 = (File) o1;
			            File f2 = (File) o2;
			            return compareByModified(f1, f2);
			          }
			          else
			            return 0;
			        }
			
			        public int compareByModified(File f1, File f2) {
			          Long t1 = new Long(f1.lastModified());
			          Long t2 = new Long(f2.lastModified());
			          return t1.compareTo(t2);
			        }
			      });
			    // Only files count toward the sequence, so subfolders leave no gaps. Example:
			    // a.jpg, then Thumbnails, then b.jpg give sequences 1 and 2.
			    int sequence = 1;
				for(int i=0;i<docImages.length;i++){
					if(!docImages[i].isDirectory())
					{
					String imgPath  = docImages[i].getPath();
					// Thumbnails are expected under the same name in a Thumbnails subfolder.
					// Example: /d/a.jpg maps to /d/Thumbnails/a.jpg.
					String thumbnailPath = docImages[i].getParent() + File.separator + "Thumbnails" + File.separator + docImages[i].getName();
					
					DocumentPage page = new DocumentPage(this.context, documentId, imgPath, sequence, thumbnailPath);
					Log.d(logTag, "Sequence: " + page.getSequence());
					page.insert();
					this.pages.add(page);
					sequence++;
					}
				}
			}
			cursor.close();
			isSaved = true;
		}else{
			// A taken name leaves isSaved false and sets the message to the name followed by the
			// resource text.
			String redundantName = context.getString(R.string.RedundantFolderName);
			this.errorMessage = this.name + " " + redundantName;
		}
	}
	else{
			
			this.errorMessage = context.getString(R.string.EmptyDocumentName);
		}
		return isSaved;
	}

	/**
	 * Generate new Document Name
	 * @return New Document Name
	 */
	public String generateNewName(){
		int counter=0;
		String addDocText = context.getResources().getString(R.string.add_doc);
		
		String[] projection = new String[] {			
			" max(CAST(replace(name,'"+addDocText+"','') as integer))"
		};				
		
		String selection = "type=1 and is_deleted = 0  and name LIKE '" + addDocText +" %' and ";
		
		if(parentId == null)
			selection +="parent_id IS NULL";
		else
			selection +="parent_id=" + parentId;		

		Cursor c = resolver.query(ProviderUris.fileUri, projection, selection, null, null);		
		
		if(c.moveToFirst()) //Max is just one
			counter = c.getInt(0) ;
		c.close();
		counter++;
		return context.getResources().getString(R.string.add_doc) + " " + counter;
	}	
	
	/**
	 * Check whether name is already taken
	 * @param name Name taken
	 * @return true if name is already taken, false otherwise
	 */
	private boolean isNameTaken(String name){		
		// Single quotes are doubled so the name can sit inside the quoted SQL literal below.
		name = name.replace("'", "''");		
		
		String selection = "type=1 and is_deleted = 0 and name='" + name.trim() + "' and ";
		if(parentId == null)
			selection +="parent_id IS NULL";
		else
			selection +="parent_id=" + parentId ;
		String fields[] = {"_id", "parent_id"};
		Cursor cursor = resolver.query(ProviderUris.fileUri, fields, selection, null, null);
		// Any matching row, including this document's own, counts as taken.
		boolean taken = cursor.getCount()>0;
		cursor.close();
		
		
		return taken;
	}
	
	/**
	 * Returns the list object itself, so changes made by addPages or save show through it.
	 */
	public List<DocumentPage> getPages(){
		return this.pages;
	}
	
	/**
	 * Register Content Observer
	 * @param observer Observer
	 */
	public void registerObserver(ContentObserver observer){
		// The same observer watches both the file and the page tables, though not their descendant
		// URIs.
		this.resolver.registerContentObserver(ProviderUris.fileUri, false, observer);
		this.resolver.registerContentObserver(ProviderUris.pageUri, false, observer);
	}
	
	/**
	 * UnRegister Content Observer
	 * @param observer Observer
	 */
	public void unregisterObserver(ContentObserver observer){
		// One call removes the observer from both URIs.
		this.resolver.unregisterContentObserver(observer);
	}	
	
	/**
	 * The unpacked folder becomes the document's images folder and the name is the archive name
	 * without .sds. Example: report.sds gives report. Children of the first file element are read
	 * in order. The row is only created when a pdfsettings element is reached, so values must come
	 * before it, and pages are only imported after it.
	 */
	public void importDocument(String filePath, Integer folderId, String fileName, long modificationDate) throws IOException, ParserConfigurationException, SAXException{
    	//Unzip the file
		String extractPath = AppUtils.getAppDirectory() + System.currentTimeMillis();//folder to unzip   
    	String originalFileName = fileName;//full name of file
    	String fileNameWOExtension = originalFileName.replace(".sds", "");
    	
        //extract the contents and open
        ZipArchiver.unzip(extractPath, filePath);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
        	// Reject DOCTYPE declarations so that no external entities are resolved
        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch(ParserConfigurationException ex){
        	// The parser does not support this feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        File xmlFile = new File(extractPath + "/metadata.sds");
        
		Document document = builder.parse(xmlFile);
		// Only the first file element is read.
		Node rootElement = document.getElementsByTagName("file").item(0);		
		NodeList fileElements = rootElement.getChildNodes();		
		
		//Import document
		int isImportant = 0;
		long creationDate = 0;
		long lastOpeningDate = 0;
		
		int documentRowId = -1;		
		
		for(int i = 0; i<fileElements.getLength(); i++){
			
			Node currentElement = fileElements.item(i);
			String nodeName = currentElement.getNodeName();
			
			if(nodeName.equals("name")){
				// The name is taken from the file name instead
			}
			else if(nodeName.equals("is_important")){				
				isImportant = Integer.parseInt(currentElement.getTextContent());
				Log.d(logTag, "isimportant" + isImportant);
			}
			else if(nodeName.equals("creation_date")){
				creationDate = Long.parseLong(currentElement.getTextContent()); 
			}
			else if(nodeName.equals("modification_date")){
				// This overwrites the parameter, but upsertDocument stamps the current time
				// anyway.
				modificationDate = Long.parseLong(currentElement.getTextContent()); 
			}
			else if(nodeName.equals("last_opening_date")){
				lastOpeningDate = Long.parseLong(currentElement.getTextContent()); 
			}
			else if(nodeName.equals("pdfsettings")){
				// A locked document gives -1, so its PDF settings and pages are not imported.
				documentRowId = upsertDocument(folderId, fileNameWOExtension, isImportant, creationDate, modificationDate, lastOpeningDate, extractPath); //Import document. Need to set the PDF Settings fileId before saving.				
				if(documentRowId!=-1)
					importPdfSettings(currentElement.getChildNodes(), documentRowId);
			}
			else if(nodeName.equals("pages")){
    			if(documentRowId!=-1)
    				importPages(currentElement.getChildNodes(), documentRowId, extractPath);
			}
		}		
    	// Only the metadata file is removed; the extracted images stay as the document's files.
    	xmlFile.delete();
	}
	
    /**
     * A flag is true only when its text is exactly 1; elements that are absent keep the defaults
     * set here.
     */
    private void importPdfSettings(NodeList pdfSettingsElements, int fileId){
    	
		boolean isIncludeTitles = false;
		boolean isIncludeAnnotations = false;
		String password = "";
		String pageSize = "";
		boolean isIncludeMargin = false;
		boolean isRequiredShow = false;
		boolean isIncludeNotes = false;
		
		for(int i = 0; i<pdfSettingsElements.getLength(); i++){
			
			Node currentElement = pdfSettingsElements.item(i);
			String nodeName = currentElement.getNodeName();
			
			if(nodeName.equals("is_include_annotations")){				
				isIncludeAnnotations = currentElement.getTextContent().equals("1");
			}
			else if(nodeName.equals("is_include_margin")){				
				isIncludeMargin = currentElement.getTextContent().equals("1");
			}
			else if(nodeName.equals("is_include_notes")){				
				isIncludeNotes = currentElement.getTextContent().equals("1");
			}
			else if(nodeName.equals("is_include_titles")){				
				isIncludeTitles = currentElement.getTextContent().equals("1");
			}
			else if(nodeName.equals("is_required_show")){				
				isRequiredShow = currentElement.getTextContent().equals("1");
			}
			else if(nodeName.equals("page_size")){				
				pageSize = currentElement.getTextContent();				
			}
			else if(nodeName.equals("password")){				
				password = currentElement.getTextContent();
			}
		}
		
		// Settings are saved when the element has any child node, even with none of the known
		// names.
		if(pdfSettingsElements.getLength() > 0)
			new ExportOptions(this.context, password, pageSize, isIncludeNotes, isIncludeAnnotations, isIncludeMargin, isRequiredShow, isIncludeTitles, fileId, null, 0).save();
    }
	
    /**
     * Finds a document with this sync_name and parent folder. If it is unlocked, its pages, images
     * and PDF settings are cleared and the row is rewritten; if it is locked, -1 is returned and
     * nothing changes. With no match a new row is inserted and its id read back as the highest
     * _id.
     */
    private int upsertDocument(Integer folderId,String name, int important, double creationDate, double modificationDate, double lastOpeningDate,  String imagesFolderName){
		
    	int isDeleted = 0;
    	//In order to escape the apstrophie character which is used in some names
    	String selection = "sync_name = '" + name.replace("'","''") + "' and type = 1 and " ;
		if(folderId!=null)	
			selection += "parent_id = " + folderId ;			
		else			
			selection += "parent_id  IS NULL ";
		
		String[] projection = {"_id", "locked_by", "images_folder_name"};		
		Cursor cursor = context.getContentResolver().query(ProviderUris.fileUri, projection, selection, null, null);
		int fileId;
		
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("sync_name", name);
		cv.put("type", 1);
		cv.put("is_deleted", isDeleted);
		cv.put("is_important", important);			
		// Imported rows are stored as not modified.
		cv.put("is_modified", 0);
		cv.put("modification_date", System.currentTimeMillis()); // always save now
		cv.put("creation_date", creationDate);
		cv.put("last_opening_date", lastOpeningDate);			
		if(folderId!=null)	
			cv.put("parent_id", folderId);
		cv.put("images_folder_name", imagesFolderName);
		
		if(cursor.moveToFirst()){
			fileId = cursor.getInt(0);					
			
			boolean locked = (cursor.getInt(1)==1);			
			
			if(!locked){
				
				//Delete older pages
				String pageSelection = "file_id = " + fileId; 
				context.getContentResolver().delete(ProviderUris.pageUri, pageSelection, null);
				
				//Update it by name and content
				context.getContentResolver().update(ProviderUris.fileUri, cv, selection, null);
				
				//Delete images
				FileModel.deleteRecursively(new File(cursor.getString(2)));
				
				//Delete Pdf Settings, the settings will be added after import
				String pdfSettingsSelection = "file_id = " + fileId;
				context.getContentResolver().delete(ProviderUris.pdfSettingsUri, pdfSettingsSelection, null);
			}
			else{
				fileId = -1;
			}
		}
		else{
			//Create new document
			context.getContentResolver().insert(ProviderUris.fileUri, cv);
			String[] queryProjection = new String[]{
	        "MAX("+BaseColumns._ID+")"
	   };
			
			Log.d("FileExplorer", "Doc Model -  addNewDocument");
			Cursor cursorQuery = context.getContentResolver().query(ProviderUris.fileUri, queryProjection, null, null, null);
			if(cursorQuery.moveToNext()){
				fileId = cursorQuery.getInt(0);
			}
			else{
				// 0 is returned when the MAX query yields no row.
				fileId = 0;
			}
			cursorQuery.close();
		}
		cursor.close();
		
		return fileId;
	}
    
    /**
     * Fields are declared outside the loop, so a page missing an element reuses the previous
     * page's value. A page is inserted only when its annotations element is reached, using the
     * fields read before it.
     */
    private void importPages(NodeList pageElements, int fileId, String sdsDocumentUncompressedPath){
    	String title = "";
		int isOcred = 0;
		String ocr = "";			
		String note = "";
		int sequence = 0;
		String imagePath = "";
		String thumbnailImagePath = "";
		long creationDate = 0;
		
    	for(int i = 0; i<pageElements.getLength(); i++){			
			
			Node currentElement = pageElements.item(i);
			NodeList fieldElements = currentElement.getChildNodes();
			
			for(int j = 0; j<fieldElements.getLength(); j++){
				Node fieldElement = fieldElements.item(j);
				
				String nodeName = fieldElement.getNodeName();
				
				if(nodeName.equals("title")){				
					title = fieldElement.getTextContent();
				}
				else if(nodeName.equals("is_ocred")){
					isOcred = Integer.parseInt(fieldElement.getTextContent());
				}
				else if(nodeName.equals("ocr")){
					ocr = fieldElement.getTextContent();
				}
				else if(nodeName.equals("note")){
					note = fieldElement.getTextContent();
				}
				else if(nodeName.equals("sequence")){
					sequence = Integer.parseInt(fieldElement.getTextContent());
				}
				else if(nodeName.equals("image_path")){
					// Only the base name is kept, under the extract folder. Example:
					// /old/Image_3.jpg becomes the extract folder plus /Image_3.jpg. Empty text
					// gives null.
					imagePath = fieldElement.getTextContent().equals("") ? null : sdsDocumentUncompressedPath  + "/" + new File(fieldElement.getTextContent()).getName();
				}
				else if(nodeName.equals("thumbnail_image_path")){
					thumbnailImagePath = fieldElement.getTextContent().equals("") ? null : sdsDocumentUncompressedPath + "/" + new File(fieldElement.getTextContent()).getName();					
				}
				else if(nodeName.equals("creation_date")){
					creationDate = Long.parseLong(fieldElement.getTextContent());
				}
				else if(nodeName.equals("annotations")){
					int rowId  = insertPage(title, isOcred, ocr, note, sequence, imagePath, thumbnailImagePath, fileId, creationDate);				
					importAnnotations(fieldElement.getChildNodes(), rowId);
				}
			}
		}
    }
    
    /**
     * OCR text is stored only when is_ocred is 1. A null title gets the default title plus the
     * sequence. The row id is read back as the highest page id for this file.
     */
    private int insertPage(String title, int isOcred, String ocr, String note, int sequence, String imagePath, String thumbnailImagePath, int fileId, double creationDate){
    	ContentValues values = new ContentValues();
    	String documentPageDefaultTitle;
    	
    	values.put("file_id", fileId);
    	values.put("image_path", imagePath);
    	values.put("thumbnail_image_path", thumbnailImagePath);
    	values.put("note", note);
    	values.put("is_ocred", isOcred);
    	
    	if(isOcred==1)
    		values.put("ocr", ocr);

    	values.put("sequence", sequence);
	
		if (title == null) {
			documentPageDefaultTitle = this.context.getResources().getString(R.string.DefualtDocumentName);
			values.put("title", documentPageDefaultTitle + sequence);
		} else
			values.put("title", title);

    	values.put("creation_date", creationDate);
    	
    	this.context.getContentResolver().insert(ProviderUris.pageUri, values);
    	
    	String[] projection = new String[]{
    			"MAX("+BaseColumns._ID+")"
    		};
    	
    	String selection = "file_id = " + fileId;
    	int rowId = 0;
    	Cursor cursor = context.getContentResolver().query(ProviderUris.pageUri, projection, selection, null, null);
		if(cursor.moveToNext()){
			rowId = cursor.getInt(0);
		}
		
		cursor.close();
    	return rowId;
    }
    
    /**
     * Inserts one annotation row for each child node of the annotations element. As in
     * importPages, text, x and y carry over when a child lacks them.
     */
    private void importAnnotations(NodeList annotationElements, int pageId){
    	String text = "";
    	int x = 0;
    	int y = 0;
    	
    	for(int i = 0; i<annotationElements.getLength(); i++){
			Node currentAnnotationElement = annotationElements.item(i);
			NodeList subElements = currentAnnotationElement.getChildNodes();
			
			for(int j = 0; j<subElements.getLength(); j++){
				Node currentSubElement = subElements.item(j);
			
				String nodeName = currentSubElement.getNodeName();
			
				if(nodeName.equals("text")){				
					text = currentSubElement.getTextContent();
				}
				else if(nodeName.equals("x")){
					x = Integer.parseInt(currentSubElement.getTextContent());
				}
				else if(nodeName.equals("y")){
					y = Integer.parseInt(currentSubElement.getTextContent());
				}				
			}	
			
			ContentValues cv = new ContentValues();  			
			cv.put("page_id", pageId);
			cv.put("text", text);
			cv.put("x", x);
			cv.put("y", y);
			
			context.getContentResolver().insert(ProviderUris.pageAnnotationUri, cv);
		}    	
    }	
    
    /**
     * Set the lock state of the Document
     * 1: locked
     * @param lockedBy
     */
    public void setLockedBy(int lockedBy){
    	String whereClause = BaseColumns._ID + "=" + this.documentId;		
		ContentValues cv = new ContentValues();
		cv.put("locked_by", lockedBy);
		resolver.update(ProviderUris.fileUri, cv, whereClause, null);
    }
}
