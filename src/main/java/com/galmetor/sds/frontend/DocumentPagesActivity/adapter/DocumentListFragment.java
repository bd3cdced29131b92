/*
 * Shows the pages of one scanned document in a list and drives the actions on them: adding pages
 * from the camera or gallery, deleting, renaming, OCR, protection, sharing, faxing and PDF export.
 * onCreateView reads the document id from the launching intent, loads the DocumentModel and starts
 * loader 0, whose cursor showPages hands to a PagesAdapter. Most edits end by reloading the
 * document and restarting that loader. Capture and editing run as a chain of activities tied
 * together by request codes in onActivityResult: 0 for the camera, 1 for the enhancer or autocrop,
 * 2 and 5 for imported images, 3 for recropping and 4 for export. Fields such as exporting,
 * galleryPending, renamingDocument and pageId carry state from the moment a dialog or activity is
 * started to the callback that receives its result.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.OcrDownloadDialog;
import com.galmetor.sds.OcrHelpDialog;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.data.DocumentLoader;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.data.PdfCreator;
import com.galmetor.sds.dialogs.FaxPlusDownloadDialog;
import com.galmetor.sds.dialogs.DocumentPasswordHelper;
import com.galmetor.sds.dialogs.FolderPickerDialog;
import com.galmetor.sds.dialogs.ImportGalleryDialog;
import com.galmetor.sds.dialogs.InputTextDialog;
import com.galmetor.sds.dialogs.ProgressFragment;
import com.galmetor.sds.dialogs.QuotaDialog;
import com.galmetor.sds.dialogs.SharingDialog;
import com.galmetor.sds.pdfsettings.PdfSettingsFragment;
import com.galmetor.sds.backend.service.SDSService;
import com.galmetor.sds.camera.CameraActivity;
import com.galmetor.sds.export.SavePdfDialog;
import com.galmetor.sds.export.ShareImagesDialog;
import com.galmetor.sds.frontend.AutoCropActivity;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.ExportPdfActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivity;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The fragment is its own listener for folder picker buttons, loader results, the system
 * ActionMode, the clicks of the selection bar buttons, the text input dialog and the OCR help
 * dialog, so all of these callbacks share the fields below.
 */
public class DocumentListFragment extends Fragment implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks, ActionMode.Callback, View.OnClickListener, InputTextDialog.InputTextCallback, OcrHelpDialog.Callback
{
	private RecyclerView recyclerView;
	private PagesAdapter pagesAdapter;
	private LinearLayoutManager layoutManager;
	/**
	 * Replaced by a fresh load after resume, deletes, renames, additions and recrops. Callers read
	 * its page list to find the last sequence number and to decide which menu items show.
	 */
	private DocumentModel document;
	/**
	 * Guard shared by the export menu item, the selection export, request 4 and the folder
	 * picker's negative button.
	 */
	private boolean exporting;

	/**
	 * Folder picker whose name and path are checked when a dialog button reaches
	 * onClick(DialogInterface, int). While it is null, that handler does nothing.
	 */
	private FolderPickerDialog pendingRename;
	private DocumentPagesActivity pagesActivity;
	private RelativeLayout pagesLayout;
	private LinearLayout emptyLayout;
	private FloatingActionMenu floatingMenu;
	private FloatingActionButton cameraButton;
	private FloatingActionButton galleryButton;
	private LinearLayout actionLayout;
	private FrameLayout actionModeBar;
	private ActionMode actionMode;
	private LoaderManager loaderManager;
	private LinearLayout deleteButton;
	private LinearLayout renameButton;
	private LinearLayout moreButton;
	private LinearLayout shareButton;
	private LinearLayout exportButton;
	/**
	 * Title taken from the last successful PdfCreator and passed as the suggested file name when
	 * ExportPdfActivity starts.
	 */
	private String suggestedPdfName;
	/**
	 * Taken from the launching intent's documentId extra, with 0 when the extra is absent. Every
	 * reload, page addition and delete uses it.
	 */
	private int documentId;
	/**
	 * Path of a generated PDF that is waiting to be saved. It is set just after exportPdf starts
	 * request 4, and cleared once the save dialog shows or the export is abandoned.
	 */
	private String exportedPdfPath;
	private final String quotaTag = "page_quota";
	private LocalSettings preferences;
	/**
	 * Page ids captured when delete is pressed, as boxed ints from the adapter's selection keys. A
	 * null or empty value makes deleteSelectedPages remove the whole document instead.
	 */
	private Object[] selectedIds;
	private final String sendAction = Intent.ACTION_SEND;
	private final String sendMultipleAction = Intent.ACTION_SEND_MULTIPLE;
	/**
	 * Action understood by the fax app. shareFile switches to a list-valued stream extra when it
	 * sees this value.
	 */
	private final String sendFaxAction = "com.galmetor.android.fax.action.SEND_FAX";
	/**
	 * These stay null until onCreateOptionsMenu runs, which is why onActivityResult checks
	 * reorderItem before using it.
	 */
	private MenuItem reorderItem, pasteItem;
	private final String fragmentTag = "Document Pages Fragment";
	/**
	 * Newest MediaStore image id, recorded just before the system camera starts and compared after
	 * the capture returns. -1 means no system-camera capture has started yet.
	 */
	private int lastImageId = -1;
	private String galleryImageTag = "add_image_from_gallery";
	/**
	 * addingNotePage and renamingDocument pick the branch taken in onConfirmed. actionModeActive
	 * tells onDestroyActionMode whether the ActionMode still needs finishing.
	 */
	private boolean addingNotePage = false, actionModeActive = false, renamingDocument = false;
	private String pdfSettingsTag = "PDFSettingDilaog";
	/**
	 * Set when the gallery button is pressed and cleared after request 1 returns. While it is set,
	 * result code 6 from the enhancer does not reopen the camera.
	 */
	private boolean galleryPending = false;
	/**
	 * Target of the text dialog: a page id when a page is renamed, or the document id when
	 * showRenameDialog runs.
	 */
	private int pageId;
	private final String ocrHelpTag = "OCRHelpDialog";
	/**
	 * Pages chosen for OCR, kept so that onGotIt can continue once the help dialog closes.
	 */
	private int[] ocrPageIds;

	/**
	 * Banner that loads only for users who are not premium, free or registered. It is paused,
	 * resumed and destroyed together with the fragment.
	 */
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu is called and the document menu is added.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// On Android 6 and later, read and write storage are requested together with code 0 when
		// read access is missing. A denial then finishes the activity in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) { requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0); }
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (pagesAdapter != null) { pagesAdapter.notifyDataSetChanged(); }
		// Reloaded because activities started from this screen may have added or edited pages. The
		// notify call above only redraws the adapter with its current cursor.
		document = DocumentModel.loadDocument(documentId, getActivity(), true);

		// The recommend dialog needs three things: it is enabled, it is flagged due, and at least
		// six days have passed since the recorded date. Recording the date restarts the wait.
		// Example: due and last shown 7 days ago, so it shows; due and 5 days ago, so it does not.
		if (preferences.shouldShowRecommendUs())
		{
			if (preferences.isRecommendDue())
			{
				long daysSince = AppUtils.daysSince(preferences.getRecommendUsDate());

				if (daysSince >= 6)
				{
					new SharingDialog().show(getActivity().getFragmentManager(), "RecommendUsDialog");
					preferences.recordRecommendUsDate();
				}
			}
		}

		// The due flag is cleared on every resume, whether or not the dialog appeared, so each
		// flag gives the dialog at most one chance.
		preferences.setRecommendDue(false);

