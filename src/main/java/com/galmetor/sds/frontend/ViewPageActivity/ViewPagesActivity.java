/*
 * Shows the pages of one document in a swipeable pager and lets the user rename, annotate, recrop,
 * OCR, share or export the visible page, and edit its note in a sliding drawer. onCreate loads the
 * document model and starts loader 0. The loader's cursor reaches applyLoadedPages, which fills
 * the adapter and selects the requested position. onPageSelected then resolves currentPage and
 * syncs the menu items, page counter, title and note text. Most actions work on the shared
 * currentPage field, looked up from the adapter by the pager's current item when it is still null.
 * Note editing and annotation mode both lock paging through setPagerScrollEnabled.
 */
package com.galmetor.sds.frontend.ViewPageActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.OcrDownloadDialog;
import com.galmetor.sds.OcrHelpDialog;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.service.SDSService;
import com.galmetor.sds.data.DocumentLoader;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.data.PdfCreator;
import com.galmetor.sds.data.TextAnnotation;
import com.galmetor.sds.dialogs.FolderPickerDialog;
import com.galmetor.sds.dialogs.InputTextDialog;
import com.galmetor.sds.dialogs.QuotaDialog;
import com.galmetor.sds.export.SavePdfDialog;
import com.galmetor.sds.export.ShareImagesDialog;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.ExportPdfActivity;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPage;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPagerAdapter;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.MultipleOrientationSlidingDrawer;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves as the callback for dialog buttons, the loader, page changes, the
 * annotation action mode, the rename dialog and the OCR help dialog, so all of these share the
 * fields below.
 */
