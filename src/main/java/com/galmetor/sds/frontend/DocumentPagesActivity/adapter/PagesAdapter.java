/*
 * Binds rows of a page cursor into card views in a RecyclerView and manages multi-select through
 * the host fragment's action mode. When the promo flag is on, an extra card is inserted at adapter
 * position 1, and later adapter positions are shifted back by one before the base class reads the
 * cursor. Taps, long presses and the overflow icon change two selection collections that must stay
 * in step: a map from page id to holder, and a list of cursor rows. The adapter also acts as the
 * callback for the rename, folder-picker and OCR-help dialogs. Those callbacks read the shared
 * pageId, pdfSourcePath and folderDialog fields.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galmetor.sds.BaseCursorAdapter;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.OcrDownloadDialog;
import com.galmetor.sds.OcrHelpDialog;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.dialogs.DocumentPasswordHelper;
import com.galmetor.sds.dialogs.FolderPickerDialog;
import com.galmetor.sds.dialogs.InputTextDialog;
import com.galmetor.sds.export.SavePdfDialog;
import com.galmetor.sds.util.AppSession;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class PagesAdapter extends BaseCursorAdapter<PagesAdapter.PageViewHolder> implements
		DialogInterface.OnClickListener,
        InputTextDialog.InputTextCallback,
        OcrHelpDialog.Callback  {
	
	private DocumentListFragment fragment;
	/**
	 * Selected pages keyed by page id; the same map is handed to the fragment's action layout.
	 */
	private HashMap<Integer, PageViewHolder> selectedViews;
    /**
     * Cursor rows of the selected pages, used when binding to decide which cards are drawn as
     * selected; entries are added and removed together with selectedViews.
     */
    private ArrayList<Integer> selectedPositions;

	/**
	 * Both elevations are in pixels, converted from dp in the constructor.
	 */
	private float selectedElevation;
	private float defaultElevation;

	/**
	 * Source handed to SavePdfDialog on export; reset to null after an export or when the folder
	 * picker is dismissed.
	 */
	private String pdfSourcePath;
	private FolderPickerDialog folderDialog;
    private DisplayImageOptions displayOptions;
    /**
     * When true, the extra promo card is counted and bound at adapter position 1.
     */
    private boolean showPromo = false;

    /**
     * Taken from ImageLoader.getInstance() during each bind and reused by refresh().
     */
    ImageLoader imageLoader;

    /**
     * Receives the id of every page bound, in bind order; a page that is bound again is added
     * again.
     */
    public ArrayList<Integer> pageIds = new ArrayList<Integer>();

	public static class PageViewHolder extends RecyclerView.ViewHolder {
		CardView card;
		ImageView thumbnailImage;
		TextView  name, creationDate;
        TextView noteText;
        ImageView noteIcon;
		ImageView folderIcon;
		ImageView protectIcon;
		ImageView ocrIcon;
        ImageView moreIcon;
		ImageView selectionIcon;

		/**
		 * Cursor row of the bound page, not the adapter position, so with the promo card present
		 * it is one less than the adapter position for every card after it.
		 */
		int position;

        public PageViewHolder(View v) {
            super(v);

			card  = (CardView)v.findViewById(R.id.cardView);
            thumbnailImage = (ImageView)v.findViewById(R.id.thumbnailImage);
            name = (TextView)v.findViewById(R.id.name);
            creationDate = (TextView)v.findViewById(R.id.creationDate);
            noteText = (TextView)v.findViewById(R.id.noteText);
            noteIcon = (ImageView)v.findViewById(R.id.noteIcon);
			folderIcon = (ImageView)v.findViewById(R.id.folderIcon);
			selectionIcon = (ImageView)v.findViewById(R.id.selectionIcon);
			protectIcon = (ImageView)v.findViewById(R.id.protectIcon);
			ocrIcon = (ImageView)v.findViewById(R.id.ocrIcon);
            moreIcon = (ImageView)v.findViewById(R.id.moreIcon);
        }
    }

	public PagesAdapter(DocumentListFragment fragment, Cursor cursor) {
		super(fragment.getActivity(), cursor);
		
		this.fragment = fragment;

        displayOptions = SDSApplication.displayOptions;

		selectedViews = new HashMap<Integer, PageViewHolder>();
        selectedPositions = new ArrayList<Integer>();

		// applyDimension turns dp into pixels for the current density; on a 2.0-density screen the
		// selected card gets 0 px and the default card gets 2 px.
		selectedElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.fragment.getResources().getDisplayMetrics());
		defaultElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.fragment.getResources().getDisplayMetrics());

        // Read once per adapter, so the promo card's presence is fixed when the adapter is
        // created.
        showPromo = AppUtils.shouldShowPromo(fragment.getContext());
	}

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 1 comes only from getItemViewType for the promo slot; both layouts go into the
        // same holder class, so any view id absent from the promo layout leaves its field null.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fax_plus_promotional_card_view, parent, false);
        }else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_folder_card_view, parent, false);
        }

        return new PageViewHolder(v);
    }

    @Override
    public int getItemCount(){
        int actualCount = super.getItemCount();
        // one extra item for the promotional card
        if(showPromo && actualCount > 0){
            return actualCount + 1;
        }
        return actualCount;
    }

    @Override
    public int getItemViewType(int position) {
        // the promotional card takes position 1
        if(showPromo && position == 1){
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        // Adapter positions map to cursor rows like this: 0 gives row 0, 1 gives the promo, and n
        // ≥ 2 gives row n-1. With 3 rows, adapter position 3 binds row 2.
        if(showPromo){
            switch (position){
                case 0:
                    super.onBindViewHolder(holder, position);
                    break;
                case 1:
                    Log.d("Card", "FAX PLUS");
                    // Only the click listener is set on the promo card; none of the page fields
                    // are bound for it.
                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.showAppOfTheDayDialog();
                            showPromo = false;
                        }
                    });
                    break;
                default:
                    super.onBindViewHolder(holder, position-1);
                    break;
            }
        }else{
            super.onBindViewHolder(holder, position);

        }
    }

    @Override
    public void bindItemViewHolder(final PageViewHolder holder, Cursor cursor){
		final DocumentPage page = DocumentPage.fromCursor(cursor, fragment.getActivity());
        pageIds.add(page.getId());

		// Stored for the click handlers below, which run after the cursor has moved on.
		holder.position = cursor.getPosition();

		holder.card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // While the session is locked, a protected page asks for the password, with this
                // adapter passed as the listener, instead of opening or toggling.
                if(!AppSession.getInstance().isUnlocked() && page.isProtected(fragment.getActivity())) {
                    String lock = new LocalSettings(fragment.getContext()).getSystemProtect();
                    DocumentPasswordHelper.showPasswordDialog(fragment.getActivity(), lock, PagesAdapter.this);
                }else{
                    toggleSelection(page, holder);
                }
			}
		});
		// A long press goes through toggleSelectionAt, which can start selection mode; a plain tap
		// only toggles once the mode is already active.
		holder.card.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				//toggle the selection state of the card

				toggleSelectionAt(page, holder, holder.card.getTop(), holder.card.getHeight());
				Log.d("offset ", holder.card.getTop()+"");



				return true;
			}
		});

		holder.name.setText(page.getTitle());

		holder.creationDate.setText(fragment.getActivity().getResources().getString(R.string.created)+" "+ AppUtils.formatDate(page.getCreationDate().getTime(), ""));

		// Recycled holders may still show icons from an earlier page, so both are hidden first and
		// shown again below only when they apply.
		holder.ocrIcon.setVisibility(View.GONE);
		holder.folderIcon.setVisibility(View.GONE);
        imageLoader = ImageLoader.getInstance();
		if(!AppSession.getInstance().isUnlocked() && page.isProtected(fragment.getActivity())){
			holder.thumbnailImage.setVisibility(View.VISIBLE);
			holder.noteText.setVisibility(View.GONE);
            imageLoader.displayImage("drawable://"+R.drawable.lock_thumbnail,
                    holder.thumbnailImage, displayOptions);
		}else {
			if (page.getImagePath() != null) {
				holder.thumbnailImage.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE, so the note view keeps its place in the layout under
				// the thumbnail.
				holder.noteText.setVisibility(View.INVISIBLE);
                if(page.isOcred()){
                    holder.ocrIcon.setBackgroundResource(R.drawable.ocr_card);
                    holder.ocrIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.ocrIcon.setVisibility(View.GONE);
                }
                if(page.getNote().equals("")) {
                    holder.noteIcon.setVisibility(View.GONE);
                }else {
                    holder.noteIcon.setBackgroundResource(R.drawable.note_card);
                    holder.noteIcon.setVisibility(View.VISIBLE);
                }
				imageLoader.displayImage(Uri.fromFile(new File(page.getImagePath())).toString(), holder.thumbnailImage, displayOptions, new SimpleImageLoadingListener(), new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String id, View v, int width, int height) {
						AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
						fade.setDuration(1000);
						fade.setInterpolator(new DecelerateInterpolator());
						holder.thumbnailImage.startAnimation(fade);
					}
				});
			} else {
                // Pages without an image show their note text in place of a thumbnail.
                holder.noteText.setVisibility(View.VISIBLE);
				holder.thumbnailImage.setVisibility(View.GONE);
                holder.noteText.setText(page.getNote());
			}
		}

		// The protect icon reflects only the page's flag, whether or not the session is unlocked.
		if(page.isProtected(fragment.getActivity())){
			holder.protectIcon.setVisibility(View.VISIBLE);
		}else{
			holder.protectIcon.setVisibility(View.GONE);
		}
		
		// Both branches set every selection-dependent property, so a recycled holder never keeps
		// the look of its previous page.
		if(selectedPositions.contains(cursor.getPosition())){
			holder.selectionIcon.setVisibility(View.VISIBLE);
			holder.card.setCardBackgroundColor(fragment.getResources().getColor(R.color.selected_card));
			holder.card.setCardElevation(selectedElevation);
            holder.thumbnailImage.setAlpha(0.5f);
            holder.noteText.setAlpha(0.5f);

		} else {
			holder.card.setCardBackgroundColor(fragment.getResources().getColor(android.R.color.white));
            holder.selectionIcon.setVisibility(View.GONE);
            holder.card.setCardElevation(defaultElevation);

            holder.thumbnailImage.setAlpha(1.0f);
            holder.noteText.setAlpha(1.0f);
		}

        // The overflow icon acts like a long press and enters or changes selection mode.
        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectionAt(page, holder, holder.card.getTop(), holder.card.getHeight());
            }
        });

        // In action mode the OCR and overflow icons are hidden but keep their space. Outside it
        // only the overflow icon is restored, because the OCR icon was already set above.
        if(fragment.isActionModeActive()){
            holder.ocrIcon.setVisibility(View.INVISIBLE);
            holder.moreIcon.setVisibility(View.INVISIBLE);
        }else{
            holder.moreIcon.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Id of the page the rename and OCR dialogs act on; it is read by showOcrDownloadDialog and
     * onConfirmed.
     */
    private int pageId = 0;

    /**
     * Works out how much OCR data still has to be downloaded and shows the confirmation dialog
     * with that size. When offline it only shows a centred toast.
     */
    private void showOcrDownloadDialog(){
        final DocumentPage page = DocumentPage.findById(pageId, fragment.getActivity());
        final LanguageRecord osdLanguage = LanguageRecord.findByName("osd", fragment.getActivity());
        final LanguageRecord language = LanguageRecord.findDefault(fragment.getActivity());

        if(NetworkUtils.isOnline(fragment.getActivity())) {
            // The network requests run on a separate thread; any exception is only printed, and
            // then no dialog is shown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int osdContentLength = 0;
                        // The osd data is sized when its record is missing or not yet downloaded.
                        // Otherwise it adds 0 bytes.
                        if (osdLanguage != null ? !osdLanguage.isDownloaded() : true) {
                            String osdUrl = "http://lang.ocrdata.example/all/osd.traineddata.zip";

                            URL osdLanguageUrl = new URL(osdUrl);
                            URLConnection osdConnection = osdLanguageUrl.openConnection();
                            osdConnection.connect();
                            osdContentLength = osdConnection.getContentLength();
                        }

                        int languageContentLength = 0;
                        // With no default language record, the English data is sized as a
                        // download.
                        String languageCode = "eng";
                        boolean languageNotDownloaded = true;
                        if (language != null) {
                            languageCode = language.getLanguageName();
                            if (language.isDownloaded()) {
                                languageNotDownloaded = false;
                            }
                        }
                        if (languageNotDownloaded) {
                            String languageUrl = "http://lang.ocrdata.example/" + languageCode + "/" + languageCode + ".traineddata.zip";

                            URL langLanguageUrl = new URL(languageUrl);
                            URLConnection langConnection = langLanguageUrl.openConnection();
                            langConnection.connect();
                            languageContentLength = langConnection.getContentLength();
                        }

                        // total download size in megabytes, rounded up
                        double totalSizeMb = Math.ceil((osdContentLength + languageContentLength) / 1048576.0);
                        int[] ids = {page.getId()};
                        // The tag check stops a second confirmation dialog from stacking on one
                        // that is already showing.
                        if (fragment.getActivity().getFragmentManager().findFragmentByTag("OCR_CONFIRM") == null) {
                            new OcrDownloadDialog(ids, totalSizeMb).show(fragment.getActivity().getFragmentManager(), "OCR_CONFIRM");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }else{
            Toast toast=Toast.makeText(fragment.getActivity(), R.string.network_check, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    /**
     * Rename callback: the trimmed text becomes the page title. On blank input the dialog stays
     * open and a toast is shown, and the list is refreshed in both cases.
     */
    @Override
    public void onConfirmed(DialogInterface di, EditText nameText){
        if(!nameText.getText().toString().trim().equals("")){
            DocumentPage page = DocumentPage.findById(pageId, fragment.getActivity());
            page.setTitle(nameText.getText().toString().trim());
            page.save();
            di.dismiss();
        }else{
            Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.EmptyPageName), Toast.LENGTH_LONG).show();
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the loader's disk and memory caches so thumbnails are decoded again on the next
     * bind.
     */
    public void refresh(){
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
    }

    @Override
    public void onCancelled() {

    }


    /**
     * Folder-picker button handler: a blank name is rejected with a toast. Otherwise the target is
     * the chosen folder plus the trimmed name with slashes removed plus .pdf, so " a/b " checks
     * for "ab.pdf", and an existing file needs confirmation before it is overwritten.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE){
            if(folderDialog.getFolderName().trim().equals("")){
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.EmptyDocumentName), Toast.LENGTH_LONG).show();
            }else{
                File file = new File(folderDialog.getPath()+ "/" + folderDialog.getFolderName().trim().replace("/", "") + ".pdf");
                if(file.exists()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(R.string.file_exists)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    exportPdf();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }else {
                    exportPdf();
                }
            }
        }else{
            // Any non-positive button drops the pending source and closes the picker.
            pdfSourcePath = null;
            folderDialog.dismiss();
        }
    }

    /**
     * Starts the save dialog with the pending source and the chosen folder and name, then clears
     * the pending source and closes the picker so the next export starts fresh.
     */
    private void exportPdf(){
        SavePdfDialog savepdf = new SavePdfDialog(pdfSourcePath, folderDialog.getPath() + folderDialog.getFolderName().trim().replace("/", ""));
        savepdf.show(fragment.getActivity().getFragmentManager(), "pdf_fragment");
        pdfSourcePath = null;
        folderDialog.dismiss();
    }

    /**
     * Called after the OCR help has been acknowledged; the given id is ignored and pageId is used
     * instead.
     */
    @Override
    public void onGotIt(int id){
        showOcrDownloadDialog();
    }

	/**
	 * Outside selection mode a tap opens the page at its cursor row, which leaves out the promo
	 * card. Inside it, the tap toggles the card, and removing the last selection ends selection
	 * mode.
	 */
	public void toggleSelection(DocumentPage page, PageViewHolder holder) {
        if(fragment.isActionModeActive()){
		
			if(selectedViews.containsKey(page.getId())){
				
				selectedViews.remove(page.getId());
				// Removal goes through indexOf so that the stored row value is removed, not the
				// list element at that index.
				selectedPositions.remove(selectedPositions.indexOf(holder.position));
				
				fragment.getActionMode().setTitle(selectedViews.size()+" "+fragment.getResources().getString(R.string.selection_mode));
				
				
				if(selectedViews.isEmpty()){
					clearSelection();
				} else {
					fragment.showActionLayout(selectedViews, 0, 0);
				}
			} else {
				
				selectedViews.put(page.getId(), holder);
				selectedPositions.add(holder.position);
				fragment.getActionMode().setTitle(selectedViews.size()+" "+fragment.getResources().getString(R.string.selection_mode));
				fragment.showActionLayout(selectedViews, 0, 0);
			}
			
			// A full rebind redraws the selection colours, elevation and alpha for every visible
			// card.
			notifyDataSetChanged();
		}else {
			// The stored cursor row is passed, so the viewer gets the page's row in the cursor
			// rather than its adapter position.
			fragment.openPageViewer(page.getId(), holder.position);
		}
	}

    /**
     * Used by long press and the overflow icon: outside selection mode it enters the mode with
     * this page selected, and inside it, it toggles the page like toggleSelection. The card's top
     * and height are passed to the fragment's action layout.
     */
    public void toggleSelectionAt(DocumentPage page, PageViewHolder holder, int top, int height) {
        if(!fragment.isActionModeActive()){
            fragment.enterActionMode();
            selectedViews.put(page.getId(), holder);
            selectedPositions.add(holder.position);
            fragment.getActionMode().setTitle(selectedViews.size() + " " + fragment.getResources().getString(R.string.selection_mode));
            fragment.showActionLayout(selectedViews, top, height);
        } else {
            if(selectedViews.containsKey(page.getId())){

                selectedViews.remove(page.getId());
                selectedPositions.remove(selectedPositions.indexOf(holder.position));

                fragment.getActionMode().setTitle(selectedViews.size() + " " + fragment.getResources().getString(R.string.selection_mode));


                // Deselecting the last page clears both collections and ends the action mode.
                if(selectedViews.isEmpty()){
                    clearSelection();
                } else {
                    fragment.showActionLayout(selectedViews, top, height);
                }
            } else {

                selectedViews.put(page.getId(), holder);
                selectedPositions.add(holder.position);
                fragment.getActionMode().setTitle(selectedViews.size() + " " + fragment.getResources().getString(R.string.selection_mode));
                fragment.showActionLayout(selectedViews, top, height);
            }
        }
        notifyDataSetChanged();
    }
	
	/**
	 * Both selection collections are emptied before the action mode ends, so a rebind during
	 * teardown draws no card as selected.
	 */
	public void clearSelection(){
        selectedViews.clear();
    	selectedPositions.clear();

    	if(fragment.isActionModeActive()){
    		fragment.onDestroyActionMode(fragment.getActionMode());
    	}
    }
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller are seen by this adapter.
	 */
	public HashMap<Integer,PageViewHolder> getSelectedViews(){
		return selectedViews;
	}
}