		if (adView != null) { adView.resume(); }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_document_pages, container, false);
		// preferences is first created here, so onResume and every click handler depend on
		// onCreateView having run before them.
		preferences = new LocalSettings(getActivity());

		emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
		pagesLayout = (RelativeLayout) view.findViewById(R.id.pagesLayout);
		actionModeBar = (FrameLayout) view.findViewById(R.id.actionModeBar);
		actionLayout = (LinearLayout) view.findViewById(R.id.action_layout);
		// The selection action bar starts hidden; showActionLayout brings it back.
		hideActionLayout(actionLayout);

		deleteButton = (LinearLayout) view.findViewById(R.id.actionMode_delete);
		renameButton = (LinearLayout) view.findViewById(R.id.actionMode_rename);
		moreButton = (LinearLayout) view.findViewById(R.id.actionMode_more);
		shareButton = (LinearLayout) view.findViewById(R.id.actionMode_share);
		exportButton = (LinearLayout) view.findViewById(R.id.actionMode_exportPDF);

		deleteButton.setOnClickListener(this);
		renameButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		exportButton.setOnClickListener(this);

		pagesActivity = (DocumentPagesActivity) getActivity();
		floatingMenu = (FloatingActionMenu) view.findViewById(R.id.floatingMenuButton);
		floatingMenu.setClosedOnTouchOutside(true);
		floatingMenu.setIconAnimated(false);
		floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener()
		{
			@Override
			public void onMenuToggle(boolean opened)
			{
				// Shows the close icon while the menu is open and the camera icon while it is
				// closed.
				if (!floatingMenu.isOpened())
				{
					floatingMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.camera_icon));
				}
				else
				{
					floatingMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.floating_btn_close));
				}
			}
		});

		cameraButton = (FloatingActionButton) view.findViewById(R.id.cameraButton);
		galleryButton = (FloatingActionButton) view.findViewById(R.id.galleryButton);
		// The camera button and the empty layout behave the same way. On API 23 and later without
		// the camera permission they request it with code 1, and onRequestPermissionsResult
		// launches the camera once it is granted.
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				floatingMenu.close(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) { requestPermissions(new String[] {Manifest.permission.CAMERA}, 1); }
					else { launchCamera(); }
				}
				else { launchCamera(); }
			}
		});

		emptyLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				floatingMenu.close(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) { requestPermissions(new String[] {Manifest.permission.CAMERA}, 1); }
					else { launchCamera(); }
				}
				else { launchCamera(); }
			}
		});

		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Marks the flow as a gallery import so that request 1 will not chain into the
				// camera.
				galleryPending = true;
				boolean allow = false;

				// Premium or registered users skip the monthly quota. Others may import only while
				// this month's page count is below the scan quota. Example: a quota of 20 with 20
				// pages this month shows the QuotaDialog instead.
				if (preferences.isPremiumUser() || preferences.isRegisteredUser()) { allow = true; }
				else if (DocumentPage.countPagesThisMonth(getActivity()) < preferences.getScansQuota()) { allow = true; }

				if (allow)
				{
					AppUtils.trackEvent(getActivity(), "Add Image From Gallery", "Add Image From Gallery", 1L);
					ImportGalleryDialog dialog = new ImportGalleryDialog();
					dialog.setPagesTarget(getActivity(), DocumentListFragment.this);
					dialog.show(getFragmentManager(), "ImportDialog");
				}
				else
				{
					QuotaDialog dialog = new QuotaDialog(R.string.scan_quota_warning);
					dialog.show(getActivity().getFragmentManager(), quotaTag);
				}

				floatingMenu.close(true);
			}
		});

		documentId = getActivity().getIntent().getIntExtra("documentId", 0);
		// onResume loads the document again, but the title and the loader need it now.
		document = DocumentModel.loadDocument(documentId, getActivity(), true);

		pagesActivity.setTitleText(document.getName());
		pagesActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pagesActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_bar_back);

		recyclerView = (RecyclerView) view.findViewById(R.id.pagesRecyclerView);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		adView = (AdView) view.findViewById(R.id.adView);

		// Ads load only when the user is none of premium, free or registered; otherwise the banner
		// is hidden outright.
		if (!preferences.isPremiumUser() && !preferences.isFreeUser() && !preferences.isRegisteredUser())
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);

					// multiple selection bar position
					if (isActionModeActive())
					{
						// If the ad appears while the selection bar is shown, the bar's top margin
						// shrinks by 45 dp converted to pixels, which moves the bar up. Example:
						// at density 2.0 the margin drops by 90 px.
						float margin = 45;
						margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin,  pagesActivity.getResources().getDisplayMetrics());
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
						params.setMargins(params.leftMargin, params.topMargin - (int) margin, params.rightMargin, params.bottomMargin);
						actionModeBar.setLayoutParams(params);
					}
				}

				@Override
				public void onAdFailedToLoad(int i)
				{
					super.onAdFailedToLoad(i);
					// The banner disappears when loading fails, and also once the ad has been
					// opened.
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdOpened()
				{
					super.onAdOpened();
					adView.setVisibility(View.GONE);
				}
			});
		}
		else { adView.setVisibility(View.GONE); }

		loaderManager = getLoaderManager();
		// Id 0 is the only one onCreateLoader handles; its cursor arrives in onLoadFinished.
		loaderManager.initLoader(0, null, this);

		return view;
	}

	@Override
	public void onPause()
	{
		if (adView != null) { adView.pause(); }

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (adView != null) { adView.destroy(); }
		// Sets the document's lockedBy value back to 0 when the screen goes away.
		// deleteSelectedPages does the same before it removes a whole document.
		if (document != null) { document.setLockedBy(0); }

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_document_pages, menu);

		reorderItem = menu.findItem(R.id.action_reorder);
		pasteItem = menu.findItem(R.id.action_paste);

		// Reorder is offered only when the document has pages. Paste is offered only when
		// SDSApplication holds a stash; its index is -1 when empty, 0 after copy and 1 after cut.
		if (document.getPages().size() == 0) { reorderItem.setVisible(false); }
		else { reorderItem.setVisible(true); }

		if (SDSApplication.getStashedIndex() == -1) { pasteItem.setVisible(false); }
		else { pasteItem.setVisible(true); }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				pagesActivity.handleBack();
				break;
			case R.id.action_paste:
				// Pasting is done by a ProgressFragment given this document and fragment. The
				// paste item is hidden at once.
				ProgressFragment pasteFragment = new ProgressFragment(document, this);
				pasteFragment.show(getActivity().getFragmentManager(), "PASTEFRAGMENT");
				pasteItem.setVisible(false);
				break;
			case R.id.action_add_note:
				// An empty title makes a note page, and addPage then opens the viewer on it.
				addPage("");
				break;
			case R.id.action_send_fax:
				// Fax proceeds only when the fax app is installed; otherwise its store page opens.
				if (AppUtils.openFaxAppOrStore(getActivity()))
				{
					document.getDocumentId();
					List<DocumentPage> shareList = document.getPages();

					if (shareList.size() <= 0) { Toast.makeText(getActivity(), getResources().getString(R.string.DocumentEmpty), Toast.LENGTH_SHORT).show(); }
					else
					{
						final PdfCreator faxPdf = new PdfCreator();
						// The whole document's PDF is built on a background thread while a
						// progress dialog shows. generatePdf stores the outcome in success and
						// returns null, so finishPdf relies on that field rather than on its
						// argument.
						new AsyncTask()
						{
							boolean success;
							ProgressDialog progressDialog;

							@Override
							protected void onPreExecute()
							{
								progressDialog = ProgressDialog.show(getActivity(), null, null);
								progressDialog.setContentView(R.layout.progress_dialog_fragment);
								TextView txtWarning = (TextView) progressDialog.findViewById(R.id.txtWarning);
								txtWarning.setTextSize(15f);
								txtWarning.setTextColor(getActivity().getResources().getColor(R.color.blue));
							}

							@Override
							protected Object doInBackground(Object[] objects) { return generatePdf((String[]) objects); }

							@Override
							protected void onPostExecute(Object o)
							{
								finishPdf((String) o);
							}

							protected String generatePdf(String... params)
							{
								success = faxPdf.createPdf(getActivity(), document.getDocumentId(), null, null, false, null);
								return null;
							}

							protected void finishPdf(String object)
							{
								super.onPostExecute(object);
								progressDialog.dismiss();
								// On success the PDF goes to shareFile with the fax action, which
								// attaches it as a list with one item.
								if (success) { shareFile(faxPdf.getOutputPath(), sendFaxAction); }
								else { Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show(); }
							}
						}.execute(new String[] {null, null});
					}
				}
				break;
			case R.id.action_share:
				// Same background PDF build as the fax item, but the result is shared with
				// ACTION_SEND through a chooser.
				AppUtils.trackEvent(getActivity(), "Share PDF", "Share PDF", 1L);
				List<DocumentPage> shareList = document.getPages();

				if (shareList.size() <= 0) { Toast.makeText(getActivity(), getResources().getString(R.string.DocumentEmpty), Toast.LENGTH_SHORT).show(); }
				else
				{
					final PdfCreator sharePdf = new PdfCreator();
					new AsyncTask()
					{
						ProgressDialog progressDialog;
						boolean success;

						@Override
						protected void onPreExecute()
						{
							progressDialog = ProgressDialog.show(getActivity(), null, null);
							progressDialog.setContentView(R.layout.progress_dialog_fragment);
							TextView txtWarning = (TextView) progressDialog.findViewById(R.id.txtWarning);
							txtWarning.setTextSize(15f);
							txtWarning.setTextColor(getActivity().getResources().getColor(R.color.blue));
						}

						@Override
						protected Object doInBackground(Object[] objects)
						{
							return generatePdf((String[]) objects);
						}

						@Override
						protected void onPostExecute(Object o)
						{
							finishPdf((String) o);
						}

						protected String generatePdf(String... params)
						{
							success = sharePdf.createPdf(getActivity(), document.getDocumentId(), null, null, false, null);
							return null;
						}

						protected void finishPdf(String object)
						{
							super.onPostExecute(object);
							progressDialog.dismiss();
							if (success) { shareFile(sharePdf.getOutputPath(), sendAction); }
							else { Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show(); }
						}
					}.execute(new String[] {null, null});
				}
				break;
			case R.id.action_exportPDF:
				AppUtils.trackEvent(getActivity(), "Export PDF", "Export PDF", 1L);
				// exporting blocks a second export until showPdfDialog runs, the PDF fails, request
				// 4 returns without OK, or the rename dialog is dismissed negatively.
				if (!exporting)
				{
					document.getDocumentId();
					List<DocumentPage> exportList = document.getPages();

					if (exportList.size() <= 0) { Toast.makeText(getActivity(), getResources().getString(R.string.DocumentEmpty), Toast.LENGTH_SHORT).show(); }
					else
					{
						exporting = true;
						final PdfCreator exportPdf = new PdfCreator();
						new AsyncTask()
						{
							ProgressDialog progressDialog;
							boolean success;

							@Override
							protected void onPreExecute()
							{
								progressDialog = ProgressDialog.show(getActivity(), null, null);
								progressDialog.setContentView(R.layout.progress_dialog_fragment);
								TextView txtWarning = (TextView) progressDialog.findViewById(R.id.txtWarning);
								txtWarning.setTextSize(15f);
								txtWarning.setTextColor(getActivity().getResources().getColor(R.color.blue));
							}

							@Override
							protected Object doInBackground(Object[] objects)
							{
								return generatePdf((String[]) objects);
							}

							@Override
							protected void onPostExecute(Object o) { finishPdf((String) o); }

							protected String generatePdf(String... params)
							{
								success = exportPdf.createPdf(getActivity(), document.getDocumentId(), null, null, false, null);
								return null;
							}

							protected void finishPdf(String object)
							{
								super.onPostExecute(object);
								progressDialog.dismiss();

								if (success)
								{
									// The title and path are kept for request 4. exportedPdfPath
									// is assigned right after exportPdf starts the activity, and
									// that happens before its result can be delivered on the main
									// thread.
									suggestedPdfName = exportPdf.getDocumentTitle();
									exportPdf(null);
									exportedPdfPath = exportPdf.getOutputPath();
								}
								else
								{
									Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
									exporting = false;
								}
							}
						}.execute(new String[] {null, null});
					}
				}
				break;
			case R.id.action_reorder:
				// The activity shows reordering in another fragment.
				pagesActivity.showAlternateFragment();
				break;
			case R.id.action_pdf_settings:
				PdfSettingsFragment pdfSettings = new PdfSettingsFragment(document.getDocumentId());
				pdfSettings.show(getFragmentManager(), pdfSettingsTag);
				break;
		}

		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends one file through a chooser with the given action, started with request code 7, which
	 * has no case in onActivityResult. From Android N the file is exposed through the app's
	 * FileProvider authority; earlier versions get a plain file URI. The subject is the file name
	 * cut at its first dot, so the name must contain one. Example: Report.v2.pdf gives Report.
	 */
	private void shareFile(String path, String sendAction)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(sendAction);

		File attachFile = new File(path);
		Uri source;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { source = FileProvider.getUriForFile(getContext(), "com.galmetor.sds.fileprovider", attachFile); }
		else { source = Uri.fromFile(attachFile); }

		// The fax action receives EXTRA_STREAM as an ArrayList holding one URI; other actions get
		// the single URI.
		if (sendAction.equals(sendFaxAction))
		{
			ArrayList<Uri> uriList = new ArrayList<>();
			uriList.add(source);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriList);
		}
		else { shareIntent.putExtra(Intent.EXTRA_STREAM, source); }

		shareIntent.setType("application/*");

		final String fileName = new File(path).getName();
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName.substring(0, fileName.indexOf(".")));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));

		int requestCode = 7;
		startActivityForResult(Intent.createChooser(shareIntent, getResources().getText(R.string.send_pdf_to)), requestCode);
	}

	/**
	 * Asks before deleting. Yes deletes the pages in selectedIds and then leaves action mode; no
	 * or cancel keeps the selection as it is.
	 */
	private void confirmDelete()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				deleteSelectedPages();
				onDestroyActionMode(actionMode);
			}
		});
		adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { /* do nothing */ }
		});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {/* do nothing */}
		});
		adb.setTitle(R.string.DeleteDialogTitle);
		adb.setMessage(getActivity().getString(R.string.DeleteMessage));
		adb.show();
	}

	/**
	 * With no captured selection, the whole document is unlocked, deleted by its file id, and the
	 * activity finishes. Otherwise each selected page is deleted, loader 0 restarts and the
	 * document reloads.
	 */
	private void deleteSelectedPages()
	{
		if (selectedIds == null || selectedIds.length == 0)
		{
			document.setLockedBy(0);
			FileModel.deleteFileById(documentId, false, getActivity());
			getActivity().finish();
		}
		else
		{
			for (int i = 0; i < selectedIds.length; i++)
			{
				final int selectedID = (int) selectedIds[i];
				// The page is read before the delete so that its image path is still known when
				// its cache entries are removed.
				DocumentPage page = DocumentPage.findById(selectedID, getActivity());
				DocumentPage.delete(selectedID, documentId, getActivity());

				if (page.getImagePath() != null)
				{
					// Cache keys are the file URI strings of the image, so both caches are cleared
					// by that form of the path.
					ImageLoader.getInstance().getMemoryCache().remove(Uri.fromFile(new File(page.getImagePath())).toString());
					ImageLoader.getInstance().getDiskCache().remove(Uri.fromFile(new File(page.getImagePath())).toString());
				}
			}

			// Both caches are then emptied entirely, which also drops thumbnails of pages that
			// were kept.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			loaderManager.restartLoader(0, null, this);
			document = DocumentModel.loadDocument(documentId, getActivity(), true);
		}

		selectedIds = null;

		// Reorder visibility follows the page count held in memory. In the whole-document branch
		// that document is not reloaded first.
		if (document.getPages().size() > 0) { reorderItem.setVisible(true); }
		else { reorderItem.setVisible(false); }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Only id 0 builds a DocumentLoader over the current document; any other id returns null.
		DocumentLoader loader = null;
		switch (id)
		{
			case 0:
				loader = new DocumentLoader(document, getActivity());
				break;
			default:
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		showPages(loader, (Cursor) data);
	}

	public void showPages(Loader<Cursor> loader, Cursor cursor)
	{
		// The adapter is created once, on the first cursor. Later loads only hand it the new
		// cursor.
		if (pagesAdapter == null)
		{
			pagesAdapter = new PagesAdapter(this, cursor);
			recyclerView.setAdapter(pagesAdapter);
		}

		// An empty cursor shows the empty layout, but pagesLayout is not hidden. The adapter takes
		// the new cursor either way, so no old rows stay listed.
		if (cursor.moveToFirst())
		{
			pagesLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			pagesAdapter.setCursor(cursor);
		}
		else { emptyLayout.setVisibility(View.VISIBLE); pagesAdapter.setCursor(cursor); }
	}

	@Override
	public void onLoaderReset(Loader loader)
	{

	}

	/**
	 * Starts ExportPdfActivity with request 4, passing the suggested file name and the target as
	 * rootPicker. Both callers here pass null. An OK result carries the chosen destination in a
	 * PATH extra, and that leads to showPdfDialog.
	 */
	private void exportPdf(String target)
	{
		int requestCode = 4;
		Intent exportIntent = new Intent(getActivity(), ExportPdfActivity.class);
		exportIntent.putExtra("suggestedName", suggestedPdfName);
		exportIntent.putExtra("rootPicker", target);
		startActivityForResult(exportIntent, requestCode);
	}

	public void showFloatingMenu()
	{
		// Slides the floating menu back to its resting position with a decelerating animation.
		floatingMenu.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
	}

	/**
	 * position is the page's index in the document, passed to the viewer together with the page id
	 * and the document id.
	 */
	public void openPageViewer(int id, int position)
	{
		Intent intent = new Intent(getActivity(), ViewPagesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("documentId", documentId);
		bundle.putInt("PageId", id);
		bundle.putInt("pagePosition", position);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void showAppOfTheDayDialog()
	{
		// Shows the fax promotion and switches off the preference that shows its card, then
		// redraws the adapter.
		new FaxPlusDownloadDialog().show(getActivity().getFragmentManager(), "AppOfTheDayDialog");
		preferences.setShowFaxPromotionalCard(false);
		pagesAdapter.notifyDataSetChanged();
	}

	/**
	 * The next image number is one past the last page's sequence, or 1 for an empty document, and
	 * freeSequence then moves it past files already on disk. Example: last sequence 4 with
	 * Image_5.jpg present gives 6. The system camera writes straight to that file; otherwise
	 * CameraActivity gets the folder and the sequence. Both paths return as request 0.
	 */
	public void launchCamera()
	{
		int sequence = 1;
		// Premium or registered users skip the quota; everyone else needs this month's page count
		// to be below the scan quota.
		boolean quotaAllowed = preferences.isPremiumUser() || preferences.isRegisteredUser() ? true : DocumentPage.countPagesThisMonth(getActivity()) < preferences.getScansQuota();

		if (quotaAllowed)
		{
			int size = document.getPages().size();
			if (size > 0) { sequence = document.getPages().get(size - 1).getSequence() + 1; }
			sequence = freeSequence(sequence);

			if (preferences.isSystemCamera()) { captureImage(document.getImagesFolderName() + "/Image_" + sequence + ".jpg"); }
			else
			{
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				Bundle bundle = new Bundle();
				Log.d(fragmentTag, document.getImagesFolderName());
				bundle.putString("FolderName", document.getImagesFolderName());
				bundle.putString("ImageName", "");
				bundle.putInt("Sequence", sequence);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		}
		else
		{
			QuotaDialog dialog = new QuotaDialog(R.string.scan_quota_warning);
			dialog.show(getActivity().getFragmentManager(), quotaTag);
		}
	}

	/**
	 * The first sequence from the given one whose image (Image_<sequence>.jpg) is not in the
	 * document's folder yet: after a reorder and a delete, the last page's sequence can be below
	 * the number of an existing image.
	 */
	private int freeSequence(int sequence)
	{
		// Only the main images folder is checked, not its original subfolder.
		while (new File(document.getImagesFolderName() + "/Image_" + sequence + ".jpg").exists()) { sequence++; }
		return sequence;
	}

	/**
	 * Queries external MediaStore images ordered by id descending, so the first row is the newest;
	 * an empty result gives 0. The path is only logged.
	 */
	private int getLastImageId()
	{
		final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
		final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
		Cursor imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);

		if (imageCursor.moveToFirst())
		{
			int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
			String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			Log.d(fragmentTag, "getLastImageId::id " + id);
			Log.d(fragmentTag, "getLastImageId::path " + fullPath);
			imageCursor.close();
			return id;
		}
		else { return 0; }
	}

	private void captureImage(String path)
	{
		// The newest gallery id is recorded before the capture so that request 0 can tell whether
		// the capture added a gallery entry.
		lastImageId = getLastImageId();

		File file = new File(path);
		Uri fileUri;
		int requestCode = 0;

		// From Android N the camera app gets a FileProvider URI; earlier versions get a file URI.
		// The result arrives as request 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { fileUri = FileProvider.getUriForFile(getContext(), "com.galmetor.sds.fileprovider", file); }
		else { fileUri = Uri.fromFile(file); }

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Hands the generated PDF and the chosen destination to SavePdfDialog, then clears the pending
	 * path and the export guard so that another export can start.
	 */
	private void showPdfDialog(String path)
	{
		SavePdfDialog dialog = new SavePdfDialog(exportedPdfPath, path);
		dialog.show(getActivity().getFragmentManager(), "pdf_fragment");
		exportedPdfPath = null;
		exporting = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// After a capture, new images are found by listing the folder's files sorted oldest
			// first by modification time and skipping as many as the document has image pages.
			// Whatever remains counts as new. Example: 3 image pages and 5 files give the fourth
			// and fifth by age.
			case 0:
				if (resultCode == Activity.RESULT_OK)
				{
					File imagesDirectory = new File(document.getImagesFolderName());
					File[] files = imagesDirectory.listFiles();
					List<File> imageFiles = new ArrayList<>();

					// Directories such as original are left out, so only page image files are
					// counted.
					for (File file : files) { if (!file.isDirectory()) { imageFiles.add(file); } }

					if (imageFiles.size() > 0)
					{
						files = new File[imageFiles.size()];
						imageFiles.toArray(files);
						Arrays.sort(files, new Comparator()
						{
							@Override
							public int compare(Object o1, Object o2) { return compareByLastModified((File) o1, (File) o2); }

							public int compareByLastModified(File a, File b) { return new Long(a.lastModified()).compareTo(new Long(b.lastModified())); }
						});

						int existingImages = 0;
						for (int i = 0; i < document.getPages().size(); i++)
						{
							if (document.getPages().get(i).getImagePath() != null) { existingImages++; }
						}

						// The count of new files relies on each existing image page having exactly
						// one file in the folder, and on new files being the most recently
						// modified.
						String[] pathList = new String[files.length - existingImages];
						Log.d(fragmentTag, "number of added images: " + pathList.length);

						int index = 0;
						for (int i = existingImages; i < files.length; i++)
						{
							if (!files[i].isDirectory())
							{
								pathList[index] = files[i].getPath();
								// With the system camera, each new file is also copied into
								// original under the same name. This keeps an unedited copy that
								// recropPage later opens.
								if (preferences.isSystemCamera())
								{
									try
									{
										String path = pathList[index];
										// Example: /x/doc/Image_6.jpg gives
										// /x/doc/original/Image_6.jpg, because fileName keeps its
										// leading slash.
										int pos = path.lastIndexOf("/");
										String fileName = path.substring(pos, path.length());
										if (pos != -1) { path = path.substring(0, pos); }
										path = path + "/original" + fileName;
										FileUtils.copyFile(files[i], new File(path));
									}
									catch (IOException e) { e.printStackTrace(); }
								}

								index++;
							}
						}

						// lastImageId is not -1 only after captureImage has run. If the newest
						// gallery id has changed since then, that newest entry is deleted from
						// MediaStore by its id.
						if (preferences.isSystemCamera())
						{
							int currentId = getLastImageId();

							if ((lastImageId != -1) && (currentId != lastImageId))
							{
								getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] {Long.toString(currentId)});
							}
						}

						boolean isFromGallery = false;
						// CameraActivity may return IS_BATCH_MODE. When it is true, auto-crop is
						// on and the in-app camera is used, the images go to AutoCropActivity;
						// otherwise they go to PageEnhancerActivity with the document id. Both
						// return as request 1.
						if (data != null && data.getExtras() != null) { isFromGallery = data.getExtras().getBoolean("IS_BATCH_MODE", false); }

						if (isFromGallery && preferences.isAutoCrop() && !preferences.isSystemCamera())
						{
							Intent intent = new Intent(getActivity(), AutoCropActivity.class);
							intent.putExtra("IMAGES", pathList);
							startActivityForResult(intent, 1);
						}
						else
						{
							Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
							intent.putExtra("IMAGES", pathList);
							intent.putExtra("DOC_ID", documentId);
							intent.putExtra("add from gallery", true);
							startActivityForResult(intent, 1);
						}
					}
				}
				else
				{
					File folder = new File(document.getImagesFolderName());
					File[] files = folder.listFiles();
					List<File> imageFiles = new ArrayList<>();

					if (files != null)
					{
						for (int i = 0; i < files.length; i++) { if (!files[i].isDirectory()) { imageFiles.add(files[i]); } }
					}

					files = new File[imageFiles.size()];
					imageFiles.toArray(files);
					Arrays.sort(files, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) { return compareByLastModified((File) o1, (File) o2); }

						public int compareByLastModified(File a, File b) { return new Long(a.lastModified()).compareTo(new Long(b.lastModified())); }
					});

					int existingImages = 0;
					for (int i = 0; i < document.getPages().size(); i++) { existingImages = document.getPages().get(i).getImagePath() != null ? existingImages + 1 : existingImages; }

					if (files.length - existingImages > 0)
					{
						String[] pathList = new String[files.length - existingImages];
						Log.d(fragmentTag, "number of added images: " + pathList.length);

						for (int i = existingImages; i < files.length; i++) { if (!files[i].isDirectory()) { new File(files[i].getPath()).delete(); } }
					}
				}
				break;
			case 1:
				// Request 1 runs after the enhancer or autocrop. The document is saved and
				// reloaded whatever the result. Result code 6 reopens the camera for the next page
				// unless the flow began from the gallery. galleryPending is then reset.
				document.save(true);
				loaderManager.restartLoader(0, null, this);
				int sequence = 1;

				if (resultCode == 6)
				{
					if (!galleryPending)
					{
						int size = document.getPages().size();

						if (size > 0) { sequence = document.getPages().get(size - 1).getSequence() + 1; }
						sequence = freeSequence(sequence);

						if (preferences.isSystemCamera()) { captureImage(document.getImagesFolderName() + "/Image_" + sequence + ".jpg"); }
						else
						{
							Intent intent = new Intent(getActivity(), CameraActivity.class);
							Bundle bundle = new Bundle();
							Log.d(fragmentTag, document.getImagesFolderName());
							bundle.putString("FolderName", document.getImagesFolderName());
							bundle.putString("ImageName", "");
							bundle.putInt("Sequence", sequence);
							intent.putExtras(bundle);
							startActivityForResult(intent, 0);
						}
					}
				}

				galleryPending = false;
				break;
			case 2:
				// An image URI from a picker is copied into the next free Image_N.jpg and, in the
				// same pass, into original, then opened in the enhancer as request 1. Any
				// exception while copying shows the images-only message.
				if (resultCode == Activity.RESULT_OK)
				{
					Uri imageUri = data.getData();
					int page = 1;
					int size = document.getPages().size();

					if (size > 0) { page = document.getPages().get(size - 1).getSequence() + 1; }
					page = freeSequence(page);

					String imagePath = document.getImagesFolderName() + File.separator + "Image_" + page + ".jpg";
					String imagePathOriginal = document.getImagesFolderName() + "/original" + File.separator + "Image_" + page + ".jpg";
					File file = new File(document.getImagesFolderName() + "/original");

					if (!file.exists()) { file.mkdirs(); }

					try
					{
						InputStream is;
						is = getActivity().getContentResolver().openInputStream(imageUri);
						OutputStream os = new FileOutputStream(imagePath);
						OutputStream osOrg = new FileOutputStream(imagePathOriginal);
						// Each 1 KB chunk is written to both outputs, so the working copy and the
						// original match byte for byte.
						byte[] buffer = new byte[1024];
						int length;
						while ((length = is.read(buffer)) > 0)
						{
							os.write(buffer, 0, length);
							osOrg.write(buffer, 0, length);
						}
						is.close();
						os.close();
						osOrg.close();
						String[] pathList = new String[] {imagePath};
						Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
						intent.putExtra("IMAGES", pathList);
						intent.putExtra("FOLDER_NAME", document.getImagesFolderName());
						startActivityForResult(intent, 1);
					}

					catch (Exception e) { Toast.makeText(getActivity(), getResources().getString(R.string.ImagesOnly), Toast.LENGTH_LONG).show(); }

					// Unlike onResume, this check ignores the due flag and needs only six days
					// since the last recorded date.
					if (preferences.shouldShowRecommendUs())
					{
						long daysSince = AppUtils.daysSince(preferences.getRecommendUsDate());
						if (daysSince >= 6)
						{
							new SharingDialog().show(getActivity().getFragmentManager(), "RecommendUsDialog");
							preferences.recordRecommendUsDate();
						}
					}
				}
				break;
			case 3:
				// After a recrop, an OK result refreshes the adapter and calls initLoader on id 0,
				// which already exists, so that loader is reused rather than restarted. The
				// document reloads whatever the result.
				if (resultCode == Activity.RESULT_OK)
				{
					pagesAdapter.refresh();
					loaderManager.initLoader(0, null, this);
					pagesAdapter.notifyDataSetChanged();
				}

				// updates the document object after recropping
				document = DocumentModel.loadDocument(documentId, getActivity(), true);

				break;
			case 4:
				// OK carries the chosen destination in the PATH extra. Any other result drops the
				// pending PDF and lets an export start again.
				if (resultCode == Activity.RESULT_OK) { showPdfDialog((String) data.getExtras().get("PATH")); }
				else
				{
					exportedPdfPath = null;
					exporting = false;
				}
				break;

			case 5:
				// Several gallery images come back. Only paths whose text after the last dot is
				// jpg, jpeg or png, in any case, are kept. Each is copied to Image_N.jpg and
				// original/Image_N.jpg, with N counting up from the next free sequence. Example:
				// next free 5 and three images give Image_5, Image_6 and Image_7.
				if (resultCode == Activity.RESULT_OK)
				{
					sequence = 1;
					int size = document.getPages().size();
					if (size > 0) { sequence = document.getPages().get(size - 1).getSequence() + 1; }
					sequence = freeSequence(sequence);

					ArrayList<com.darsh.multipleimageselect.models.Image> galleryImages = null;
					galleryImages = data.getParcelableArrayListExtra("images");

					ArrayList<String> imagePaths = new ArrayList<>();

					for (int i = 0; i < galleryImages.size(); i++)
					{
						Log.d("image path : ", galleryImages.get(i).path + "");
						// A path with no dot yields the whole path as its extension, so it fails
						// the check and is skipped.
						String[] filePathSplitted = galleryImages.get(i).path.split("\\.");
						String fileType = filePathSplitted[filePathSplitted.length - 1];

						if (fileType.equalsIgnoreCase("JPEG") || fileType.equalsIgnoreCase("PNG") || fileType.equalsIgnoreCase("JPG"))
						{
							imagePaths.add(galleryImages.get(i).path);
						}
					}

					String[] pathList = new String[imagePaths.size()];

					File originalFolder = new File(document.getImagesFolderName() + "/original");
					if (!originalFolder.exists()) { originalFolder.mkdir(); }

					for (int i = 0; i < imagePaths.size(); i++)
					{
						File file = new File(document.getImagesFolderName() + "/Image_" + sequence + ".jpg");
						File originalFile = new File(document.getImagesFolderName() + "/original/Image_" + sequence + ".jpg");

						// A number whose file already exists is skipped, but it still uses up its
						// sequence value.
						if (!file.exists())
						{
							try
							{
								file.createNewFile();
								copyFile(new File(imagePaths.get(i)), file);
								copyFile(new File(imagePaths.get(i)), originalFile);

								pathList[i] = file.getAbsolutePath();
							}
							catch (IOException e) { e.printStackTrace(); }
						}

						sequence++;
					}

					if (imagePaths.size() > 0)
					{
						Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
						intent.putExtra("IMAGES", pathList);
						intent.putExtra("add from gallery", true);
						startActivityForResult(intent, 1);
					}
				}
				break;
		}

		// Reorder becomes visible once pages exist; it is not hidden here when none remain.
		if (document.getPages().size() > 0)
		{
			if (reorderItem != null) { reorderItem.setVisible(true); }
		}
	}

	/**
	 * Copies src over dst in 1 KB chunks; FileOutputStream creates dst or truncates it first.
	 */
	private void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
		in.close();
		out.close();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted = false;

		// Code 0 is the storage request from onAttach, and any denial finishes the activity with a
		// message. Code 1 is the camera request from the add buttons: a grant launches the camera
		// and a denial shows a toast. An empty grantResults array counts as granted in both cases.
		switch (requestCode)
		{
			case 0:
				granted = true;
				for (int i = 0; i < grantResults.length; i++)
				{
					if (grantResults[i] == PackageManager.PERMISSION_DENIED)
					{
						granted = false;
						break;
					}
				}

				if (!granted)
				{
					getActivity().finish();
					Toast.makeText(getActivity(), getResources().getString(R.string.storage_permission_denied), Toast.LENGTH_LONG).show();
				}

				break;
			case 1:
				granted = true;
				for (int i = 0; i < grantResults.length; i++)
				{
					if (grantResults[i] == PackageManager.PERMISSION_DENIED)
					{
						Toast.makeText(getActivity(), getResources().getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
						granted = false;
						break;
					}
				}

				if (granted) { launchCamera(); }

				break;
		}
	}

	public void addPage(String title)
	{
		// The viewer opens at the new page, the last one of the document.
		final int pageID = DocumentPage.addPage(documentId, title, getActivity());
		document = DocumentModel.loadDocument(documentId, getActivity(), true);
		openPageViewer(pageID, document.getPages().size() - 1);
		loaderManager.restartLoader(0, null, this);
	}

	/**
	 * Handles a button on the folder picker held in pendingRename. A positive press with a blank
	 * name shows a toast; a name whose PDF already exists in the picked path shows a file-exists
	 * alert. A negative press abandons the pending export.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (pendingRename != null)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				if (pendingRename.getFolderName().trim().equals("")) { Toast.makeText(getActivity(), getResources().getString(R.string.EmptyDocumentName), Toast.LENGTH_LONG).show(); }
				else
				{
					// Slashes are removed before the existence check. Example: " My/Scan " becomes
					// MyScan and is checked as the picked path plus /MyScan.pdf.
					String name = pendingRename.getFolderName().trim().replace("/", "");
					File file = new File(pendingRename.getPath() + "/" + name + ".pdf");
					if (file.exists())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(android.R.string.dialog_alert_title)
								.setMessage(R.string.file_exists)
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) { }
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
								});

						AlertDialog fileExistsDialog = builder.create();
						fileExistsDialog.show();
					}
				}
			}
			else
			{
				exportedPdfPath = null;
				exporting = false;
			}
		}
	}

	@Override
	public void onCancelled() { renamingDocument = false; }

	@Override
	public void onConfirmed(DialogInterface dialog, EditText editText)
	{
		// There are three modes. addingNotePage adds a note page with the text as its title.
		// renamingDocument renames the file whose id showRenameDialog put in pageId. Otherwise, the
		// selected page gets a non-blank title.
		if (addingNotePage)
		{
			addingNotePage = false;
			addPage(editText.getText().toString());
		}
		else
		{
			if (renamingDocument)
			{
				FileModel file = new FileModel(getActivity()).loadById(pageId);
				Log.d("MyScansFragment", "File Type: " + file.getType());
				if (file.rename(editText.getText().toString()))
				{
					pagesActivity.setTitleText(editText.getText().toString());
					document = DocumentModel.loadDocument(documentId, getActivity(), true);
				}
				else
				{
					final String error = file.getError();
					Toast.makeText(pagesActivity, error, Toast.LENGTH_SHORT).show();
				}

				renamingDocument = false;
			}
			else
			{
				if (!editText.getText().toString().trim().equals(""))
				{
					DocumentPage page = DocumentPage.findById(pageId, getActivity());
					page.setTitle(editText.getText().toString().trim());
					page.save();
					dialog.dismiss();
					pagesAdapter.notifyDataSetChanged();
				}
				else { Toast.makeText(getActivity(), getResources().getString(R.string.EmptyPageName), Toast.LENGTH_LONG).show(); }
				renamingDocument = false;
			}
		}

		// Every confirmation also ends action mode, including one rejected for an empty page
		// title.
		onDestroyActionMode(actionMode);
	}

	/**
	 * Shows the bar and starts a system ActionMode with this fragment as its callback. The
	 * floating menu stays hidden until onDestroyActionMode.
	 */
	public void enterActionMode()
	{
		actionModeBar.setVisibility(View.VISIBLE);
		actionMode = pagesActivity.startActionMode(this);
		actionModeActive = true;
		floatingMenu.hideMenu(true);
	}

	/**
	 * Takes the current selection and the selected row's top and height in pixels. A bottom
	 * padding of 100 dp keeps the last rows above the bar. On first show, the bar is placed with
	 * its bottom at the selected row's bottom and slides down for 500 ms. When the slide ends, its
	 * top margin is fixed at the pagesLayout height plus 30 px, minus the padding.
	 */
	public void showActionLayout(HashMap<Integer, PagesAdapter.PageViewHolder> selection, final int top, int selectedRowHeight)
	{
		float bottomMargin = 100;
		float rightMargin = 20;
		float leftMargin = 20;

		float pixelBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, pagesActivity.getResources().getDisplayMetrics());
		float pixelRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMargin, pagesActivity.getResources().getDisplayMetrics());
		float pixelLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, pagesActivity.getResources().getDisplayMetrics());
		recyclerView.setPadding(0, 0, 0, (int) pixelBottomMargin);

		if (actionLayout.getVisibility() != View.VISIBLE)
		{
			actionModeBar.setVisibility(View.VISIBLE);

			// value is set to set the actionModeBar off screen only for animation
			int finalY = top + selectedRowHeight - actionModeBar.getHeight();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
			params.setMargins((int) pixelLeftMargin, finalY, (int) pixelRightMargin, 0);

			actionModeBar.setLayoutParams(params);
			actionLayout.setVisibility(View.VISIBLE);
			actionLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();

			// The slide distance equals that final margin minus the starting one, so the bar ends
			// where the fixed margin then holds it. Example: pagesLayout 1000 px and padding 200
			// px give a resting top margin of 830 px.
			TranslateAnimation slide = new TranslateAnimation(0, 0, 0, (pagesLayout.getHeight() + actionModeBar.getHeight()) + 30 - (top + selectedRowHeight + pixelBottomMargin));
			slide.setDuration(500);
			slide.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) { /* do nothing */}

				@Override
				public void onAnimationRepeat(Animation animation) { /* do nothing */ }

				@Override
				public void onAnimationEnd(Animation animation)
				{
					actionModeBar.clearAnimation();
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
					lp.topMargin = (pagesLayout.getHeight() + 30) - (int) pixelBottomMargin;
					actionModeBar.setLayoutParams(lp);
				}
			});
			actionModeBar.startAnimation(slide);
		}

		// Rename is shown only for a single selected page. Delete and more show in both cases.
		if (selection.size() == 1)
		{
			deleteButton.setVisibility(View.VISIBLE);
			renameButton.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteButton.setVisibility(View.VISIBLE);
			renameButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts a slide down by the view's bottom margin plus its height and sets the view GONE right
	 * away. showActionLayout animates the translation back to 0 when it shows the view again.
	 */
	public void hideActionLayout(View actionModeMenu)
	{
		// do animation here
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) actionModeMenu.getLayoutParams();
		int margin = params.bottomMargin;
		actionModeMenu.animate().translationY(margin + actionModeMenu.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
		actionModeMenu.setVisibility(View.GONE);
	}

	/**
	 * The ActionMode has no menu items and every action comes from the custom bar, so these
	 * callbacks just accept.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return true; }

	/**
	 * The actions below call this directly, and the system calls it too. It clears padding and
	 * selection, hides the bar and restores the floating menu.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		recyclerView.setPadding(0, 0, 0, 0);

		if (actionModeActive)
		{
			// Cleared before finish because finish calls back into this method; the nested call
			// then skips this block.
			actionModeActive = false;
			actionMode.finish();
		}

		actionMode = null;
		pagesAdapter.clearSelection();
		pagesAdapter.notifyDataSetChanged();
		hideActionLayout(actionLayout);
		actionModeBar.setVisibility(View.GONE);
		showFloatingMenu();
		floatingMenu.showMenu(true);
	}

	/**
	 * Read by the ad listener to decide whether to shift the selection bar.
	 */
	public boolean isActionModeActive() { return actionModeActive; }

	public ActionMode getActionMode() { return actionMode; }

	@Override
	public void onClick(View v)
	{
		// Each bar button reads the selected page ids from the keys of the adapter's selection
		// map, which are boxed ints.
		switch (v.getId())
		{
			case R.id.actionMode_share:
				PopupMenu popupMenu = new PopupMenu(getActivity(), v);
				popupMenu.getMenuInflater().inflate(R.menu.share_options, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						switch (item.getItemId())
						{
							case R.id.actionMode_share_pdf:
								AppUtils.trackEvent(getActivity(), "Share Custom PDF", "Share Custom PDF", 1L);
								// The PDF is built on the main thread from the selected ids, in
								// the order the selection map returns them.
								Object[] ids = pagesAdapter.getSelectedViews().keySet().toArray();
								ArrayList<Long> pdf = new ArrayList<>();
								for (int i = 0; i < ids.length; i++) { pdf.add((long) (int) ids[i]); }

								PdfCreator createMultiPdf = new PdfCreator();

								if (createMultiPdf.createPdf(getActivity(), documentId, pdf, null, false, null)) { shareFile(createMultiPdf.getOutputPath(), sendAction); }
								else { Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show(); }

								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_share_image:
								Object[] pageIDsObj = pagesAdapter.getSelectedViews().keySet().toArray();
								ArrayList<Integer> pageIDsList = new ArrayList<>();

								for (int i = 0; i < pageIDsObj.length; i++) { pageIDsList.add((int) pageIDsObj[i]); }

								String[] pathList = new String[pageIDsList.size()];
								String[] paths = new String[pageIDsList.size()];
								int num = 0;

								for (int j = 0; j < pageIDsList.size(); j++)
								{
									DocumentPage page = DocumentPage.findById(pageIDsList.get(j), getActivity());
									if (page.getImagePath() != null)
									{
										pathList[j] = page.getImagePath();
										// The share copy path is the image's grandparent folder,
										// plus .temp, plus the page title. Example:
										// /a/doc/img/Image_2.jpg with title P2 gives
										// /a/doc/.temp/P2. Pages without an image leave null slots
										// in both arrays.
										int tempPos = pathList[j].lastIndexOf("/");
										String temp = pathList[j].substring(0, tempPos);
										tempPos = temp.lastIndexOf("/");
										temp = pathList[j].substring(0, tempPos);
										paths[j] = temp + "/.temp/" + page.getTitle();
										num++;
									}
								}

								if (num > 0)
								{
									ShareImagesDialog.clearShareDir();

									ShareImagesDialog dialog = new ShareImagesDialog(pathList, paths, document.getName());
									dialog.show(getActivity().getFragmentManager(), "paste_fragment");
								}
								else { Toast.makeText(getActivity(), getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show(); }

								onDestroyActionMode(actionMode);
								break;
						}

						return true;
					}
				});
				popupMenu.show();
				break;
			case R.id.actionMode_exportPDF:
				List<DocumentPage> pageList = document.getPages();
				Object[] pageIDs = pagesAdapter.getSelectedViews().keySet().toArray();
				List<Long> selectedIDsList = new ArrayList<>();

				for (int i = 0; i < pageIDs.length; i++) { selectedIDsList.add((long) (int) pageIDs[i]); }

				ArrayList<Long> pdf = new ArrayList<>();

				// Unlike sharing, export keeps document order: the document's pages are walked in
				// order and kept when selected. Example: a selection of {7, 3} on a document
				// ordered 3, 5, 7 gives 3, 7.
				for (int i = 0; i < pageList.size(); i++) { if (selectedIDsList.contains((long) pageList.get(i).getId())) { pdf.add((long) pageList.get(i).getId()); } }

				PdfCreator createMultiPdf = new PdfCreator();

				if (createMultiPdf.createPdf(getActivity(), documentId, pdf, null, false, null))
				{
					suggestedPdfName = createMultiPdf.getDocumentTitle();
					exportPdf(null);
					exportedPdfPath = createMultiPdf.getOutputPath();
					// Set after the export activity starts; request 4 or the save dialog clears
					// it.
					exporting = true;
				}
				else { Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show(); }

				onDestroyActionMode(actionMode);
				break;
			case R.id.actionMode_rename:
				// Renames the first selected page; the rename button shows only for a single
				// selection. The dialog reports to onConfirmed with neither mode flag set, so the
				// page-title branch runs.
				pageIDs = pagesAdapter.getSelectedViews().keySet().toArray();
				DocumentPage page = DocumentPage.findById((int) pageIDs[0], getActivity());
				pageId = page.getId();
				String dialogPrompt = getResources().getString(R.string.AddPageDialogTitle);
				InputTextDialog dialog = new InputTextDialog();
				dialog.setTitle(dialogPrompt);
				dialog.setText(page.getTitle());
				dialog.setCallback(this);
				dialog.show(getActivity().getFragmentManager(), "rename_page_fragment");
				break;
			case R.id.actionMode_delete:
				// Kept in a field so that the yes button of confirmDelete can reach the ids later.
				selectedIds = pagesAdapter.getSelectedViews().keySet().toArray();
				confirmDelete();
				break;
			case R.id.actionMode_more:
				PopupMenu popup = new PopupMenu(getActivity(), v);
				popup.getMenuInflater().inflate(R.menu.menu_pages_multiple_selection, popup.getMenu());

				// Reprocess and OCR need an image, so a note page, whose image path is null, hides
				// both. Protect, with a title that shows the current state, appears only for one
				// page. Several pages show OCR but neither reprocess nor protect.
				if (pagesAdapter.getSelectedViews().size() == 1)
				{
					page = DocumentPage.findById((int) pagesAdapter.getSelectedViews().keySet().toArray()[0], getActivity());

					if (page.getImagePath() == null)
					{
						popup.getMenu().findItem(R.id.actionMode_reprocess).setVisible(false);
						popup.getMenu().findItem(R.id.actionMode_OCR).setVisible(false);
					}
					else
					{
						popup.getMenu().findItem(R.id.actionMode_reprocess).setVisible(true);
						popup.getMenu().findItem(R.id.actionMode_OCR).setVisible(true);
					}

					popup.getMenu().findItem(R.id.actionMode_protect).setVisible(true);
					if (page.isProtected(pagesActivity)) { popup.getMenu().findItem(R.id.actionMode_protect).setTitle(getResources().getString(R.string.protect_un_action_title_short)); }
					else { popup.getMenu().findItem(R.id.actionMode_protect).setTitle(getResources().getString(R.string.protect_action_title_short)); }
				}
				else
				{
					popup.getMenu().findItem(R.id.actionMode_reprocess).setVisible(false);
					popup.getMenu().findItem(R.id.actionMode_OCR).setVisible(true);
					popup.getMenu().findItem(R.id.actionMode_protect).setVisible(false);
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						switch (item.getItemId())
						{
							case R.id.actionMode_cut:
								// Cut and copy only record the selected ids in SDSApplication,
								// with index 1 for cut and 0 for copy. The paste item appears the
								// next time onCreateOptionsMenu runs.
								SDSApplication.setStashedObjects(pagesAdapter.getSelectedViews().keySet().toArray());
								SDSApplication.setStashedIndex(1);
								SDSApplication.setPendingFlag(false);
								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_copy:
								SDSApplication.setStashedObjects(pagesAdapter.getSelectedViews().keySet().toArray());
								SDSApplication.setStashedIndex(0);
								SDSApplication.setPendingFlag(false);
								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_OCR:
								AppUtils.trackEvent(getActivity(), "OCR", "OCR", 1L);
								Object[] ids = pagesAdapter.getSelectedViews().keySet().toArray();
								ocrPageIds = new int[ids.length];

								for (int i = 0; i < ids.length; i++) { ocrPageIds[i] = (int) ids[i]; }

								boolean readyToOcr = false;

								DocumentPage pageOCR = DocumentPage.findById(ocrPageIds[0], getActivity());

								// Nothing starts while AppUtils reports running services. One page
								// must have an image and no OCR yet; two or more pages go ahead
								// unchecked. If the osd data or the default language is not
								// downloaded, the download path runs, after a help dialog shown
								// once. Otherwise SDSService starts with operation key 1 and the
								// page ids.
								if (!AppUtils.hasRunningServices(getActivity()))
								{
									if (ocrPageIds.length == 1)
									{
										if (pageOCR.getImagePath() == null)
										{
											Toast.makeText(getActivity(), getResources().getString(R.string.NoteOnlyOCRMessage), Toast.LENGTH_LONG).show();
										}
										else
										{
											if (pageOCR.isOcred())
											{
												Toast.makeText(getActivity(), getString(R.string.PAgeAlreadyHasOCR), Toast.LENGTH_LONG).show();
											}
											else { readyToOcr = true; }
										}
									}
									else if (ocrPageIds.length >= 2) { readyToOcr = true; }

									if (readyToOcr)
									{
										LanguageRecord osdLanguage = LanguageRecord.findByName("osd", getActivity().getApplicationContext());
										boolean osdRequired = true;

										if (osdLanguage != null) { osdRequired = !osdLanguage.isDownloaded(); }

										LanguageRecord language = LanguageRecord.findDefault(getActivity().getApplicationContext());

										boolean defaultRequired = true;
										if (language != null) { defaultRequired = !language.isDownloaded(); }

										if (osdRequired || defaultRequired)
										{
											if (preferences.isOcrHelpShown()) { runOcr(ocrPageIds); }
											else
											{
												OcrHelpDialog dialog = new OcrHelpDialog();
												dialog.setCallback(DocumentListFragment.this);
												dialog.show(getActivity().getFragmentManager(), ocrHelpTag);
												preferences.setOcrHelpShown(true);
											}
										}
										else
										{
											Intent intent = new Intent(getActivity(), SDSService.class);
											intent.putExtra("OP_KEY", 1);
											intent.putExtra("PAGE_IDS", ocrPageIds);
											getActivity().startService(intent);
											Toast toast = Toast.makeText(getActivity(), R.string.OCRTickerProgressTitle, Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
									}
								}

								onDestroyActionMode(actionMode);
								break;

							case R.id.actionMode_protect:
								protectPages();
								break;
							case R.id.actionMode_share_image:

								Object[] pageIDsObj = pagesAdapter.getSelectedViews().keySet().toArray();
								ArrayList<Integer> pageIDsList = new ArrayList<Integer>();

								for (int i = 0; i < pageIDsObj.length; i++) { pageIDsList.add((int) pageIDsObj[i]); }

								String[] pathList = new String[pageIDsList.size()];
								String[] tempPages = new String[pageIDsList.size()];
								int num = 0;

								for (int j = 0; j < pageIDsList.size(); j++)
								{
									DocumentPage page = DocumentPage.findById(pageIDsList.get(j), getActivity());

									if (page.getImagePath() != null)
									{
										pathList[j] = page.getImagePath();
										int tempPos = pathList[j].lastIndexOf("/");
										String temp = pathList[j].substring(0, tempPos);
										tempPos = temp.lastIndexOf("/");
										temp = pathList[j].substring(0, tempPos);
										tempPages[j] = temp + "/.temp/" + page.getTitle();
										num++;
									}
								}

								if (num > 0)
								{
									ShareImagesDialog.clearShareDir();
									ShareImagesDialog d = new ShareImagesDialog(pathList, tempPages, document.getName());
									d.show(getActivity().getFragmentManager(), "paste_fragment");
								}
								else { Toast.makeText(getActivity(), getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show(); }

								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_share_pdf:
								AppUtils.trackEvent(getActivity(), "Share Custom PDF", "Share Custom PDF", 1L);
								Object[] shareIds = pagesAdapter.getSelectedViews().keySet().toArray();
								ArrayList<Long> pdf = new ArrayList<>();

								for (int i = 0; i < shareIds.length; i++) { pdf.add((long) (int) shareIds[i]); }

								PdfCreator createMultiPdf = new PdfCreator();

								if (createMultiPdf.createPdf(getActivity(), documentId, pdf, null, false, null)) { shareFile(createMultiPdf.getOutputPath(), sendAction); }
								else { Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show(); }

								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_reprocess:
								Object[] selectedItems = pagesAdapter.getSelectedViews().keySet().toArray();
								// Uses the first selected id; the menu offers reprocess only for a
								// single image page.
								int id = (int) selectedItems[0];
								recropPage(id);
								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_sendFax:
								// Same as sharing a PDF of the selection, but with the fax action
								// and only when the fax app opens.
								if (AppUtils.openFaxAppOrStore(getActivity()))
								{
									AppUtils.trackEvent(getActivity(), "Share Custom PDF", "Share Custom PDF", 1L);
									Object[] pdfIDs = pagesAdapter.getSelectedViews().keySet().toArray();
									ArrayList<Long> selectedPages = new ArrayList<>();

									for (int i = 0; i < pdfIDs.length; i++) { selectedPages.add((long) (int) pdfIDs[i]); }

									PdfCreator faxPdf = new PdfCreator();
									if (faxPdf.createPdf(getActivity(), documentId, selectedPages, null, false, null)) { shareFile(faxPdf.getOutputPath(), sendFaxAction); }
									else { Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show(); }
								}

								onDestroyActionMode(actionMode);
								break;
						}
						return true;
					}
				});

				popup.show();
				break;
		}
	}

	/**
	 * The size check runs on a new thread because it opens network connections. The Content-Length
	 * of each missing file is summed and rounded up to whole megabytes for the confirmation
	 * dialog. Example: 1.2 MB plus 10.5 MB gives 11.7, then 12. Without a default language record
	 * the name eng is used. Any exception only prints its stack trace.
	 */
	private void runOcr(final int[] ids)
	{
		LanguageRecord osdLanguage = LanguageRecord.findByName("osd", getActivity());
		LanguageRecord language = LanguageRecord.findDefault(getActivity());

		// Without a connection, only a centred toast appears.
		if (NetworkUtils.isOnline(getActivity()))
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						int osdSize = 0;
						boolean osdRequired = true;

						if (osdLanguage != null) { osdRequired = !osdLanguage.isDownloaded(); }

						if (osdRequired)
						{
							URL osdUrl = new URL("http://lang.ocrdata.example/all/osd.traineddata.zip");
							URLConnection osdConnection = osdUrl.openConnection();
							osdConnection.connect();
							osdSize = osdConnection.getContentLength();
						}

						int defaultSize = 0;
						boolean defaultRequired = true;
						String languageName = "eng";

						if (language != null)
						{
							languageName = language.getLanguageName();
							defaultRequired = !language.isDownloaded();
						}

						if (defaultRequired)
						{
							URL url = new URL("http://lang.ocrdata.example/" + languageName + "/" + languageName + ".traineddata.zip");
							URLConnection connection = url.openConnection();
							connection.connect();
							defaultSize = connection.getContentLength();
						}

						double dataSize = (double) (osdSize + defaultSize);
						dataSize = dataSize / (1024 * 1024);
						dataSize = Math.ceil(dataSize);
						OcrDownloadDialog dialog = new OcrDownloadDialog(ids, dataSize);
						dialog.show(getActivity().getFragmentManager(), "OCR_CONFIRM");
					}
					catch (Exception e) { e.printStackTrace(); }
				}
			});

			thread.start();
		}
		else
		{
			Toast toast = Toast.makeText(getActivity(), R.string.network_check, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onGotIt(int mode) { runOcr(ocrPageIds); }

	/**
	 * Returns the current document. Each reload replaces the object, so a reference held by a
	 * caller can go stale.
	 */
	public DocumentModel getDocument() { return document; }

	/**
	 * After confirmation, the enhancer opens on the page's unedited copy in the original subfolder
	 * beside its image, with REPROCESS 1 and the page id. The result returns as request 3.
	 * Example: /d/Image_4.jpg becomes /d/original/Image_4.jpg.
	 */
	private void recropPage(final int id)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				AppUtils.trackEvent(getActivity(), "Recrop", "Recrop", 1L);
				DocumentPage page = DocumentPage.findById(id, getActivity());
				String path = page.getImagePath();
				int position = path.lastIndexOf("/");
				path = path.substring(0, position + 1) + "original/" + path.substring(position + 1);
				String[] paths = {path};
				Bundle bundle = new Bundle();
				bundle.putStringArray("IMAGES", paths);
				bundle.putInt("REPROCESS", 1);
				bundle.putInt("PAGE_ID", page.getId());
				Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 3);
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { /* do nothing */ }
		});
		adb.setTitle(R.string.WarningDialogTitle);
		adb.setMessage(getString(R.string.RecropMessage));
		adb.show();
	}

	public void reloadDocument()
	{
		// Loads with false as the last argument, where the other loads in this class pass true,
		// then restarts loader 0.
		document = DocumentModel.loadDocument(documentId, getActivity(), false);
		loaderManager.restartLoader(0, null, this);
	}

	public void showRenameDialog()
	{
		renamingDocument = true;
		// pageId holds the document id here. onConfirmed loads a FileModel by it while
		// renamingDocument is set.
		pageId = document.getDocumentId();
		String dialogPrompt = getResources().getString(R.string.AddPageDialogTitle);
		InputTextDialog dialog = new InputTextDialog();
		dialog.setTitle(dialogPrompt);
		dialog.setText(document.getName());
		dialog.setCallback(this);
		dialog.show(getActivity().getFragmentManager(), "rename_page_fragment");
	}

	/**
	 * With no system protection password stored, the helper is asked to request one and nothing is
	 * toggled. Otherwise the helper toggles the first selected page's protection, using that
	 * password and the adapter. Action mode ends either way.
	 */
	private void protectPages()
	{
		if (preferences.getSystemProtect().isEmpty()) { DocumentPasswordHelper.requestPassword(pagesActivity); }
		else
		{
			Object selectedItem = pagesAdapter.getSelectedViews().keySet().toArray()[0];
			DocumentPasswordHelper.toggleProtection(pagesActivity, preferences.getSystemProtect(), selectedItem, pagesAdapter);
		}

		onDestroyActionMode(actionMode);
	}
}