public class ViewPagesActivity extends AppCompatActivity implements
        DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener,
        android.view.ActionMode.Callback,
        InputTextDialog.InputTextCallback,
        OcrHelpDialog.Callback{
    /**
     * Loaded in onCreate, which finishes the activity when it is null or already saved; onDestroy
     * releases it with setLockedBy(0).
     */
    private DocumentModel documentModel;
    private ImageViewTouchViewPager viewPager;
    private DetailsPagerAdapter pagerAdapter;
    private LoaderManager loaderManager;
    /**
     * Comes from the "documentId" extra and is 0 when the extra is absent; it is also passed to
     * PdfCreator for single-page exports.
     */
    private int documentId;
    /**
     * Last selected pager position. onPageSelected compares against it to tell a real page change
     * from a reselect after a reload, and the recrop result refreshes the image at this position.
     */
    private int pagePosition;
    private boolean useOcrText = false;
    /**
     * May be null until the adapter has built the fragment, so most actions first retry
     * findPageByTag with the pager's current item.
     */
    private DetailsPage currentPage;
    /**
     * Holds the generated PDF between starting ExportPdfActivity (request 4) and its result. It is
     * cleared on cancel or after showExportedPdf.
     */
    private String pdfPath;
    private FolderPickerDialog nameDialog;
    /**
     * Mirrors the pager's scroll lock so the previous and next buttons also stop working while a
     * note or an annotation is being edited.
     */
    private boolean pagerScrollable = true;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView pageCountText;
    private Toolbar toolbar;
    private TextView titleText;
    /**
     * These four menu items stay null until onCreateOptionsMenu runs, which is why onPageSelected
     * checks recropItem before changing their visibility.
     */
    private MenuItem recropItem;
    private MenuItem annotationItem;
    private MenuItem ocrItem;
    private MenuItem importOcrItem;

    private OcrHelpDialog ocrHelpDialog;
    AdView mAdView;
    /**
     * True while the note editor is open. It may also start true from the intent, asking
     * onPageSelected to open the drawer once; onBackPressed uses it to close the drawer instead of
     * leaving.
     */
    private boolean pendingNoteOpen;
    private Handler handler;
    /**
     * Undoes enableNoteEditing step by step: it unlocks paging, drops focus, hides the keyboard,
     * copies the editor text into the page model's note and makes the page writable again.
     */
    private Runnable hideNoteRunnable = new Runnable(){
        @Override
        public void run(){
            ViewPagesActivity.this.setPagerScrollEnabled(true);
            ViewPagesActivity.this.noteEditText.setFocusable(false);
            ViewPagesActivity.this.noteEditText.setFocusableInTouchMode(false);
            pendingNoteOpen = false;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
            // The drawer can close before any page was selected, so the current page is looked up
            // by the pager's position.
            if(currentPage == null) {
                currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
            }
            if(currentPage != null){
                currentPage.getPageModel().setNote(noteEditText.getText().toString());
                AppUtils.trackEvent(ViewPagesActivity.this,"Note","Add Page Note.", 1L);
                currentPage.setReadOnly(false);
            }
        }
    };

    private MultipleOrientationSlidingDrawer pageTextDrawer;
    private EditText noteEditText;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface hands over an Object; loader 0 always delivers a
        // Cursor.
        applyLoadedPages(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pages);

        //SetupToolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because titleText shows the page title instead, and tapping
        // it opens the rename dialog.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.action_bar_back);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleText = findViewById(R.id.toolbarTitle);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        previousButton = (ImageView) findViewById(R.id.previousBtn);
        nextButton = (ImageView) findViewById(R.id.nextBtn);
        pageCountText = (TextView) findViewById(R.id.pageCount);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At position 0 the tap does nothing, and nothing happens while paging is locked.
                if(pagerScrollable && viewPager.getCurrentItem() - 1 >= 0){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages and current item 2, 3 < 3 fails, so the last page stays selected.
                if(pagerScrollable && viewPager.getCurrentItem() + 1 < pagerAdapter.getCount()){
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        });
        // Get request data
        documentId = getIntent().getIntExtra("documentId", 0);
        documentModel = DocumentModel.loadDocument(documentId, this, true);
        pagePosition = getIntent().getIntExtra("pagePosition", 0);
        // Read here but acted on in onPageSelected, which opens the note drawer for the first
        // selected page and then clears the flag.
        pendingNoteOpen = getIntent().getExtras().getBoolean("isOpenNoteView",false);



        // Close if the document no longer exists.
        if(documentModel == null) {
            Toast.makeText(this, getResources().getString(R.string.scan_deleted) , Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else if ( documentModel.getSaved() ){
            Toast.makeText(this, getResources().getString(R.string.scan_deleted) , Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialize view
        viewPager = (ImageViewTouchViewPager) findViewById(R.id.viewPager);
        // Initialize pager adapter
        pagerAdapter = new DetailsPagerAdapter(this, getSupportFragmentManager(), viewPager);
        // Set pager adapter
        viewPager.setAdapter(pagerAdapter);
        //set page change listener.
        viewPager.setOnPageChangeListener(this);
        // Initialize & Start loader
        loaderManager = getSupportLoaderManager();
        // Id 0 is the only id onCreateLoader and applyLoadedPages handle; initLoader reuses an
        // existing loader with that id instead of creating a new one.
        loaderManager.initLoader(0, null, this);

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        handler = new Handler();
        // page text drawer
        pageTextDrawer = (MultipleOrientationSlidingDrawer)findViewById(R.id.pageTextDrawer);
        noteEditText = (EditText) findViewById(R.id.NoteEditTxtPage);
        pageTextDrawer.setOnDrawerOpenListener(new MultipleOrientationSlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                enableNoteEditing();
            }
        });

        pageTextDrawer.setOnDrawerCloseListener(new MultipleOrientationSlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {

                Log.d("ViewPagesActivity", "Drawer Closed .. " );
                // Posted with a zero delay, so the note is stored after the close callback returns
                // rather than inside it.
                handler.postDelayed(hideNoteRunnable, 0);
                AppUtils.hideKeyboard(noteEditText, ViewPagesActivity.this);

            }
        });
        pageTextDrawer.setClickable(false);
        mAdView = (AdView) findViewById(R.id.adView);

        // Verify ads logic
        LocalSettings settings = new LocalSettings(this);
        // Ads are requested only when the user is neither premium, free nor registered; everyone
        // else never sees the banner.
        if(!settings.isPremiumUser() && !settings.isFreeUser() && !settings.isRegisteredUser()){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner stays invisible until an ad has loaded. It is hidden again when
                    // loading fails or once the ad has been opened.
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    mAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    mAdView.setVisibility(View.GONE);
                }
            });
        }else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Locks paging, makes the editor focusable and focused, marks the note as open and makes the
     * current page read-only while its note is edited; hideNoteRunnable reverses every step.
     */
    private void enableNoteEditing(){
        setPagerScrollEnabled(false);
        noteEditText.setFocusable(true);
        noteEditText.setFocusableInTouchMode(true);
        noteEditText.requestFocus();
        pendingNoteOpen = true;
        if(currentPage == null) {
            currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
        }
        if(currentPage != null){
            currentPage.setReadOnly(true);
        }

        AppUtils.showKeyboard(noteEditText, this);


    }
    @Override
    public void onPause() {
        // The ad view is paused before the activity pauses and resumed after it resumes.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (documentModel != null) {
            // Clearing the lock here lets the document be opened for editing elsewhere once this
            // viewer is gone.
            documentModel.setLockedBy(0);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_pages, menu);
        recropItem = menu.findItem(R.id.page_action_recrop);
        annotationItem = menu.findItem(R.id.page_action_annotation);
        ocrItem = menu.findItem(R.id.page_action_ocr);
        importOcrItem = menu.findItem(R.id.page_action_import_ocr);
        // Note-only pages hide all four image actions, and import OCR is shown only for pages that
        // already have OCR text. If no page is known yet, the items keep their menu defaults until
        // onPageSelected adjusts them.
        if(currentPage != null){
            if(currentPage.isNoteOnly()){
                recropItem.setVisible(false);
                annotationItem.setVisible(false);
                ocrItem.setVisible(false);
                importOcrItem.setVisible(false);
            }else if(currentPage.getPageModel().isOcred()){
                recropItem.setVisible(true);
                annotationItem.setVisible(true);
                ocrItem.setVisible(true);
                importOcrItem.setVisible(true);
            }else{
                recropItem.setVisible(true);
                annotationItem.setVisible(true);
                ocrItem.setVisible(true);
                importOcrItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed(){

        // While a note is open, back closes the drawer and stores the note instead of leaving the
        // screen.
        if(pendingNoteOpen){
            this.pageTextDrawer.close();
            handler.postDelayed(hideNoteRunnable,0);
            AppUtils.hideKeyboard(this.noteEditText,this);
            return;
        }
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every action below reads currentPage, so it is resolved first from the pager's current
        // item.
        if(currentPage == null) {
            currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
        }

        switch (id){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.page_action_recrop:
                showRecropDialog();
                break;
            case R.id.page_action_annotation:
                boolean annotationsEnabled = false;
                LocalSettings settings = new LocalSettings(ViewPagesActivity.this);
                // Users who are neither premium nor registered get annotation mode only while
                // fewer than five annotations exist this month. For example, a count of 4 enables
                // it and a count of 5 shows the quota dialog.
                if (! ( settings.isPremiumUser() || settings.isRegisteredUser()  ) ) {
                    if (TextAnnotation.countThisMonth(ViewPagesActivity.this) < 5) {
                        Calendar cal = Calendar.getInstance();
                        annotationsEnabled = true;
                    }
                } else {
                    annotationsEnabled = true;
                }

                if(annotationsEnabled) {
                    AppUtils.trackEvent(this,"Annotations","Annotations", 1L);
                    Toast.makeText(this, getResources().getString(R.string.AnnotationGuidText), Toast.LENGTH_LONG).show();
                    startAnnotationMode();
                }
                else{
                    new QuotaDialog(R.string.annotations_quota_warning).show(getFragmentManager(),"annotation_quota");
                }
                break;
            case R.id.page_action_share_PDF:
                // A note-only page saves its note first so the PDF contains the latest text.
                if(currentPage!= null  && currentPage.isNoteOnly()){
                    currentPage.saveNote();
                }
                // Builds a one-page PDF from the current page id; when createPdf returns false,
                // only an error toast is shown.
                ArrayList<Long> pages = new ArrayList<>();
                pages.add((long) currentPage.getPageModel().getId());
                PdfCreator pdf = new PdfCreator();
                if(pdf.createPdf(this, documentId, pages, null,false, null) ) {
                    sharePdf(pdf.getOutputPath());
                } else {
                    // show error
                    Toast.makeText(this, getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.page_action_share_image:
                DocumentPage page = DocumentPage.findById(currentPage.getPageModel().getId(),this);
                if(page.getImagePath()!= null) {
                    String[] images = {
                            page.getImagePath()
                    };

                    // Climbs two directory levels from the image. For "/a/b/c/img.jpg" the inner
                    // substring is "/a/b/c", whose last slash is at 4, giving the temp file
                    // "/a/b/.temp/<page title>".
                    int start = images[0]
                            .substring(0, images[0].lastIndexOf("/")).lastIndexOf("/");
                    String[] tempFiles = {images[0].substring(0, start) + "/.temp/" + page.getTitle()};

                    // The share directory is emptied before a new share dialog fills it.
                    ShareImagesDialog.clearShareDir();
                    ShareImagesDialog dialog = new ShareImagesDialog(images, tempFiles, documentModel.getName());
                    dialog.show(getFragmentManager(), "Paste");
                }else{
                    Toast.makeText(this, getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.page_action_exportPDF:
                AppUtils.trackEvent(ViewPagesActivity.this, "Export Custom PDF", "Export Custom PDF", 1L);
                if(currentPage!= null  && currentPage.isNoteOnly()){
                    currentPage.saveNote();
                }
                // The PDF is created before the export screen opens, and its path is kept in
                // pdfPath. The destination chosen in ExportPdfActivity (request 4) comes back
                // through onActivityResult and reaches showExportedPdf.
                ArrayList<Long> exportPages = new ArrayList<>();
                exportPages.add((long) currentPage.getPageModel().getId());
                PdfCreator exportPdf = new PdfCreator();
                if(exportPdf.createPdf(this, documentId, exportPages, null,false, null) ) {
                    String pdfName = exportPdf.getDocumentTitle();
                    Intent exportIntent = new Intent(this, ExportPdfActivity.class);
                    exportIntent.putExtra("suggestedName",pdfName);
                    startActivityForResult(exportIntent, 4);
                    pdfPath = exportPdf.getOutputPath();
                } else {
                    // show error
                    Toast.makeText(this, getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.page_action_import_ocr:
                // Appends the OCR text to whatever note is already there. The drawer is animated
                // open, and its open listener then enables editing.
                noteEditText.setText(noteEditText.getText().toString()+currentPage.getOcrText());
                pageTextDrawer.animateOpen();
                break;
            case R.id.page_action_ocr:
                // No OCR action is taken while AppUtils reports a running service.
                if (AppUtils.hasRunningServices(this)) {
                    break;
                }
                final DocumentPage docPage = currentPage.getPageModel();
                // In this mode the existing OCR text is shown in the note editor instead of
                // running OCR. It is copied in only when the note is empty, so a written note is
                // never overwritten.
                if(useOcrText){
                    if(currentPage.getOcrText().length() > 0){
                        pageTextDrawer.open();
                        if(noteEditText.getText().toString().length() == 0){
                            noteEditText.setText(noteEditText.getText().toString()+currentPage.getOcrText());
                        }
                        enableNoteEditing();

                        break;
                    } else {
                        Toast.makeText(this, getString(R.string.ocr_not_detect_any_text), Toast.LENGTH_LONG).show();
                        break;
                    }


                }
                // A page without an image is note-only and cannot be OCRed, and a page already
                // OCRed is not processed again.
                if(docPage.getImagePath()==null){
                    Toast.makeText(this, getResources().getString(R.string.NoteOnlyOCRMessage), Toast.LENGTH_LONG).show();
                    break;
                }
                if(docPage.isOcred()){
                    Toast.makeText(this, getString(R.string.PAgeAlreadyHasOCR), Toast.LENGTH_LONG).show();
                    break;
                }

                // OCR needs both the "osd" data and the default language on the device; a missing
                // record counts as not downloaded. When either is missing, the help dialog is
                // shown once and its onGotIt starts the download; later taps go straight to
                // downloadOcrData.
                LanguageRecord osd = LanguageRecord.findByName("osd", getApplicationContext());
                boolean dlOSD = osd != null ? !osd.isDownloaded() : true;
                LanguageRecord defaultLang = LanguageRecord.findDefault(getApplicationContext());
                boolean dlDefault = defaultLang != null ? !defaultLang.isDownloaded() : true;
                if (dlOSD || dlDefault) {
                    LocalSettings extSettings = new LocalSettings(this);
                    if(extSettings.isOcrHelpShown()){
                        downloadOcrData();
                    }else{
                        if(ocrHelpDialog == null){
                            ocrHelpDialog = new OcrHelpDialog();
                        }else{
                            ocrHelpDialog = new OcrHelpDialog();
                        }
                        ocrHelpDialog.setCallback(this);
                        ocrHelpDialog.show(getFragmentManager(),"OCRHelpDialog");
                        extSettings.setOcrHelpShown(true);
                    }

                } else {
                    // With both data sets present, the page id is handed to SDSService with OP_KEY
                    // 1 to run OCR in the background.
                    Intent ocrIntent = new Intent(ViewPagesActivity.this, SDSService.class);
                    int[] ocrPages = {
                            docPage.getId()
                    };
                    ocrIntent.putExtra("OP_KEY", 1);
                    ocrIntent.putExtra("PAGE_IDS", ocrPages);
                    startService(ocrIntent);
                }
                break;
            case R.id.page_action_rename:
                showRenameDialog();
        }
        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is prefilled with the current page title. Its confirmation arrives in onConfirmed
     * with noteEditMode false, which renames the page.
     */
    public void showRenameDialog(){
        if(currentPage == null) {
            currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
        }
        String title = getResources().getString(R.string.AddPageDialogTitle);
        InputTextDialog renameDialog = new InputTextDialog().setTitle(title).setText(currentPage.getPageTitle().toString())
                .setCallback(this);
        renameDialog.show(getFragmentManager(),"rename_page_fragment");
    }
    /**
     * When online, a background thread opens a connection for each missing archive, the osd data
     * and the default language ("eng" when no default record exists), to read its size. The sum is
     * turned into whole megabytes, rounded up, and offered in an OcrDownloadDialog; any exception
     * is printed and no dialog appears. When offline, only a centered toast is shown.
     */
    private void downloadOcrData(){
        final DocumentPage docPage = currentPage.getPageModel();

        final LanguageRecord osdLanguage = LanguageRecord.findByName("osd", this);

        final LanguageRecord defaultLanguage = LanguageRecord.findDefault(this);
        if(NetworkUtils.isOnline(this)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int osdSize = 0;
                        if (osdLanguage != null ? !osdLanguage.isDownloaded() : true) {
                            URL osdUrl = new URL("http://ocr-files.example/all/osd.traineddata.zip");
                            URLConnection connection = osdUrl.openConnection();
                            connection.connect();
                            osdSize = connection.getContentLength();
                        }

                        String langName = "eng";
                        boolean dlDefault;
                        int defSize = 0;
                        if (defaultLanguage != null) {
                            langName = defaultLanguage.getLanguageName();
                            dlDefault = !defaultLanguage.isDownloaded();
                        } else {
                            dlDefault = true;
                        }
                        if (dlDefault) {
                            URL defLangUrl = new URL("http://ocr-files.example/" + langName + "/" + langName + ".traineddata.zip");
                            URLConnection defconnection = defLangUrl.openConnection();
                            defconnection.connect();
                            defSize = defconnection.getContentLength();
                        }

                        // Rounds up to whole MiB: 1,048,576 + 3,145,729 bytes gives about
                        // 4.000001, so 5 is shown.
                        final double dataSize = Math.ceil((double) (defSize + osdSize) / (1024 * 1024));
                        int[] pages = {
                                docPage.getId()
                        };
                        // The "OCR_CONFIRM" tag check keeps repeated taps from stacking several
                        // confirmation dialogs.
                        if (getFragmentManager().findFragmentByTag("OCR_CONFIRM") == null) {
                            OcrDownloadDialog download = new OcrDownloadDialog(pages, dataSize);
                            download.show(getFragmentManager(), "OCR_CONFIRM");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }else {
            Toast toast =Toast.makeText(this, R.string.network_check , Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }


    }

    /**
     * From Android N on, a content URI from the app's FileProvider is shared, because passing file
     * URIs to other apps fails there; older versions use a plain file URI. The subject is the file
     * name up to its first dot: "Scan 1.pdf" gives "Scan 1" and "a.b.pdf" gives "a".
     */
    private void sharePdf(String fileName) {

        Intent sendIntent = new Intent();
        Uri path;

        File attachment = new File(fileName);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            path  = FileProvider.getUriForFile(this, "com.galmetor.sds.fileprovider", attachment);
        }else{
            path = Uri.fromFile(attachment);
        }
        String pdfName = new File(fileName).getName();
        String titleName = pdfName.substring(0,pdfName.indexOf("."));
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, path);
        sendIntent.setType("application/pdf");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,titleName);
        sendIntent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.email_signature));
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_pdf_to)));
    }

    /**
     * Starts the action mode with this activity as its callback, fetches the visible page again,
     * switches it to annotation mode and locks paging; onDestroyActionMode reverses the last two
     * steps.
     */
    private void startAnnotationMode(){
        ViewPagesActivity.this.startActionMode(this);
        currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
        currentPage.setAnnotationMode(true);
        setPagerScrollEnabled(false);
    }

    /**
     * Both the flag and the pager must change together, since the buttons read the flag and swipes
     * read the pager.
     */
    private void setPagerScrollEnabled(boolean isEnabled){
        pagerScrollable = isEnabled;
        viewPager.setScrollEnabled(isEnabled);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case 0:
                // Load all document pages
                loader = new DocumentLoader(documentModel, this);
                break;
        }

        return loader;
    }

    /**
     * An empty cursor is ignored, leaving the pager as it was. Otherwise the requested position is
     * restored without animation, and onPageSelected is called directly so the counter, title and
     * note are refreshed even when the position did not change.
     */
    public void applyLoadedPages(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                // Load all document pages
                if(data.getCount() >= 1) {
                    pagerAdapter.swapCursor(data);
                    viewPager.setCurrentItem(pagePosition, false);
                    onPageSelected(pagePosition);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Hide keyboard if any
        if(position!=pagePosition) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Only when another page is selected: a reload of the pages (each note edit is saved at
        // once) reselects the same page and must not break off the typing.
        if(position != pagePosition && currentPage != null && currentPage.isNoteOnly()){
            currentPage.clearFocus();
            currentPage.saveNote();

        }
        // Get the details page at this position.
        currentPage = pagerAdapter.findPageByTag(position);
        if(currentPage == null) {
            currentPage = pagerAdapter.createPage(position);
        }
        pagePosition = position;
        if(currentPage != null) {
            // The items exist only after the options menu was created; the visibility rules match
            // onCreateOptionsMenu.
            if(recropItem!=null) {
                if (currentPage.isNoteOnly()) {
                    recropItem.setVisible(false);
                    annotationItem.setVisible(false);
                    ocrItem.setVisible(false);
                    importOcrItem.setVisible(false);
                } else if (currentPage.getPageModel().isOcred()) {
                    recropItem.setVisible(true);
                    annotationItem.setVisible(true);
                    ocrItem.setVisible(true);
                    importOcrItem.setVisible(true);
                } else {
                    recropItem.setVisible(true);
                    annotationItem.setVisible(true);
                    ocrItem.setVisible(true);
                    importOcrItem.setVisible(false);
                }
            }
            // The {1} and {2} placeholders get the 1-based position and the page count; position 2
            // of 5 shows "3" and "5".
            pageCountText.setText(getResources().getString(R.string.PagerTitle).replace("{1}",""+(position + 1)).replace("{2}",""+pagerAdapter.getCount()));


            if(currentPage == null){
                Log.d("Details pade","nuulllllllllllllllllllllllll");
                if(pagerAdapter.findPageByTag(position)==null){
                    Log.d("item at position","nuulllllllllllllllllllllllll");

                }
            }

            if(currentPage.getPageModel()!=null) {
                // The note editor always shows the note of the selected page, replacing the
                // previous page's text.
                noteEditText.setText(currentPage.getPageModel().getNote());

            }
            titleText.setText(pagerAdapter.titleAt(position));
            // Note-only pages hide the note drawer, since the page itself is the note.
            if(currentPage.isNoteOnly()) {
                pageTextDrawer.setVisibility(View.GONE);
            }
            else{
                pageTextDrawer.setVisibility(View.VISIBLE);
            }
            // An intent's request to open the note editor is honored for one page selection, then
            // cleared.
            if(pendingNoteOpen){
                pageTextDrawer.open();
                enableNoteEditing();
                pendingNoteOpen = false;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.add_annotation_action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

        // Tapping the add-annotation item leaves annotation mode the same way as closing the
        // action bar.
        if (item.getItemId() == R.id.action_add_annotation) {
            onDestroyActionMode(mode);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(android.view.ActionMode mode) {
        if(mode != null) {
            mode.finish();
        }
        // The visible page is fetched again so that the page that leaves annotation mode is the
        // one on screen.
        currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
        currentPage.setAnnotationMode(false);
        setPagerScrollEnabled(true);
    }

    /**
     * On accept, the original image is located in the "original" folder beside the page image, so
     * "/x/y/p.jpg" becomes "/x/y/original/p.jpg". It is sent with REPROCESS 1 and the page id to
     * PageEnhancerActivity under request 3.
     */
    private void showRecropDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppUtils.trackEvent(ViewPagesActivity.this,"Recrop","Recrop", 1L);
                if(currentPage == null) {
                    currentPage = pagerAdapter.findPageByTag(viewPager.getCurrentItem());
                }
                DocumentPage docPage = currentPage.getPageModel();
                String filePath = docPage.getImagePath();
                int dirEnd = filePath.lastIndexOf("/");
                String[] images = new String[1];
                images[0] = filePath.substring(0,dirEnd + 1) +"original/"+filePath.substring(dirEnd + 1);
                Bundle b = new Bundle();
                b.putStringArray("IMAGES",images);
                b.putInt("REPROCESS",1);
                b.putInt("PAGE_ID",docPage.getId());
                Intent intent = new Intent(ViewPagesActivity.this, PageEnhancerActivity.class);
                intent.putExtras(b);
                startActivityForResult(intent, 3);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setTitle(R.string.WarningDialogTitle);
        builder.setMessage(getString(R.string.RecropMessage));
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch ( requestCode) {
            case 4:
                // A successful export passes the chosen destination on; a cancelled one drops the
                // temporary PDF path.
                if ( resultCode == RESULT_OK ) {
            String pdfPath = (String) data.getExtras().get("PATH");
            showExportedPdf(pdfPath);
        }else{
            this.pdfPath = null;
        }
            break;


        }

        // A successful purchase result marks the user premium. The product id is read from the
        // INAPP_PURCHASE_DATA JSON, falling back to a fixed id when parsing fails, and is tracked
        // with the install source, medium and campaign.
        if ( requestCode == 1001
                && resultCode == RESULT_OK ){
            LocalSettings settings = new LocalSettings(this);
            settings.markPremiumUser();
            Toast.makeText(this, getResources().getString(R.string.premium_status), Toast.LENGTH_SHORT).show();
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");


            String productId = "sds_premium_limited_offer1";

            try {
                JSONObject jo = new JSONObject(purchaseData);
                productId = jo.getString("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AppUtils.trackPurchase(settings.getSource() + " : " +
                    settings.getMedium() + " : " +
                    settings.getCampaign(), productId);

        } else if ( requestCode == 3
                && resultCode == RESULT_OK) {
            // After a recrop the cached image is refreshed and the pages are reloaded;
            // applyLoadedPages then reselects pagePosition.
            pagerAdapter.refreshImage(pagePosition);
            loaderManager.restartLoader(0, null, this);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which ==DialogInterface.BUTTON_POSITIVE){
            // handel the filename.
            if(nameDialog.getFolderName().trim().equals("")){
                Toast.makeText(this, getResources().getString(R.string.EmptyDocumentName), Toast.LENGTH_LONG).show();
            }
            else if(new File(nameDialog.getPath()+"/"+ nameDialog.getFolderName().trim().replace("/","")+ ".pdf").exists()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(R.string.file_exists)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }else{
            this.pdfPath = null;
            nameDialog.dismiss();
        }




    }

    /**
     * SavePdfDialog receives both the temporary PDF and the chosen destination; the temporary path
     * is cleared right after it is handed over.
     */
    private void showExportedPdf(String path){

        SavePdfDialog dialog = new SavePdfDialog(pdfPath,path);
        dialog.show(getFragmentManager(),"pdf_fragment");
        this.pdfPath = null;

    }
    /**
     * While false, onConfirmed treats the dialog text as a new page title; while true, it treats
     * it as the note text and resets the flag.
     */
    boolean noteEditMode = false;

    @Override
    public void onGotIt(final int which) {
        downloadOcrData();
    }

    @Override
    public void onCancelled() {

    }

    /**
     * A blank title is rejected with a toast and the dialog stays open. Otherwise the trimmed
     * title is saved on the page model, the dialog is dismissed and the toolbar shows the entered
     * text.
     */
    @Override
    public void onConfirmed(DialogInterface dialog, EditText editText) {
        if(!noteEditMode) {
            if (!editText.getText().toString().trim().equals("")) {
                // Rename the page.
                DocumentPage docPage = currentPage.getPageModel();
                docPage.setTitle(editText.getText().toString().trim());
                // Save the page title.
                docPage.save();
                dialog.dismiss();
                titleText.setText(editText.getText().toString());

            } else {
                Toast.makeText(this, getResources().getString(R.string.EmptyPageName), Toast.LENGTH_LONG).show();
            }
        }else{
            noteEditMode = false;
            currentPage.getPageModel().setNote(editText.getText().toString());
            AppUtils.trackEvent(this,"Note","Add Page Note.", 1L);
        }
    }
}
