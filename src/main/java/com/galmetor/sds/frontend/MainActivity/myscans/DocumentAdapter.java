/*
 * Binds cursor rows of the scans list into cards for a RecyclerView, grouped under sticky folder
 * and document headers, and keeps a multi-selection that drives the host fragment's action mode.
 * Each bind builds a FileModel from the cursor row. The card's look is chosen from whether its
 * cursor position is selected, whether it is a folder (type 0) and whether the host is in list
 * view. Clicks, long-clicks and the more icon go through toggleSelection and toggleSelectionAt.
 * Those update selectedItems and selectedPositions, push the count to the host's action mode and
 * call notifyDataSetChanged so every card is rebound in its new state.
 */
package com.galmetor.sds.frontend.MainActivity.myscans;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galmetor.sds.BaseCursorAdapter;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.dialogs.DocumentPasswordHelper;
import com.galmetor.sds.util.AppSession;
import com.galmetor.sds.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DocumentAdapter extends BaseCursorAdapter implements StickyHeaderAdapter<DocumentAdapter.HeaderViewHolder> {
	
	/**
	 * Shared display options from SDSApplication, used for every thumbnail load.
	 */
	private DisplayImageOptions imageOptions;
	private Context context;
	private MyScansFragment host;
	/**
	 * Selected cards keyed by file id; handed to the host's showActionBar and exposed through
	 * getSelectedItems.
	 */
	private HashMap<Integer, DocumentAdapter.CardViewHolder> selectedItems;
	/**
	 * Cursor positions of the selected rows, kept in step with selectedItems; bindCard reads it to
	 * choose the selected look.
	 */
	private ArrayList<Integer> selectedPositions;
	/**
	 * Pixel values converted from dp in the constructor.
	 */
	private float selectedElevation, normalElevation;
	
	@Override
	public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		return createHeaderHolder(parent);
	}

	@Override
	public void onBindHeaderViewHolder(HeaderViewHolder viewholder, int position) {
		bindHeader(viewholder, position);
	}
	
	@Override
    public void bindItemViewHolder(ViewHolder holder, Cursor cursor) {
		// The cast holds because onCreateViewHolder only ever creates CardViewHolder instances.
		bindCard((CardViewHolder) holder, cursor);
    }
 
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    	return createCardViewHolder(parent, type);
    }
    
    public DocumentAdapter(Context context, Cursor cursor, MyScansFragment host){
    	super(context, cursor);
    	this.context = context;
    	this.host = host;
    	imageOptions = SDSApplication.displayOptions;
    	
    	selectedItems = new HashMap<Integer, DocumentAdapter.CardViewHolder>();
    	selectedPositions = new ArrayList<>();
    	
    	// Selected cards get 0 dp elevation and normal ones 1 dp, so a selected card lies flat; at
    	// a display density of 2.0, normalElevation is 2 px.
    	selectedElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, host.getResources().getDisplayMetrics());
    	normalElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, host.getResources().getDisplayMetrics());
	}
    
    public CardViewHolder createCardViewHolder(ViewGroup parent, int type){
    	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_folder_card_view, parent, false);
    	CardViewHolder holder = new CardViewHolder(v);
    	return holder;
    }
    
    public void bindCard(final CardViewHolder holder, Cursor cursor){
    	final FileModel file = new FileModel(context);
    	file.readFromCursor(cursor, file);
    	int docId = file.getFileId();
    	
		// Recorded so the toggle methods can add or remove this row's cursor position in
		// selectedPositions.
		holder.boundPosition = cursor.getPosition();
		
		holder.card.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A protected file opens or toggles only while the session is unlocked; otherwise
				// the password dialog is shown with this adapter passed to it.
				if(AppSession.getInstance().isUnlocked() || !file.isProtected(context)){
					// Folders (type 0) are toggled after a 200 ms delay posted through a Handler
					// on the calling thread; other files are toggled at once.
					if (file.getType().intValue() == 0) {
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								toggleSelection(file, holder);
							}
						}, 200L);
					} else {
						toggleSelection(file, holder);
					}
				} else {
					DocumentPasswordHelper.showPasswordDialog(host.getActivity(), new LocalSettings(context).getSystemProtect(), DocumentAdapter.this);
				}
			}
		});
		
		holder.card.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// Long-press starts or extends the selection unless the host suppresses
				// navigation, which only shows a toast; returning true consumes the event so the
				// click listener does not also fire.
				if(!host.isNavigationSuppressed()){
					toggleSelectionAt(file, holder, holder.card.getTop(), holder.card.getHeight());
				} else {
					Toast.makeText(host.getActivity(), "Cut mode enabled", Toast.LENGTH_SHORT).show();
				}
				
				return true;
			}
		});
		
		holder.nameView.setText(file.getName());
		holder.dateView.setText(host.getActivity().getResources().getString(R.string.created) + " " + AppUtils.formatDate(file.getCreationDate(), ""));
		
		// Selected look: tinted background and flat elevation; a folder shows the selection icon
		// in place of the folder icon and hides its thumbnail and note.
		if(selectedPositions.contains(cursor.getPosition())){
			holder.card.setCardElevation(selectedElevation);
			holder.card.setCardBackgroundColor(host.getResources().getColor(R.color.selected_card));
			
			if(file.getType().intValue() == 0){
				holder.folderIconView.setBackgroundResource(R.drawable.select_icon);
				
				holder.thumbnailView.setVisibility(View.GONE);
				holder.noteTextView.setVisibility(View.GONE);
				holder.selectionIconView.setVisibility(View.GONE);
			} else {
				// In list view a selected document keeps its thumbnail, dimmed to half opacity,
				// with the selection icon visible.
				if(host.isListView()){
					holder.thumbnailView.setVisibility(View.VISIBLE);
					holder.folderIconView.setBackgroundResource(R.drawable.icon_doc);
					holder.selectionIconView.setVisibility(View.VISIBLE);
					holder.card.setCardElevation(selectedElevation);
					holder.thumbnailView.setAlpha(0.5f);
					holder.noteTextView.setAlpha(0.5f);
					
					final ImageLoader imageLoader = ImageLoader.getInstance();
					// Protected files show a fixed drawable instead of their image until the
					// session is unlocked.
					if (AppSession.getInstance().isUnlocked() || !file.isProtected(context)) {
						if (file.getImagePath() != null) {
							// fade the thumbnail in while it loads
							imageLoader.displayImage(Uri.fromFile(new File(file.getImagePath())).toString(), holder.thumbnailView, imageOptions, new SimpleImageLoadingListener(), new ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
									// Each progress callback starts a new 1000 ms fade from
									// transparent to opaque on the thumbnail.
									AlphaAnimation alpha = new AlphaAnimation(0, 1);
									alpha.setDuration(1000);
									alpha.setInterpolator(new DecelerateInterpolator());
									holder.thumbnailView.startAnimation(alpha);
								}
							});

						} else {
							imageLoader.displayImage("drawable://2130837792", holder.thumbnailView, imageOptions);
						}
					} else {
						imageLoader.displayImage("drawable://2130837792", holder.thumbnailView, imageOptions);
					}
					
				} else {
					holder.folderIconView.setBackgroundResource(R.drawable.select_icon);
				}
			}
		} else {
			// The unselected look resets the colour, elevation, alpha and selection icon that the
			// selected branch changes, since recycled holders keep their last state.
			holder.card.setCardBackgroundColor(host.getResources().getColor(android.R.color.white));
			holder.card.setCardElevation(normalElevation);
			holder.selectionIconView.setVisibility(View.GONE);
			holder.thumbnailView.setAlpha(1.0f);
			holder.noteTextView.setAlpha(1.0f);
			
			if(file.getType() == 0){
				holder.folderIconView.setBackgroundResource(R.drawable.icon_folder);
				holder.thumbnailView.setVisibility(View.GONE);
				holder.noteTextView.setVisibility(View.GONE);
				holder.ocrIconView.setVisibility(View.GONE);
			} else {
				holder.folderIconView.setBackgroundResource(R.drawable.icon_doc);
				
				if(host.isListView()){
					
					holder.thumbnailView.setVisibility(View.VISIBLE);
					
					final ImageLoader imageLoader = ImageLoader.getInstance();
					if (AppSession.getInstance().isUnlocked() || !file.isProtected(context)) {
						if (file.getImagePath() != null) {
							holder.noteTextView.setVisibility(View.GONE);

							imageLoader.displayImage(Uri.fromFile(new File(file.getImagePath())).toString(), holder.thumbnailView, imageOptions, new SimpleImageLoadingListener(), new ImageLoadingProgressListener() {

								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
									AlphaAnimation alpha = new AlphaAnimation(0, 1);
									alpha.setDuration(1000);
									alpha.setInterpolator(new DecelerateInterpolator());
									holder.thumbnailView.startAnimation(alpha);
								}
							});

						} else {
							// Without an image, the document is loaded so a page note can be shown
							// instead.
							DocumentModel doc = DocumentModel.loadDocument(docId, context, false);

							if (doc.getPages().size() > 0) {
								// show the first page note that is not empty
								DocumentPage firstPageWithNote = null;
								// If no page has a note, the loop ends on the last page and its
								// empty note is shown; pages with notes "", "a", "b" show "a".
								for (int i = 0; i < doc.getPages().size(); i++) {
									firstPageWithNote = doc.getPages().get(i);
									if (!firstPageWithNote.getNote().equals("")) {
										break;
									}
								}

								holder.noteTextView.setVisibility(View.VISIBLE);
								if (firstPageWithNote != null) {
									holder.noteTextView.setText(firstPageWithNote.getNote());
								}
							} else {
								// A document with no pages hides the note and falls back to the
								// fixed drawable.
								holder.noteTextView.setVisibility(View.GONE);
								imageLoader.displayImage("drawable://2130837792", holder.thumbnailView, imageOptions);
							}
						}
					} else {
						imageLoader.displayImage("drawable://2130837792", holder.thumbnailView, imageOptions);
					}
					
				} else {
					holder.noteTextView.setVisibility(View.GONE);
					holder.thumbnailView.setVisibility(View.GONE);
				}
				
				// The favourite icon stays visible only for important files.
				holder.ocrIconView.setVisibility(View.VISIBLE);
				if (file.isImportant()) {
					holder.ocrIconView.setBackgroundResource(R.drawable.icon_fav_active);
				} else {
					holder.ocrIconView.setBackgroundResource(R.drawable.icon_fav_inactive);
					holder.ocrIconView.setVisibility(View.GONE);
				}
			}
			
			if(file.isProtected(context)){
				holder.protectIconView.setVisibility(View.VISIBLE);
			} else {
				holder.protectIconView.setVisibility(View.GONE);
			}
			
			if(file.isImportant()){
				holder.ocrIconView.setBackgroundResource(R.drawable.icon_fav_active);
			} else {
				holder.ocrIconView.setBackgroundResource(R.drawable.icon_fav_inactive);
				holder.ocrIconView.setVisibility(View.GONE);
			}
		}
		
		// The more icon behaves like a long-press, toggling selection with the card's top and
		// height.
		holder.moreView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSelectionAt(file, holder, holder.card.getTop(), holder.card.getHeight());
			}
		});
		
		// During action mode the more icon is hidden but keeps its space, because INVISIBLE is
		// used rather than GONE.
		if(host.isActionModeActive()){
			holder.moreView.setVisibility(View.INVISIBLE);
		} else {
			holder.moreView.setVisibility(View.VISIBLE);
		}
    }
    
    public int getItemCount(){
    	return super.getItemCount();
    }
    
    @Override
    public long getHeaderId(int position){
    	// Loads the row's FileModel by item id on every call; folders get header id 0 and
    	// everything else 1, so each group gets one sticky header.
    	FileModel f = new FileModel(context).loadById((int) getItemId(position));
    	
    	if(f.getType().intValue() == 0){
    		return 0;
    	} else {
    		return 1;
    	}
    }
    
    public HeaderViewHolder createHeaderHolder(ViewGroup parent){
    	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_test, parent, false);
    	HeaderViewHolder holder = new HeaderViewHolder(v);
    	
    	return holder;
    }
    
    public void bindHeader(HeaderViewHolder holder, int position){
    	// The first row gets the folders title unless the host reports no folders, in which case
    	// the list starts with documents.
    	if(position == 0){
	    	if(host.noFoldersPresent()){
	    		holder.titleView.setText(host.getString(R.string.DOCUMENTS));
	    	} else {
	    		holder.titleView.setText(host.getString(R.string.FOLDERS));
	    	}
    	} else {
    		holder.titleView.setText(host.getString(R.string.DOCUMENTS));
    	}
    }
    
	public class CardViewHolder extends ViewHolder {

		CardView card;
		TextView nameView;
		TextView dateView;
		ImageView noteIconView;
		TextView noteTextView;
		ImageView thumbnailView;
		ImageView folderIconView;
		ImageView moreView;
		ImageView selectionIconView;
		ImageView ocrIconView;
		ImageView protectIconView;
		
		int boundPosition;
		
		public CardViewHolder(View v) {
			super(v);
			
			card = (CardView) v.findViewById(R.id.cardView);
			nameView = (TextView) v.findViewById(R.id.name);
			dateView = (TextView) v.findViewById(R.id.creationDate);
			noteIconView = (ImageView) v.findViewById(R.id.noteIcon);
			noteTextView = (TextView) v.findViewById(R.id.noteText);
			thumbnailView = (ImageView) v.findViewById(R.id.thumbnailImage);
			folderIconView = (ImageView) v.findViewById(R.id.folderIcon);
			moreView = (ImageView) v.findViewById(R.id.moreIcon);
			selectionIconView  = (ImageView) v.findViewById(R.id.selectionIcon);
			ocrIconView = (ImageView) v.findViewById(R.id.ocrIcon);
			protectIconView = (ImageView) v.findViewById(R.id.protectIcon);
			
			// Stays -1 until bindCard stores the holder's cursor position.
			boundPosition = -1;
		}
	}
	
	class HeaderViewHolder extends ViewHolder{
		
		public TextView titleView;
		
		public HeaderViewHolder(View v){
			super(v);
			
			titleView = (TextView) v.findViewById(R.id.headerTitle);
		}
	}
	
	/**
	 * Outside action mode a tap opens the folder or document instead of selecting it. Inside
	 * action mode, the file is added or removed by id together with its bound position, and the
	 * title becomes the count plus selection_mode. Removing the last item ends the mode.
	 */
	public void toggleSelection(FileModel file, CardViewHolder holder){
		if(host.isActionModeActive()){
			if(selectedItems.containsKey(file.getFileId())){
				selectedItems.remove(file.getFileId());
				// remove gets the index of the stored position, so the entry is removed by index
				// rather than matched as an Integer value.
				selectedPositions.remove(selectedPositions.indexOf(holder.boundPosition));
				
				host.getActionMode().setTitle(selectedItems.size() + " " + host.getResources().getString(R.string.selection_mode));
				if(selectedItems.isEmpty()){
					clearSelection();
				} else {
					// Passes 0 for top and height, whereas toggleSelectionAt passes the card's own
					// values.
					host.showActionBar(selectedItems, 0, 0);
				}
			} else {
				selectedItems.put(file.getFileId(), holder);
				selectedPositions.add(holder.boundPosition);
				
				host.getActionMode().setTitle(selectedItems.size() + " " + host.getResources().getString(R.string.selection_mode));
				host.showActionBar(selectedItems, 0, 0);
			}

			notifyDataSetChanged();
		} else {
			if(file.getType().intValue() == 0){
				host.openFolder(file);
			} else {
				host.openDocument(file.getFileId());
			}
		}
	}
	
	public void toggleSelectionAt(FileModel file, CardViewHolder holder, int top, int height){
		if(!host.isActionModeActive()){
			// The first selection starts the host's selection mode and always adds the item; the
			// title is only set if the host then returns a mode.
			host.startSelectionMode();
			selectedItems.put(file.getFileId(), holder);
			selectedPositions.add(holder.boundPosition);
			
			if(host.getActionMode() != null){
				host.getActionMode().setTitle(selectedItems.size() + " " + host.getResources().getString(R.string.selection_mode));
			} 

			host.showActionBar(selectedItems, top, height);
		} else {
			if(selectedItems.containsKey(file.getFileId())){
				selectedItems.remove(file.getFileId());
				selectedPositions.remove(selectedPositions.indexOf(holder.boundPosition));
				
				host.getActionMode().setTitle(selectedItems.size() + " " + host.getResources().getString(R.string.selection_mode));
				if(selectedItems.isEmpty()){
					clearSelection();
				} else {
					host.showActionBar(selectedItems, top, height);
				}
			} else {
				selectedItems.put(file.getFileId(), holder);
				selectedPositions.add(holder.boundPosition);
				
				host.getActionMode().setTitle(selectedItems.size() + " " + host.getResources().getString(R.string.selection_mode));
				host.showActionBar(selectedItems, top, height);
			}
		}

		// Rebinds every card so its look follows the updated selectedPositions.
		notifyDataSetChanged();
	}
	
	/**
	 * Both collections are emptied before the host destroys its action mode, so the selection is
	 * already clear when that runs.
	 */
	public void clearSelection(){
		selectedItems.clear();
		selectedPositions.clear();
		
		if(host.isActionModeActive()){
			host.onDestroyActionMode(host.getActionMode());
		}
	}
	
	/**
	 * Returns the live map, so changes made by the caller alter the adapter's selection.
	 */
	public HashMap<Integer, CardViewHolder> getSelectedItems(){
		return selectedItems;
	}
	
}
