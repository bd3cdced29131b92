/*
 * Shows the user's folders and scanned documents in a list and supports browsing, creating,
 * renaming, cut and paste, deleting, starring, protecting, sharing and faxing entries, as well as
 * starting new scans. Loader 0, a MyScansLoader built in onCreateLoader, feeds cursors into
 * DocumentAdapter. currentFolder and the HistoryStack navigator decide which folder is open, and
 * every change ends in a loader restart. A capture writes images into the directory held in
 * folderName; onActivityResult passes them to an enhancer or auto-crop screen with request code 1,
 * and that result turns the directory into a document. Selection mode runs from startSelectionMode
 * and showActionBar to onDestroyActionMode, cut ids and the paste flag live in SDSApplication, and
 * dialogs report back through onConfirmed, sortBy and the billing connection.
 */
package com.galmetor.sds.frontend.MainActivity.myscans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.api.SdsApiClient;
import com.galmetor.sds.camera.CameraActivity;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.data.MyScansLoader;
import com.galmetor.sds.data.PdfCreator;
import com.galmetor.sds.dialogs.AppOfTheDayDialog;
import com.galmetor.sds.dialogs.BrandingDialog;
import com.galmetor.sds.dialogs.DocumentPasswordHelper;
import com.galmetor.sds.dialogs.ImportGalleryDialog;
import com.galmetor.sds.dialogs.InputTextDialog;
import com.galmetor.sds.dialogs.OfferDialog;
import com.galmetor.sds.dialogs.QuotaDialog;
import com.galmetor.sds.dialogs.RegisterResponseDialog;
import com.galmetor.sds.sorting.SortingMethodDialog;
import com.galmetor.sds.frontend.AutoCropActivity;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.MainActivity.search.FileSearchMenu;
import com.galmetor.sds.util.AlarmScheduler;
import com.galmetor.sds.util.AppOfDayChecker;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.NetworkUtils;
import com.galmetor.sds.util.SocialShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment represents the MyScans Screen
 *
 */
public class MyScansFragment extends Fragment implements LoaderManager.LoaderCallbacks, ActionMode.Callback, View.OnClickListener, InputTextDialog.InputTextCallback {

    private RecyclerView recyclerView;
    /**
     * Built once in onCreateView with a null cursor; onCursorLoaded swaps in each non-empty
     * result, and the adapter also holds the current selection that every selection bar button
     * reads through getSelectedItems.
     */
    private DocumentAdapter listAdapter;
    private LinearLayoutManager layoutManager;
    private LinearLayout emptyLayout;


    public FloatingActionMenu floatingMenu;
    private FloatingActionButton cameraButton;
    private FloatingActionButton galleryButton;

    private LoaderManager loaderManager;
    private LocalSettings settings;

    private MainActivity mainActivity;

    /**
     * The folder whose contents are listed; null means the root list. pasteItems, createEntry and
     * noFoldersPresent replace a null value with a FileModel whose file id is null, so a non-null
     * folder can still mean the root, and currentFolderId then still returns null.
     */
    private FileModel currentFolder;
    /**
     * Folder history for the back button: openFolder pushes each opened folder and handleBack pops
     * it, with an empty stack treated as the root. It is created in onCreate, so rebuilding the
     * view does not reset it.
     */
    private HistoryStack navigator;

    /// Variables
    private final int FILE_TYPE_FOLDER = 0;
    /**
     * FILE_TYPE_FOLDER is 0 and FILE_TYPE_DOCUMENT is 1, matching FileModel.getType();
     * showActionBar and onConfirmed compare against the literal 0 instead, so the values must stay
     * in step with those checks.
     */
    private final int FILE_TYPE_DOCUMENT = 1;
    // used for add file/my scan dialog
    private int pendingType;
    /**
     * Carried from the dialog that was opened to onConfirmed: pendingType picks the folder or
     * document path, and pendingParentId is passed to createEntry as existingId, so -1 means
     * create a new entry and any other value is the id of the entry to rename.
     */
    private int pendingParentId;
    // Camera Activity
    private String folderName;
    /**
     * folderName is the capture directory of the current scan session, the app directory plus the
     * current time in milliseconds with an "original" subfolder; onSaveInstanceState keeps it
     * because onActivityResult reads it. sequence numbers the Image_N.jpg files written by the
     * multi-image import and is reset to 1 for each session.
     */
    private int sequence;
    private String addImageEvent = "add_image_from_gallery";

    private final String fileDialogTag = "FileDialog";
    private final String quotaDialogTag = "page_quota";

    /**
     * When true the list shows starred documents only: the value goes to the loader, hides the
     * add-folder menu item and the Cut button, and newly created or captured documents are marked
     * important.
     */
    private boolean starredOnly = false;
    /**
     * Snapshot of the selected ids taken when Delete is tapped and read by deleteSelected once the
     * user confirms.
     */
    private Object[] selectedIds;
    /**
     * Newest MediaStore image id seen just before the system camera starts; -1 means no
     * system-camera capture was started, which keeps onActivityResult from deleting any media row.
     */
    private int lastImageId = -1;
    /**
     * 1 is list view and 0 grid view, as isListView reads it; onCreateView replaces this default
     * with the saved setting.
     */
    private int viewMode = 1;

    /// Action Mode
    private boolean navigationSuppressed = false;
    /**
     * True from startSelectionMode until onDestroyActionMode; the ad listener reads it to lift the
     * open selection bar.
     */
    private boolean actionModeActive = false;
    /**
     * Set only by renameCurrentFolder, so that createEntry also retitles the screen after renaming
     * the folder being shown; cleared after any rename attempt and by onCancelled.
     */
    boolean renamePending = false;
    private ActionMode actionMode;
    /**
     * actionModeBar is the outer frame that showActionBar positions and animates, and actionLayout
     * is the button row inside it that slides in and out.
     */
    private FrameLayout actionModeBar;
    private LinearLayout actionLayout;
    private LinearLayout cutButton, deleteButton, renameButton, sendFaxButton, shareButton, moreButton, favoriteButton;
    private TextView favoriteText;
    private ImageView favoriteIcon;
    private RelativeLayout parentLayout;
    /**
     * Null until onCreateOptionsMenu runs; onResume checks for that before touching it.
     */
    private MenuItem pasteMenuItem;
    /**
     * Set by requestResultCapture: the capture result is then handed back to the hosting activity
     * with setResult and that activity finishes, instead of the new document being opened.
     */
    private boolean returnResultMode = false;
    /**
     * Raised when a gallery import starts and cleared after every request-1 result; while it is
     * set, a result code 6 from request 1 does not start another camera capture.
     */
    private boolean cameraPending = false;

    /**
     * Hint bubble shown together with the floating button's intro animation and hidden when that
     * animation is stopped.
     */
    private TextView textBubble;
    AdView adView;
    /**
     * Share sheet holding the social share rows handled in onClick; handleBack collapses it when
     * it is expanded.
     */
    BottomSheetBehavior bottomSheet;
    /**
     * Created on each social share tap; onActivityResult forwards request codes 1050 and 1051 to
     * it, so those results rely on a share having started first.
     */
    SocialShare shareHelper;
    /**
     * Non-null from billingConnection.onServiceConnected until onServiceDisconnected; onDestroy
     * unbinds only while it is set.
     */
    IInAppBillingService billingService;

    // Loaders
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The raw LoaderCallbacks interface delivers an Object, so the result is cast to Cursor
        // before it is routed to onCursorLoaded.
        onCursorLoaded(loader, (Cursor) cursor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        // Initialize navigator
        navigator = new HistoryStack();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onActivityResult rebuilds its image lists from folderName, so the value has to survive
        // recreation of the activity while an external capture screen is open; onCreateView
        // restores it.
        outState.putString("FOLDER_NAME", folderName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The paste flag is kept in SDSApplication rather than in this fragment, so the menu
        // item's visibility is re-read on every resume.
        if (pasteMenuItem != null) {
            if (SDSApplication.isPasteAvailable()) {
                pasteMenuItem.setVisible(true);
            } else {
                pasteMenuItem.setVisible(false);
            }
        }

        if (mainActivity != null) {
            // The starred entry in the navigation is shown only when the important-documents query
            // returns at least one row.
            Cursor cursor = FileModel.queryImportantDocuments(getActivity());
            if (cursor.moveToFirst()) {
                mainActivity.setFavoriteVisible(true);
            } else {
                mainActivity.setFavoriteVisible(false);
            }
        }
        if(adView != null)
        {
            adView.resume();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingService != null) {
            getActivity().unbindService(billingConnection);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Request Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, storage access is requested with code 0 unless
            // MainActivity.captureRequested is set; onRequestPermissionsResult case 0 then runs
            // the first-use setup and startup dialogs, or finishes the activity when any
            // permission is denied.
            if (!((MainActivity) getActivity()).captureRequested) {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /**
         * inflate folders_layout
         */
        View view = inflater.inflate(R.layout.fragment_my_scans, null);

        parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
        emptyLayout = (LinearLayout) (view.findViewById(R.id.emptyLayout));

        floatingMenu = (FloatingActionMenu) view.findViewById(R.id.floatingMenuButton);
        floatingMenu.setClosedOnTouchOutside(true);
        floatingMenu.setIconAnimated(false);
        // The listener swaps the menu icon between the close and camera drawables depending on
        // floatingMenu.isOpened(). It also clears any running intro animation and hides the text bubble.
        floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Any toggle ends the one-time intro animation started from onCreateView and hides
                // its hint bubble before the icon is swapped.
                if (floatingMenu.getAnimation() != null) {
                    animateFab(floatingMenu, false);
                }
                if (floatingMenu.isOpened()) {
                    floatingMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.floating_btn_close));
                } else {
                    floatingMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.camera_icon));
                }
            }
        });

        cameraButton = (FloatingActionButton) view.findViewById(R.id.cameraButton);
        galleryButton = (FloatingActionButton) view.findViewById(R.id.galleryButton);

        // The menu closes before requestCameraAccess, which either asks for permissions with code
        // 1 or goes straight to startCapturing.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                requestCameraAccess();
            }
        });

        // Tapping the empty-list placeholder starts a camera capture the same way, also stopping
        // the intro animation.
        emptyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                animateFab(floatingMenu, false);
                requestCameraAccess();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cameraPending is raised first so that a result code 6 from the later request-1
                // screen does not launch the camera. The folder name is the app directory plus the
                // current milliseconds, for example directory "/scans/" and 12345 give
                // "/scans/12345", with "/scans/12345/original" inside it.
                cameraPending = true;
                folderName = AppUtils.getAppDirectory() + System.currentTimeMillis();
                sequence = 1;

                // Only the main directory's mkdirs result is checked; it is false both when
                // creation fails and when the directory already exists, and either case leads to
                // the create_directory_failed toast.
                boolean isCreated = new File(folderName).mkdirs();
                File original = new File(folderName + "/original");
                original.mkdirs();
                Log.d("Camera", "isCreated : " + isCreated);

                if (isCreated) {
                    boolean shouldOpenGallery = false;
                    // Premium and registered users skip the quota; others may import only while
                    // the pages counted this month are below getScansQuota(), so 9 pages with a
                    // quota of 10 open the import dialog and 10 pages show QuotaDialog.
                    if (settings.isPremiumUser() || settings.isRegisteredUser()) {
                        shouldOpenGallery = true;
                    } else {
                        int imageCount = DocumentPage.countPagesThisMonth(getActivity());
                        if (imageCount < settings.getScansQuota()) {
                            shouldOpenGallery = true;
                        }
                    }

                    if (shouldOpenGallery) {
                        // trackevent
                        AppUtils.trackEvent(getActivity(), "Add Image From Gallery", "Add Image From Gallery", 1l);
                        // The request-2 and request-5 branches of onActivityResult copy picked
                        // images into folderName and expect the directory created above to be
                        // there.
                        ImportGalleryDialog d = new ImportGalleryDialog();
                        d.setup(getActivity(), MyScansFragment.this);
                        d.show(((MainActivity) getActivity()).getSupportFragmentManager(), "ImportDialog");
                    } else {
                        QuotaDialog dialog = new QuotaDialog(R.string.scan_quota_warning);
                        dialog.show(getFragmentManager(), quotaDialogTag);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.create_directory_failed), Toast.LENGTH_LONG).show();
                }
                // The floating menu closes in every branch, including the quota and directory
                // failure cases.
                floatingMenu.close(true);
            }
        });

        // Initialize RecyclerView
        layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.myScansRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLongClickable(true);
        recyclerView.setHasFixedSize(true);
        this.recyclerView = recyclerView;
        listAdapter = new DocumentAdapter(getActivity(), null, this);
        recyclerView.setAdapter(listAdapter);

        // Item decoration
        StickyHeaderDecoration headersDecor = new StickyHeaderDecoration(listAdapter);
        // The sticky headers read their data from the same adapter as the list; index -1 appends
        // the decoration after any existing ones.
        recyclerView.addItemDecoration(headersDecor, -1);

        actionModeBar = (FrameLayout) view.findViewById(R.id.actionModeBar);
        actionLayout = (LinearLayout) view.findViewById(R.id.action_layout);
        cutButton = (LinearLayout) view.findViewById(R.id.actionMode_cut);
        deleteButton = (LinearLayout) view.findViewById(R.id.actionMode_delete);
        renameButton = (LinearLayout) view.findViewById(R.id.actionMode_rename);
        sendFaxButton = (LinearLayout) view.findViewById(R.id.actionMode_sendFax);
        shareButton = (LinearLayout) view.findViewById(R.id.actionMode_share);
        moreButton = (LinearLayout) view.findViewById(R.id.actionMode_more);
        favoriteButton = (LinearLayout) view.findViewById(R.id.actionMode_favorite);
        favoriteText = (TextView) view.findViewById(R.id.actionMode_favoriteText);
        favoriteIcon = (ImageView) view.findViewById(R.id.actionMode_favoriteIcon);
        textBubble = (TextView) view.findViewById(R.id.textBubble);

        cutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        sendFaxButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        // settings is first created here, so every method that reads it, such as capture, paste,
        // menus and the offer thread, relies on onCreateView having run.
        settings = new LocalSettings(getActivity());
        viewMode = settings.getLastView();

        // start loader
        loaderManager = getLoaderManager();
        // Id 0 is the only id onCreateLoader handles; initLoader reuses an existing loader, while
        // reloadList and the other restart calls rebuild it.
        loaderManager.initLoader(0, null, this);


        if (settings.isFreeUser() && !settings.isSyncEnable()) {

        }

        if (!settings.isPremiumUser() && !settings.isRegisteredUser()) {
            // For users who are neither premium nor registered, a background thread waits 10
            // seconds, checks the status again, then asks the server for its payment state. The
            // reply is split on "::"; data[0] equal to "true" enables the offer and data[1] is
            // compared with the stored offer id. A new id binds the billing service at once and is
            // stored; the same id binds again only after 7 or more whole days since the reminder
            // date.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        Thread.sleep(10000); //wait for 10 seconds  ;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    if (!settings.isPremiumUser() && !settings.isRegisteredUser()) {
                        SdsApiClient sdsApiClient = new SdsApiClient();
                        String response = sdsApiClient.getActivePaymentMethod();
                        if (!response.equals("")) {
                            String[] data = response.split("::");
                            boolean offerEnabled = data[0].equals("true");
                            if (offerEnabled) {
                                if (!data[1].equals(settings.getOfferId())) {
                                    try {
                                        Intent serviceIntent = new Intent(
                                                "com.android.vending.billing.InAppBillingService.BIND");
                                        serviceIntent.setPackage("com.android.vending");
                                        // getActivity() returns null once the fragment is detached
                                        // during the wait; the NullPointerException handler then
                                        // clears the stored offer id instead of storing the new
                                        // one.
                                        getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                                        settings.setOfferId(data[1]);
                                    } catch (NullPointerException e) {
                                        settings.setOfferId("");
                                    }
                                } else {
                                    long currentMillis = Calendar.getInstance().getTimeInMillis();
                                    long difference = currentMillis - settings.getOfferReminderDate();
                                    // Milliseconds are divided by 86,400,000 with integer
                                    // division, so 6.9 days gives 6 and binds nothing, while 7.2
                                    // days gives 7 and binds the billing service.
                                    long differenceDays = difference / (1000 * 60 * 60 * 24);

                                    if (differenceDays >= 7) {
                                        try {
                                            Intent serviceIntent = new Intent(
                                                    "com.android.vending.billing.InAppBillingService.BIND");
                                            serviceIntent
                                                    .setPackage("com.android.vending");
                                            getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                                            settings.setOfferId(data[1]);
                                        } catch (NullPointerException e) {
                                            settings.setOfferId("");
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            });
            thread.start();
        }

        // restore folder name
        if (savedInstanceState != null) {
            folderName = savedInstanceState.getString("FOLDER_NAME");
        }

        settings.setShowBrandingDialog(false);
        // Below M no runtime permission is requested, so the startup dialogs are shown now; on M
        // and later they wait for the storage permission result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showStartupDialogs();
        }

        adView = (AdView) view.findViewById(R.id.adView);

        // Ads are hidden for premium, free and registered users; for everyone else an ad is
        // requested, becomes visible only when onAdLoaded fires, and is hidden again if loading
        // fails.
        if (settings.isPremiumUser() || settings.isFreeUser() || settings.isRegisteredUser()) {
            adView.setVisibility(View.GONE);
        } else {

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                    // When the ad appears while the selection bar is open, the bar's top margin
                    // shrinks by 45 dp to lift it; at a density of 2 that is 90 px, so a margin of
                    // 1530 becomes 1440.
                    if (isActionModeActive()) {
                        float px = 45;
                        float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getActivity().getResources().getDisplayMetrics());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
                        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin - (int) fpixels, layoutParams.rightMargin, layoutParams.bottomMargin);
                        actionModeBar.setLayoutParams(layoutParams);
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        }

        // The flag is cleared before the animation starts, so the intro plays during one
        // onCreateView only.
        if (settings.isShowFabAnimation()) {
            settings.setShowFabAnimation(false);
            animateFab(floatingMenu, true);
        }

        bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet));

        // showPromotion checks its own flags and returns without showing anything when they say
        // so.
        showPromotion();

        // These three share rows sit in the bottom sheet and are dispatched by onClick, which also
        // collapses the sheet.
        view.findViewById(R.id.facebook_share_layout).setOnClickListener(this);
        view.findViewById(R.id.twitter_share_layout).setOnClickListener(this);
        view.findViewById(R.id.g_plus_share_layout).setOnClickListener(this);

        return view;
    }

    /**
     * Display promotion message that asking users to
     * promote SDS for their firends
     */
    private void showPromotion() {
        // Shown only while the promotion flag is on; after the first showing, when the count is
        // above 0, later calls wait 7 days since the last showing, so 3 days returns early and 8
        // days shows it again.
        if (settings.isShowMillionUserDialog()) {
            if (settings.getMillionUserDialogCount() > 0) {
                if (AppUtils.daysSince(settings.getLastMillionDialogTime()) < 7) {
                    return;
                }
            }

            // The time, notification mark and alarm cancellation happen before any branch below
            // can return, so even the path that gives up after the cutoff counts as a showing for
            // the 7-day wait.
            settings.recordMillionDialogTime();
            settings.markMillionNotificationShowed();
            AlarmScheduler.disableBootReceiver(getActivity());
            AlarmScheduler.cancelNotification(getActivity());

            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.million_promotion_dialog, false)
                    .cancelable(false)
                    .build();

            // Both fonts are loaded from the app's assets each time the dialog is built.
            Typeface headerFont = Typeface.createFromAsset(getActivity().getAssets(), "oswald_bold.ttf");
            Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), "oswald_regular.ttf");

            // All text, fonts and buttons are set up only when dialog.getCustomView() is non-null;
            // otherwise the dialog is shown as inflated.
            if (dialog.getCustomView() != null) {
                ((TextView) dialog.getCustomView().findViewById(R.id.title)).setTypeface(headerFont);
                ((TextView) dialog.getCustomView().findViewById(R.id.message)).setTypeface(textFont);
                ((TextView) dialog.getCustomView().findViewById(R.id.skip_btn)).setTypeface(textFont);
                ((Button) dialog.getCustomView().findViewById(R.id.share_btn)).setTypeface(headerFont);

                dialog.getCustomView().findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The count logged is the number of showings so far, because it is
                        // incremented right after dialog.show().
                        AppUtils.trackLabeledEvent("One Million Pop-up Skip", "Skip", String.valueOf(settings.getMillionUserDialogCount()), 1l);

                        CheckBox checkBox = (CheckBox) dialog.getCustomView().findViewById(R.id.checkbox);
                        // Ticking the checkbox turns the promotion off for good; the checkbox row
                        // is visible only from the second showing on.
                        if (checkBox.isChecked()) {
                            settings.setShowMillionUserDialog(false);
                            AppUtils.trackLabeledEvent("One Million Pop-up Don't show again", "Skip", String.valueOf(settings.getMillionUserDialogCount()), 1l);
                        }
                        dialog.dismiss();
                    }
                });

                // The first showing, with count 0, gets the first message and no checkbox row;
                // later showings get the second message with it.
                if (settings.getMillionUserDialogCount() == 0) {
                    ((TextView) dialog.getCustomView().findViewById(R.id.title)).setText(R.string.popup_title);
                    ((TextView) dialog.getCustomView().findViewById(R.id.message)).setText(R.string.popup_message);
                    dialog.getCustomView().findViewById(R.id.show_again_layout).setVisibility(View.GONE);
                } else {
                    ((TextView) dialog.getCustomView().findViewById(R.id.title)).setText(R.string.popup_title);
                    ((TextView) dialog.getCustomView().findViewById(R.id.message)).setText(R.string.second_popup_message);
                    dialog.getCustomView().findViewById(R.id.show_again_layout).setVisibility(View.VISIBLE);
                }

                // Before the cutoff the share button opens the share sheet. After it, a first
                // showing appears without the button, while any later showing switches the
                // promotion off and returns before dialog.show(), so the count is not incremented.
                if (AppUtils.isBeforeCutoffDate()) {
                    dialog.getCustomView().findViewById(R.id.share_btn).setVisibility(View.VISIBLE);

                    dialog.getCustomView().findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a network only a toast appears and the dialog stays open;
                            // online, the bottom sheet with the share rows is expanded before the
                            // dialog closes.
                            if (NetworkUtils.isOnline(getActivity())) {

                                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                                AppUtils.trackLabeledEvent("One Million Pop-up Share", "Press Share Button", String.valueOf(settings.getMillionUserDialogCount()), 1l);

                                CheckBox checkBox = (CheckBox) dialog.getCustomView().findViewById(R.id.checkbox);
                                if (checkBox.isChecked()) {
                                    settings.setShowMillionUserDialog(false);
                                    AppUtils.trackLabeledEvent("One Million Pop-up Don't show again", "Share", String.valueOf(settings.getMillionUserDialogCount()), 1l);
                                }
                                dialog.dismiss();

                            } else {
                                Toast.makeText(getActivity(), getString(R.string.no_internet_msg), Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                } else {
                    if (settings.getMillionUserDialogCount() == 0) {
                        dialog.getCustomView().findViewById(R.id.share_btn).setVisibility(View.GONE);
                    } else {
                        settings.setShowMillionUserDialog(false);
                        return;
                    }

                }
            }

            dialog.show();
            // The count rises after showing, so the next call sees at least 1 and applies both the
            // 7-day wait and the second message.
            settings.incrementMillionUserDialogCount();
            AppUtils.trackLabeledEvent("One Million Pop-up Appearance", "Appearance", String.valueOf(settings.getMillionUserDialogCount()), 1l);
        }
    }


    @Override
    public void onPause() {
        // The ad is paused before the superclass call, the reverse of onResume, which resumes it
        // after super.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Used to handle cut/paste action
     */
    private void pasteItems() {
        // Moves the ids stored by a cut into the open folder. Every cut id is treated as coming
        // from one parent, that of the first entry that is not -1; if that parent is the open
        // folder the method returns at once and the paste flag stays on.
        boolean moveAllowed = true;
        boolean nestingFound = false;
        // Scratch model used only through loadById to read names, types and parents of other
        // entries.
        FileModel removedItem = new FileModel(getActivity());

        // At the root a FileModel with null file and parent ids becomes currentFolder; otherwise
        // the folder's parent id is set to its own id before getChildren, and that change stays on
        // currentFolder.
        if (currentFolder == null) {
            currentFolder = new FileModel(getActivity());
            currentFolder.setFileId(null);
            currentFolder.setParentId(null);
        } else {
            currentFolder.setParentId(currentFolderId());
        }
        FileModel[] childs = currentFolder.getChildren();

        Integer removedItemParentFolderId = 0;
        Object[] cutIds = SDSApplication.getCutItems();
        // Entries of -1 mark ids dropped from the cut set, so the loop skips them to find the
        // first real id, whose parent is taken as the source folder.
        int i = 0;
        while(((Integer) cutIds[i]).intValue() == -1)
        {
            i++;
        }
        removedItemParentFolderId = removedItem.loadById((Integer)cutIds[i]).getParentId();

        String currentFolderName;
        // The root has no FileModel row, so its display name comes from the navigation_myScan
        // string; the messages below put this name in place of "!".
        if(currentFolderId() == null) {
            currentFolderName =  getActivity().getResources().getString(R.string.navigation_myScan);
        } else {
            currentFolderName =  removedItem.loadById(currentFolderId()).getName();
        }
        // Null-aware comparison: both values null means the cut was made at the root and the paste
        // is at the root too.
        if (removedItemParentFolderId == null ? currentFolderId() == null : removedItemParentFolderId.equals(currentFolderId())) {
            return;
        } else {
            String tempMessage = "";
            for (int k = 0; k < cutIds.length; k++) {
                if (((Integer) cutIds[k]).intValue() != -1) {
                    String removedItemName = removedItem.loadById((Integer)cutIds[k]).getName();
                    Integer nextParentId = currentFolderId();
                    // Walks from the open folder up through its parents to the root. A cut id
                    // equal to any folder on that chain would put a folder inside itself; cutting
                    // folder 5 while inside folder 9 whose parent is 5 hits 5 on the second step.
                    // moveAllowed then blocks the whole paste, and nestingFound stays set for the
                    // remaining ids.
                    while (nextParentId != null) {
                        if (((Integer) cutIds[k]).intValue() == nextParentId.intValue()) {
                            nestingFound = true;
                            moveAllowed = false;
                            String nestedMessageString = getResources().getString(R.string.MoveNestedMessage);
                            String nestedMessage =
                                    nestedMessageString.replace("?", removedItemName).replace("!", currentFolderName);
                            Toast.makeText(getActivity(), nestedMessage, Toast.LENGTH_LONG).show();
                        }
                        nextParentId = removedItem.loadById(nextParentId).getParentId();
                    }
                    // A same-named entry of the same type in the target folder keeps that cut item
                    // where it is: its name is added to the message and its slot in cutIds becomes
                    // -1, so the move loop skips it.
                    if(!nestingFound) {
                        for (int j = 0; j < childs.length; j++) {
                            if (childs[j].getName().equals(removedItemName) && childs[j].getType() == removedItem.loadById((Integer) cutIds[k]).getType()) {
                                tempMessage += removedItemName + ", ";
                                cutIds[k] = Integer.valueOf(-1);
                            }
                        }
                    }
                }
            }
            // Names were joined as "a, b, "; trim gives "a, b," and dropping the last character
            // leaves "a, b" for the "?" placeholder.
            if(!tempMessage.equals("")) {
                tempMessage = tempMessage.trim();
                tempMessage = tempMessage.substring(0, tempMessage.length() -1);
                String moveTempMessage = getResources().getString(R.string.MoveMessage);
                moveTempMessage = moveTempMessage.replace("?", tempMessage);
                // The loaded folder's name can be null, in which case the root label is used
                // instead.
                if(currentFolderName != null){
                    moveTempMessage = moveTempMessage.replace("!", currentFolderName);
                } else {
                    currentFolderName = getResources().getString(R.string.navigation_myScan);
                    moveTempMessage = moveTempMessage.replace("!", currentFolderName);
                }
                Toast.makeText(getActivity(), moveTempMessage, Toast.LENGTH_LONG).show();
            }

            // Each remaining id is copied into the open folder with insertCopy, which receives
            // both the target and the source parent ids; the moved entry is then looked up by its
            // file id among the folder's refreshed children and its tree marked modified. Only
            // after the loop are the cut ids and paste flag cleared and the list reloaded, so a
            // blocked paste leaves them for another try.
            if (moveAllowed) {
                for (int k = 0; k < cutIds.length; k++) {
                    if (((Integer) cutIds[k]).intValue() != -1) {
                        removedItem = removedItem.loadById((Integer)cutIds[k]);
                        removedItem.insertCopy(currentFolderId(), removedItemParentFolderId, removedItem.getSyncName(), removedItem.getType(), removedItem.getName());
                        FileModel[] updateChilds = currentFolder.getChildren();
                        for (int l = 0; l < updateChilds.length; l++) {
                            if (updateChilds[l].getFileId().equals(removedItem.getFileId())) {
                                currentFolder.markTreeModified(updateChilds[l]);
                                break;
                            }
                        }
                    }
                }
                SDSApplication.setPasteAvailable(false);
                SDSApplication.clearCutItems();
                pasteMenuItem.setVisible(false);
                loaderManager.restartLoader(0, null, this);
            }
        }
    }

    /**
     * Handles the Back button press, and returns true if handled
     *
     * @return true if handled
     */
    public boolean handleBack() {

        // Back is consumed in priority order: an open floating menu, then an expanded share sheet,
        // then the folder history. The result stays false only when the history is already empty,
        // leaving back to the caller.
        Boolean result = false;

        if (floatingMenu != null && floatingMenu.isOpened()) {
            result = true;
            floatingMenu.close(true);
        } else if (bottomSheet != null && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            result = true;
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            if (!navigator.isEmpty()) {

                // Call navigator's back method, and update currentFolder
                currentFolder = navigator.pop();
                // currentFolder takes whatever the navigator returns from the pop; a null result
                // leaves the title unchanged, but the list is reloaded either way.
                if (currentFolder != null) {
                    mainActivity.setTitleText(currentFolder.getName());
                }
                reloadList();
                result = true;
            }

            // Update the UI when we're in root directory
            if (navigator.isEmpty()) {

                // An empty stack means the root is shown: currentFolder is cleared, the home icon
                // returns and the title follows starredOnly. This also runs when back is pressed
                // at the root, where the method still returns false.
                currentFolder = null;

                mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);
                if (starredOnly) {
                    mainActivity.setTitleText(getResources().getString(R.string.navigation_starred));
                } else {
                    mainActivity.setTitleText(getResources().getString(R.string.navigation_myScan));
                }
            }
        }
        return result;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 builds a loader; it gets this fragment, the current starredOnly value and the
        // constant 1, so a change to starredOnly applies only after a restart.
        Loader<Cursor> loader;
        switch (id) {
            case 0:
                loader = new MyScansLoader(this, getActivity(), starredOnly, 1);
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // On an empty cursor the list is hidden and the empty placeholder shown; the adapter keeps
        // its previous cursor, which stays out of sight.
        switch (loader.getId()) {
            case 0:
                // Show empty view if there's no results
                if (data.moveToFirst()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    listAdapter.setCursor(data);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {

    }

    // MenuItem Section

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add-folder item is hidden in the starred list. The view item's icon and title follow
        // viewMode exactly as onOptionsItemSelected sets them, so a rebuilt menu matches the
        // current layout.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_scans, menu);
        menu.findItem(R.id.action_addFolder).setVisible(!starredOnly);
        if (viewMode == 1) {
            menu.findItem(R.id.action_view).setIcon(R.drawable.action_bar_list_view);
            menu.findItem(R.id.action_view).setTitle(R.string.action_list_view);
        } else {
            menu.findItem(R.id.action_view).setIcon(R.drawable.action_bar_grid_view);
            menu.findItem(R.id.action_view).setTitle(R.string.action_grid_view);
        }
        // Kept so the cut, paste and resume code can show or hide it later.
        pasteMenuItem = menu.findItem(R.id.action_paste);

        if (mainActivity != null) {
            if (starredOnly) {
                mainActivity.setTitleText(getString(R.string.navigation_starred));
            } else {
                mainActivity.setTitleText(getString(R.string.navigation_myScan));
            }
        }
        // Installs the search action into this menu with a reference to this fragment.
        FileSearchMenu.install(menu, getActivity(), this);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu action first closes an open floating menu.
        if (floatingMenu.isOpened()) {
            floatingMenu.close(true);
        }

        switch (item.getItemId()) {

            case R.id.action_paste:
                pasteItems();
                break;

            case R.id.action_view:

                // Toggles between 1 and 0, stores the choice for the next onCreateView, and
                // redraws the existing rows with notifyDataSetChanged without reloading the
                // cursor.
                slideUp(floatingMenu);

                if (viewMode == 0) {
                    viewMode = 1;
                    item.setIcon(R.drawable.action_bar_list_view);
                    item.setTitle(R.string.action_list_view);
                    AppUtils.trackEvent(getActivity(), "Explorer View", "Thumbnail View", 1l);
                    settings.setLastView(1);
                } else {
                    viewMode = 0;
                    item.setIcon(R.drawable.action_bar_grid_view);
                    item.setTitle(R.string.action_grid_view);
                    AppUtils.trackEvent(getActivity(), "Explorer View", "Tabular View", 1l);
                    settings.setLastView(0);
                }
                listAdapter.notifyDataSetChanged();
                break;

            case R.id.action_sort:
                // The dialog gets this fragment as its listener; sortBy stores the chosen order
                // and restarts the loader.
                SortingMethodDialog dialog = new SortingMethodDialog();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), "SORTING_METHOD_DIALOG_TAG");
                break;

            case R.id.action_addFolder:
                // -1 as the last argument marks a new entry, so onConfirmed leads to the creation
                // branch of createEntry rather than to a rename.
                showCreateDialog(getResources().getString(R.string.AddFolderDialogTitle), suggestName(FILE_TYPE_FOLDER), FILE_TYPE_FOLDER, -1);

                break;

            case R.id.action_addDocument:
                showCreateDialog(getResources().getString(R.string.AddDoceumentDialogTitle), suggestName(FILE_TYPE_DOCUMENT), FILE_TYPE_DOCUMENT, -1);
                break;


        }

        return super.onOptionsItemSelected(item);
    }

    // Methods Section


    /**
     * Call restartLoader to reload the list
     */
    public void reloadList() {
        // restartLoader drops loader 0 and builds a new one through onCreateLoader, picking up the
        // current starredOnly value.
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Open folder and change current directory, then call reloadList() to load the folders in it
     *
     * @param folder
     */
    public void openFolder(FileModel folder) {

        // Opening a folder always returns the floating menu to its resting position first.
        slideUp(floatingMenu);

        // mainActivity may not have been set through setMainActivity yet, so the hosting activity
        // is used as a fallback.
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        if (mainActivity != null) {
            mainActivity.setTitleText(folder.getName());
            if(mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_bar_back);
            }

        }
        // currentFolder is set and pushed before reloadList, so the new load and later back
        // presses both see the opened folder.
        currentFolder = folder;

        navigator.push(folder);
        reloadList();

    }

    /**
     * Opens document in a separated activity
     */
    public void openDocument(int documentId) {
        slideUp(floatingMenu);
        // While navigationSuppressed is set, taps still slide the menu up but open nothing.
        if (!navigationSuppressed) {
            // The id goes in the "documentId" extra, the same key onActivityResult uses when it
            // opens a newly captured document.
            Intent i = new Intent(getActivity(), DocumentPagesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("documentId", documentId);
            i.putExtras(bundle);
            startActivity(i);

        }

    }


    public Integer currentFolderId() {
        // Null for the root, both when currentFolder is null and when it is a root model whose
        // file id was set to null.
        return (currentFolder != null) ? currentFolder.getFileId() : null;
    }


    public boolean isListView() {
        return viewMode == 1;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Returns a view to its resting place with an easing-out motion; used on the floating menu
     * after navigation and when selection mode ends.
     */
    public void slideUp(View view) {
        view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    public void slideDown(View view) {
        // Moves the view down by its bottom margin plus its height, so a 16 px margin and a 120 px
        // height give 136 px; the layout params must be FrameLayout params or the cast throws.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int bottomMargin = layoutParams.bottomMargin;
        view.animate().translationY((bottomMargin + view.getHeight())).setInterpolator(new AccelerateInterpolator(2)).start();
        view.setVisibility(View.GONE);
    }


    /**
     * Folders take the next default name from the open folder, or from a root model with a null
     * id; documents get a name generated by a DocumentModel bound to the current folder id.
     */
    public String suggestName(int type) {
        String suggestedName = "";
        if (type == FILE_TYPE_FOLDER) {
            if (currentFolder != null) {
                suggestedName = currentFolder.nextDefaultName();
            } else {
                FileModel fileModel = new FileModel(getActivity());
                fileModel.setFileId(null);
                suggestedName = fileModel.nextDefaultName();
            }
        } else {
            DocumentModel documentModel = new DocumentModel(currentFolderId(), getActivity());
            suggestedName = documentModel.generateNewName();
        }
        Log.d("SuggestedName",suggestedName);
        return suggestedName;
    }

    public void showCreateDialog(String title, String suggestedName, int type, int parentId) {

        // show() only schedules the dialog and its callback needs user input, so storing the
        // pending values afterwards still happens before onConfirmed reads them.
        new InputTextDialog().setCallback(this).setText(suggestedName).setTitle(title).show(getFragmentManager(), "CreateFileDialog");
        pendingParentId = parentId;
        pendingType = type;
    }

    /**
     * Returns true on success. An existingId of -1 creates a folder or document in the open
     * folder, and any other id renames that entry. Model errors are shown as a short toast, and
     * every path reloads the list and hides the soft keyboard.
     */
    public boolean createEntry(String name, int type, int existingId) {
        boolean result = false;
        if (existingId == -1) {
            if (type == FILE_TYPE_FOLDER) {
                // Create new folder
                if (currentFolder == null) {
                    // At the root a FileModel with null ids is created and kept as currentFolder
                    // so createFolder has a parent model; currentFolderId still returns null
                    // afterwards.
                    currentFolder = new FileModel(getActivity());
                    currentFolder.setFileId(null);
                    currentFolder.setParentId(null);
                }
                FileModel newFolder = currentFolder.createFolder(name);
                if (newFolder == null) {
                    String errorMsg = currentFolder.getError();
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    // trackevent
                    AppUtils.trackEvent(getActivity(), "Add Folder", "Add Folder", 1l);
                    result = true;
                }
            } else {
                // Create new document
                DocumentModel newDocument = new DocumentModel(currentFolderId(), getActivity());
                newDocument.setName(name);
                // The document is saved first, and only a successful save goes on to the starred
                // flag; a failed save shows its error message instead.
                result = newDocument.save(true);
                if (!result) {
                    String errorMsg = newDocument.getErrorMessage();
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    // mark it starred when created from the starred list
                    newDocument.setImportant(starredOnly);
                    AppUtils.trackEvent(getActivity(), "Add Document", "Add Document", 1l);

                }

            }
        } else {
            // File already exists, just rename it
            FileModel existingFileModel = new FileModel(getActivity()).loadById(existingId);
            Log.d("MyScansFragment","File Type: " +existingFileModel.getType());
            // rename works for folders and documents alike; the screen title changes only when
            // renamePending marks the open folder as the target.
            result = existingFileModel.rename(name);
            if (result) {
                if(renamePending && mainActivity != null){
                    mainActivity.setTitleText(name);
                }
            } else {
                String errorMsg = existingFileModel.getError();
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
            renamePending = false;
        }
        reloadList();

        // Hides any soft keyboard left open by the input dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return result;
    }


    public void sortBy(int mode) {
        // Maps the six sort choices to ORDER BY clauses kept in settings: 0 and 1 sort by name
        // ascending and descending ignoring case, 2 and 3 by creation date, 4 and 5 by
        // modification date. Any other value keeps the stored order, but the loader is still
        // restarted.
        switch (mode) {

            case 0:
                settings.setSortingType("name COLLATE NOCASE ASC");
                break;
            case 1:
                settings.setSortingType("name COLLATE NOCASE DESC");
                break;
            case 2:
                settings.setSortingType("creation_date ASC");
                break;
            case 3:
                settings.setSortingType("creation_date DESC");
                break;
            case 4:
                settings.setSortingType("modification_date ASC");
                break;
            case 5:
                settings.setSortingType("modification_date DESC");
                break;
        }

        loaderManager.restartLoader(0, null, this);
    }


    /**
     * Checks the scan quota, then starts the system camera or the Camera Activity
     */
    private void startCapturing() throws FileNotFoundException {
        // Premium and registered users always pass; others pass while this month's page count is
        // below the quota, as in the gallery button, and otherwise QuotaDialog appears.
        boolean shouldOpenCamera = false;
        if (settings.isPremiumUser() || settings.isRegisteredUser()) {
            shouldOpenCamera = true;
        } else {
            int imageCount = DocumentPage.countPagesThisMonth(getActivity());
            if (imageCount < settings.getScansQuota()) {
                shouldOpenCamera = true;
            }
        }

        if (shouldOpenCamera) {
            // The search view may be absent when the menu has not been built yet.
            if (FileSearchMenu.getSearchView() != null) {
                AppUtils.hideKeyboard(FileSearchMenu.getSearchView(), getActivity());
            }
            // The system camera path goes through startImageCapture; otherwise a new session
            // directory is made and CameraActivity receives it as FolderName with an empty
            // ImageName and Sequence 1, under the same request code 0.
            if (settings.isSystemCamera()) {
                startImageCapture();
            } else {
                Log.d("Camera", "startCamera()");
                folderName = AppUtils.getAppDirectory() + System.currentTimeMillis();
                sequence = 1;

                boolean isCreated = new File(folderName).mkdirs();
                File original = new File(folderName + "/original");
                original.mkdirs();
                Log.d("Camera", "isCreated : " + isCreated);

                if (isCreated) {

                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("FolderName", folderName);
                    bundle.putString("ImageName", "");
                    bundle.putInt("Sequence", sequence);

                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.create_directory_failed), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            QuotaDialog dialog = new QuotaDialog(R.string.scan_quota_warning);
            dialog.show(getFragmentManager(), quotaDialogTag);
        }
    }


    private void startImageCapture() {
        // The newest media id is noted before launching so onActivityResult can tell whether a new
        // media row appeared during the capture.
        lastImageId = getLastImageId();
        folderName = AppUtils.getAppDirectory() + System.currentTimeMillis();

        File folder = new File(folderName);
        folder.mkdirs();

        File originalFolder = new File(folderName + "/original");
        originalFolder.mkdirs();

        // The camera app writes the single page straight to Image_1.jpg in the session directory.
        File file = new File(folderName + "/Image_1.jpg");
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.galmetor.sds.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        // Request code 0 routes the result to the same branch that handles CameraActivity.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 0);
    }

    /**
     * Make sure we have access to camera before we use it
     */
    public void requestCameraAccess() {
        // On M and later the missing permissions are requested with code 1, camera together with
        // storage when both are denied or only the missing one otherwise, and
        // onRequestPermissionsResult case 1 starts the capture; with everything granted, or below
        // M, startCapturing runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            } else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                try {
                    startCapturing();// initiate camera
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                startCapturing(); //initiate camera
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Sort File[] before use it
     */
    private void sortFilesByDate(File[] files) {
        // Sorts oldest first by last-modified time, so pages keep the order they were written;
        // Long.compare avoids the overflow of subtracting timestamps.
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            public int compareFiles(File file, File file2) {
                return Long.compare(file.lastModified(), file2.lastModified());
            }
        });
    }

    /**
     * Get id of the last image from EXTERNAL_CONTENT_URI_
     */
    private int getLastImageId() {
        final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // Ordered by _ID descending, so the first row is the newest image; 0 is returned when
        // there are no images, which differs from the -1 that lastImageId uses for not recorded.
        final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        Cursor imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
        if (imageCursor.moveToFirst()) {
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            Log.d("MyScansFragment", "getLastImageId::id " + id);
            Log.d("MyScansFragment", "getLastImageId::path " + fullPath);
            imageCursor.close();
            return id;
        } else {
            return 0;
        }
    }

    /**
     * Delete image from EXTERNAL_CONTENT_URI_ using it's id
     */
    private void deleteMediaImage(final int id) {
        // Deletes the MediaStore row whose _ID matches, with the id passed as a selection
        // argument.
        getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{Long.toString(id)});
    }

    /**
     * Create a new document from the images in a specific folder, and return the ID of it
     */
    public int createDocumentFromFolder(String imagesFolderName) {
        // Create new document
        DocumentModel newDocument = new DocumentModel(currentFolderId(), imagesFolderName, getActivity());
        // A new document for the given images folder is saved in the current folder, and its id
        // is returned.
        Log.d("FileExplorer", "Folder Name is " + imagesFolderName);
        newDocument.save(true);
        return newDocument.getDocumentId();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {

                    Log.d("gingeeeeeeeeeer", "ginger camera result");
                    // Lists every entry of the session directory; the "original" subdirectory is
                    // among them, so its slot in imagesPath becomes an empty string and the array
                    // can contain blanks.
                    File tempFile = new File(folderName);
                    //gather all images and send it to EnhancerActivity
                    File[] arrayOfFiles = tempFile.listFiles();
                    sortFilesByDate(arrayOfFiles);
                    String[] imagesPath = new String[arrayOfFiles.length];
                    for (int i = 0; i < imagesPath.length; i++) {
                        if (arrayOfFiles[i].isFile()) {
                            imagesPath[i] = arrayOfFiles[i].getAbsolutePath();
                            // With the system camera each page is also copied into original/ under
                            // the same name: "/s/12345/Image_1.jpg" splits at the last "/" into
                            // "/s/12345" and "/Image_1.jpg", giving
                            // "/s/12345/original/Image_1.jpg". Copy failures are only logged.
                            if (settings.isSystemCamera()) {
                                try {
                                    String fullPath = imagesPath[i];
                                    int index = fullPath.lastIndexOf("/");
                                    String filename = fullPath.substring(index, fullPath.length());
                                    String folderPath = fullPath;
                                    if (index != -1) {
                                        folderPath = fullPath.substring(0, index);//remove the filename from the full image path to make the folder path
                                    }
                                    folderPath += "/original" + filename;
                                    File from = new File(imagesPath[i]);
                                    File to = new File(folderPath);
                                    FileUtils.copyFile(from, to);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            imagesPath[i] = "";
                        }
                    }
                    Log.d("gingeeeeeeeeeer", "" + imagesPath.length);

                    // Batch mode comes from the result extras and is false when the result carries
                    // none.
                    boolean isBatchMode = false;
                    if (data != null && data.getExtras() != null) {
                        isBatchMode = data.getExtras().getBoolean("IS_BATCH_MODE", false);
                    }

                    // If the newest media id changed since startImageCapture, that newest row is
                    // removed; a lastImageId of -1 skips the check.
                    if (settings.isSystemCamera()) {
                        int currentLastImageId = getLastImageId();
                        if (lastImageId != -1 && currentLastImageId != lastImageId) {
                            deleteMediaImage(currentLastImageId);
                        }
                    }


                    Log.d("gingeeeeeeeeeer", "ginger camera result");

                    // Auto-crop runs only for batch results from CameraActivity with auto-crop
                    // enabled; every other result goes to the page enhancer with the session
                    // directory. Both use request code 1, whose result creates the document.
                    if (isBatchMode && settings.isAutoCrop() && !settings.isSystemCamera()) {
                        Intent intent = new Intent(getActivity(), AutoCropActivity.class);
                        intent.putExtra("IMAGES", imagesPath);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
                        intent.putExtra("IMAGES", imagesPath);
                        intent.putExtra("FOLDER_NAME", folderName);
                        startActivityForResult(intent, 1);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // The original subdirectory is deleted before its parent because File.delete
                    // removes only empty directories; a directory that still holds files stays on
                    // disk.
                    if (folderName != null) {
                        File original = new File(folderName + "/original");
                        if (original.exists()) {
                            original.delete();
                        }
                        File folder = new File(folderName);
                        if (folder.exists()) {
                            folder.delete();
                        }
                    }

                    // In return-result mode a cancelled capture also cancels and finishes the
                    // hosting activity.
                    if (returnResultMode) {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                }

                break;
            }

            case 1: {
                // A successful enhancer or auto-crop result turns folderName into a new document.
                // In return-result mode the page image paths go back under "data" and the activity
                // finishes; otherwise the document is starred according to the current list and
                // opened.
                if (resultCode == Activity.RESULT_OK) {
                    if (returnResultMode) {
                        DocumentModel doc = DocumentModel.loadDocument(createDocumentFromFolder(folderName), getActivity(), true);
                        List<DocumentPage> pages = doc.getPages();
                        Intent returnIntent = new Intent();
                        String[] pagePaths = new String[pages.size()];
                        for (int i = 0; i < pages.size(); i++) {
                            pagePaths[i] = pages.get(i).getImagePath();
                        }
                        returnIntent.putExtra("data", pagePaths);

                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    } else {
                        Intent i2 = new Intent(getActivity(), DocumentPagesActivity.class);
                        Bundle bundle = new Bundle();
                        DocumentModel doc = DocumentModel.loadDocument(createDocumentFromFolder(folderName), getActivity(), true);
                        doc.setImportant(starredOnly);
                        bundle.putInt("documentId", doc.getDocumentId());
                        i2.putExtras(bundle);
                        startActivity(i2);
                    }
                } else if (resultCode == 6) {
                    if (!cameraPending) {
                        if (settings.isSystemCamera()) {
                            startImageCapture();
                        } else {
                            try {
                                startCapturing();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Cleared for every request-1 result so the next session starts unmarked.
                cameraPending = false;

                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // The single picked item is streamed once, and each 1 KB chunk is written to
                    // both Image_1.jpg and original/Image_1.jpg in the session directory.
                    Uri returnUri = data.getData();
                    String path = folderName + File.separator + "Image_1.jpg";
                    String originalPath = folderName + "/original" + File.separator + "Image_1.jpg";
                    try {
                        InputStream is = getActivity().getContentResolver().openInputStream(returnUri);
                        OutputStream output = new FileOutputStream(path);
                        OutputStream originalOutput = new FileOutputStream(originalPath);
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = is.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                            originalOutput.write(buffer, 0, read);
                        }
                        is.close();
                        output.close();
                        originalOutput.close();


                        File tempFile = new File(folderName);
                        //gather all images and send it to EnhancerActivity
                        File[] arrayOfFiles = tempFile.listFiles();
                        sortFilesByDate(arrayOfFiles);
                        String[] imagesPath = new String[arrayOfFiles.length];
                        for (int i = 0; i < imagesPath.length; i++) {
                            if (arrayOfFiles[i].isFile()) {
                                imagesPath[i] = arrayOfFiles[i].getAbsolutePath();
                            } else {
                                imagesPath[i] = "";
                            }
                        }

                        boolean isBatchMode = false;
                        if (data != null && data.getExtras() != null) {
                            isBatchMode = data.getExtras().getBoolean("IS_BATCH_MODE", false);
                        }

                        Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
                        intent.putExtra("IMAGES", imagesPath);
                        intent.putExtra("FOLDER_NAME", folderName);
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        // Any failure, from opening the Uri to listing the directory, ends with
                        // the ImagesOnly toast and no enhancer screen.
                        Toast.makeText(getActivity(), getResources().getString(R.string.ImagesOnly), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case 5: {
                if (resultCode == Activity.RESULT_OK) {
                    sequence = 1;

                    // The multi-image picker returns its selection in the "images" extra.
                    ArrayList<com.darsh.multipleimageselect.models.Image> images = data.getParcelableArrayListExtra("images");
                    ArrayList<String> images_photo = new ArrayList<String>();
                    ArrayList<String> images_uri = new ArrayList<String>();

                    for (int i = 0; i < images.size(); i++) {
                        Log.d("image path : ", images.get(i).path + "");
                        // The extension is the text after the last dot, compared ignoring case:
                        // "a/photo.PNG" gives "PNG" and is kept, while "a.b.gif" gives "gif" and
                        // is dropped.
                        String[] pathParts =   images.get(i).path.split("\\.");
                        String extension = pathParts[pathParts.length-1];
                        if(extension.equalsIgnoreCase("JPEG") ||
                                extension.equalsIgnoreCase("PNG") ||
                                        extension.equalsIgnoreCase("JPG")){
                            images_photo.add(images.get(i).path);
                        }
                    }
                    // totalSize and images_uri are computed only for the log output.
                    long totalSize = 0;

                    for (int i = 0; i < images_photo.size(); i++) {

                        images_uri.add(Uri.parse(images_photo.get(i)).toString());
                        totalSize += new File(images_photo.get(i)).length();

                        Log.d("uri path : ", images_uri.get(i) + "");
                    }

                    Log.d("totalSize ", totalSize + "");
                    for (int i = 0; i < images_photo.size(); i++) {
                        // Kept images are copied to Image_N.jpg and original/Image_N.jpg with N
                        // counting up from 1; if Image_N.jpg already exists nothing is copied for
                        // that image, but N still advances. Copy failures are only logged.
                        File file = new File(folderName + "/Image_" + sequence + ".jpg");
                        File cameraFile = new File(folderName + "/original/Image_" + sequence + ".jpg");

                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                                copyFile(new File(images_photo.get(i)), file);
                                copyFile(new File(images_photo.get(i)), cameraFile);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        sequence++;

                    }
                    // The enhancer opens only when at least one image passed the extension filter.
                    if (images_photo.size() > 0) {

                        File tempFile = new File(folderName);
                        //gather all images and send it to EnhancerActivity
                        File[] arrayOfFiles = tempFile.listFiles();
                        sortFilesByDate(arrayOfFiles);
                        String[] imagesPath = new String[arrayOfFiles.length];
                        for (int i = 0; i < imagesPath.length; i++) {
                            if (arrayOfFiles[i].isFile()) {
                                imagesPath[i] = arrayOfFiles[i].getAbsolutePath();
                            } else {
                                imagesPath[i] = "";
                            }
                        }

                        boolean isBatchMode = false;
                        if (data != null && data.getExtras() != null) {
                            isBatchMode = data.getExtras().getBoolean("IS_BATCH_MODE", false);
                        }

                        Intent intent = new Intent(getActivity(), PageEnhancerActivity.class);
                        intent.putExtra("IMAGES", imagesPath);
                        intent.putExtra("FOLDER_NAME", folderName);
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            }

            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen account name comes from the "authAccount" extra; registration
                    // runs on a background thread, and only a successful call marks the user
                    // registered.
                    final String value = data.getStringExtra("authAccount");
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            SdsApiClient sdsApiClient = new SdsApiClient();
                            boolean adding = sdsApiClient.addEarlyDownloader(value, Build.MODEL, "0");
                            if (adding) {
                                // getFragmentManager() is checked because the fragment may be
                                // detached by the time the network call returns.
                                if (getFragmentManager() != null) {
                                    RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.register_done);
                                    dialog.show(getFragmentManager(), "RESPONSE_FRAG");
                                }
                                settings.markRegisteredUser();
                            } else {
                                if (getFragmentManager() != null) {
                                    RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.register_internet);
                                    dialog.show(getFragmentManager(), "RESPONSE_FRAG");
                                }
                            }
                        }
                    });
                    thread.start();
                } else {
                    // Cancelling the account picker is tracked and reported with the
                    // register_cancelled dialog.
                    AppUtils.trackEvent(getActivity(), "EarlyDownloader", "Cancelled Registeration Popup.", 1l);
                    if (getFragmentManager() != null) {
                        RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.register_cancelled);
                        dialog.show(getFragmentManager(), "RESPONSE_FRAG");
                    }
                }
                break;

            case 1050:
            case 1051:
                // shareHelper is only set by the social share taps in onClick.
                shareHelper.handleActivityResult(requestCode, resultCode, data, getActivity(), MyScansFragment.this);
                break;
            default:
                break;
        }
    }

    /**
     * Copies with a 1 KB buffer until read returns 0 or less, then closes both streams.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    /**
     * Do some additional work after the permission request result
     * Specially for cancelled Capture request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Every entry must be granted; a single denial finishes the activity with a toast.
                boolean permissionGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted) {
                    // On first use after the grant, the app directory is deleted and recreated
                    // empty, and an empty .SDS_FEATURED file is created in external storage if
                    // missing; the flag is cleared first so this runs once.
                    if (settings.isFirstTimeUse()) {
                        settings.setFirstTimeUse(false);
                        File appFolder = new File(AppUtils.getAppDirectory());
                        if (appFolder.exists()) {
                            FileModel.deleteFileTree(appFolder);
                        }
                        appFolder.mkdirs();

                        File file = new File(Environment.getExternalStorageDirectory(), ".SDS_FEATURED");
                        if (!file.exists()) {
                            try {
                                FileOutputStream outputStream = new FileOutputStream(file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // On M and later the startup dialogs wait for this point, as onCreateView
                    // shows them directly only below M.
                    showStartupDialogs();
                } else {
                    getActivity().finish();
                    Toast.makeText(getActivity(), getResources().getString(R.string.storage_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                boolean permissionGranted = true;
                // A denial shows the camera toast once and stops; in return-result mode the
                // hosting activity then finishes. An empty grantResults array leaves
                // permissionGranted true and starts the capture.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted) {

                    try {
                        startCapturing();// initiate camera
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                } else if (returnResultMode) {
                    getActivity().finish();
                }
                break;
            }
            default:
                break;
        }
    }


    public void showStartupDialogs() {
        Calendar promoStartDate = Calendar.getInstance();
        promoStartDate.set(Calendar.YEAR, 2016);
        promoStartDate.set(Calendar.MONTH, 2);
        promoStartDate.set(Calendar.DAY_OF_MONTH, 1);
        promoStartDate.set(Calendar.HOUR_OF_DAY, 0);
        promoStartDate.set(Calendar.MINUTE, 0);
        promoStartDate.set(Calendar.SECOND, 0);


        Calendar promoEndDate = Calendar.getInstance();
        promoEndDate.set(Calendar.YEAR, 2016);
        promoEndDate.set(Calendar.MONTH, 8);
        promoEndDate.set(Calendar.DAY_OF_MONTH, 2);
        promoEndDate.set(Calendar.HOUR_OF_DAY, 0);
        promoEndDate.set(Calendar.MINUTE, 0);
        promoEndDate.set(Calendar.SECOND, 0);

        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        // The app-of-the-day dialog needs a host activity, a user who is neither premium nor
        // registered, the campaign flag, AppOfDayChecker agreement and an install time inside the
        // promo window. Showing it clears the campaign flag, marks the user premium with no
        // purchase recorded, and hides the ad.
        if (mainActivity != null && !settings.isPremiumUser() && !settings.isRegisteredUser() && settings.isShowCampaignDialog() && AppOfDayChecker.shouldShow(mainActivity.getApplicationContext()) && AppUtils.wasInstalledBetween(mainActivity.getApplicationContext(), AppUtils.getPromoStartMillis(), AppUtils.getPromoEndMillis())) {
            AppOfTheDayDialog dialog = new AppOfTheDayDialog();
            dialog.show(getFragmentManager(), "AppOfTheDayDialog");
            settings.setShowCampaignDialog(false);

            settings.markPremiumUser();
            settings.setUserPurchased(false);
            settings.setRunInAppService(false);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

        } else if (settings.isShowBrandingDialog()) {
            // Otherwise the branding dialog appears once, as its flag is cleared right after
            // showing.
            BrandingDialog brandingDialog = new BrandingDialog();
            brandingDialog.show(getFragmentManager(), "BrandingDialog");
            settings.setShowBrandingDialog(false);
        }
    }

    @Override
    public void onConfirmed(DialogInterface dialog, EditText input) {
        // A name that is blank after trimming is refused with a toast chosen by pendingType, 0
        // meaning folder; an accepted name is passed untrimmed. Selection mode ends after each
        // accepted name, which covers renames started from the selection bar.
        if (input.getText().toString().trim().length() > 0) {
            createEntry(input.getText().toString(), pendingType, pendingParentId);
            onDestroyActionMode(actionMode);
        } else {
            if (pendingType == 0) {
                Toast.makeText(mainActivity, R.string.notValidFolderName, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mainActivity, R.string.notValidDocumentName, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCancelled() {
        // Without this, a cancelled rename of the open folder would leave renamePending set for
        // the next rename.
        renamePending = false;
    }


    // ActionMode Section

    /**
     * Starts a capture whose result is returned to the calling activity
     */
    public void requestResultCapture() {
        // The flag is not cleared anywhere in this fragment, so every later capture from it also
        // returns its result to the calling activity.
        returnResultMode = true;
        requestCameraAccess();
    }

    public boolean noFoldersPresent() {
        // Returns false as soon as the open folder holds a folder and true otherwise; in the
        // starred list it always returns true.
        boolean result = false;

        if (!starredOnly) {
            if (currentFolder == null) {
                // At the root a FileModel with a null id is created and kept as currentFolder,
                // matching pasteItems and createEntry.
                currentFolder = new FileModel(getActivity());
                currentFolder.setFileId(null);
            }
            // getChildren lists the rows under the model's parent, so ask a model whose parent is
            // the current folder
            FileModel[] childs = new FileModel(currentFolderId(), getActivity()).getChildren();
            for (int i = 0; i < childs.length; i++) {
                if (childs[i].getType() == FILE_TYPE_FOLDER) {
                    return result;
                }
            }
        }

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // These callbacks return true with an empty menu so the mode starts and stays; the actual
        // actions are the buttons in actionModeBar handled by onClick.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Undoes showActionBar and startSelectionMode: the list padding, the adapter selection,
        // the drawer lock and the sliding bar. mainActivity must be set, and while
        // navigationSuppressed is set the bar frame stays and the floating menu remains hidden.
        recyclerView.setPadding(0, 0, 0, 0);
        actionModeActive = false;
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
        listAdapter.clearSelection();
        listAdapter.notifyDataSetChanged();
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        slideDown(actionLayout);
        if (!navigationSuppressed) {
            actionModeBar.setVisibility(View.GONE);
        }
        if (!navigationSuppressed) {
            slideUp(floatingMenu);
            floatingMenu.showMenu(true);
        }
    }

    public boolean isActionModeActive() {
        return actionModeActive;
    }

    public boolean isNavigationSuppressed() {
        return navigationSuppressed;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void startSelectionMode() {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        if (mainActivity != null) {
            // The toolbar hosts the action mode with this fragment as callback; the drawer is
            // locked closed and the floating menu hidden until onDestroyActionMode.
            actionMode = mainActivity.getToolbar().startActionMode(this);
            actionModeActive = true;
            floatingMenu.hideMenu(true);
            mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    public void showActionBar(HashMap<Integer, DocumentAdapter.CardViewHolder> selectedViews, int firstCheckedItemY, int itemHeight) {
        // 100 dp of bottom padding keeps the last rows scrollable above the bar and 20 dp side
        // margins inset it; all three are converted to pixels with the display density.
        final float bottomPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mainActivity.getResources().getDisplayMetrics());
        float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mainActivity.getResources().getDisplayMetrics());
        float leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mainActivity.getResources().getDisplayMetrics());

        recyclerView.setPadding(0, 0, 0, (int) bottomPadding);

        // The bar is placed and animated only on its first appearance, starting with its bottom
        // edge at the bottom of the first checked item, at a top margin of firstCheckedItemY +
        // itemHeight minus its height; later calls only update which buttons show.
        if (actionLayout.getVisibility() != View.VISIBLE) {
            actionModeBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
            layoutParams.setMargins((int) leftMargin, firstCheckedItemY + itemHeight - actionModeBar.getHeight(), (int) rightMargin, 0);
            actionModeBar.setLayoutParams(layoutParams);
            actionLayout.setVisibility(View.VISIBLE);

            actionLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();

            // The slide distance is chosen so the bar ends exactly where onAnimationEnd puts it.
            // Example: parent 1800, bar 150, firstCheckedItemY 400, itemHeight 200, bottomPadding
            // 300. The start top margin is 400 + 200 - 150 = 450. The slide is 1800 + 150 + 30 -
            // (400 + 200 + 300) = 1080, so it ends at 1530, which equals the final margin 1800 +
            // 30 - 300. Change both formulas together or the bar jumps when the animation ends.
            TranslateAnimation slide = new TranslateAnimation(0, 0, 0, parentLayout.getHeight() + actionModeBar.getHeight() + 30 - (firstCheckedItemY + itemHeight + bottomPadding));
            slide.setDuration(500);

            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    actionModeBar.clearAnimation();
                    RelativeLayout.LayoutParams actionBarParams = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
                    actionBarParams.topMargin = parentLayout.getHeight() + 30 - (int) bottomPadding;
                    actionModeBar.setLayoutParams(actionBarParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            actionModeBar.startAnimation(slide);
        }

        FileModel fileModel = new FileModel(mainActivity);
        // One folder: cut, delete, rename. One document: delete, rename, share, more and favorite,
        // labelled Unstar or Star from its current flag. Several items including a folder: cut and
        // delete. Several documents only: cut, delete, send fax and share. Cut is then hidden in
        // the starred list.
        if (selectedViews.size() == 1) {
            FileModel item = fileModel.loadById((Integer) selectedViews.keySet().toArray()[0]);
            if (item.getType() == 0) {
                cutButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                sendFaxButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
            } else {
                cutButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                sendFaxButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                if (item.isImportant()) {
                    favoriteText.setText(getString(R.string.Unstar));
                } else {
                    favoriteText.setText(getString(R.string.Star));
                }
            }
        } else {
            boolean selectedDocument = false;
            boolean selectedFolder = false;
            Iterator iterator = selectedViews.keySet().iterator();
            while (iterator.hasNext()) {
                Integer itemId = (Integer) iterator.next();
                fileModel = fileModel.loadById(itemId);
                if (fileModel.getType() == 0) {
                    selectedFolder = true;
                } else {
                    selectedDocument = true;
                }
            }

            // The condition holds whenever any folder is selected, whether or not documents are
            // selected too.
            if ((selectedFolder && selectedDocument) || selectedFolder) {
                cutButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.GONE);
                sendFaxButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
            } else {
                cutButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.GONE);
                sendFaxButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
            }
        }
        if (starredOnly) {
            cutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook_share_layout:
                // Each social row creates a new SocialShare and collapses the share sheet; the
                // logged label carries the promotion showing count.
                AppUtils.trackLabeledEvent("One Million Pop-up Share", "Press Share on Facebook", String.valueOf(settings.getMillionUserDialogCount()), 1l);
                shareHelper = new SocialShare(getActivity());
                shareHelper.shareToFacebook(getActivity());
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.twitter_share_layout:
                AppUtils.trackLabeledEvent("One Million Pop-up Share", "Press Share on Twitter", String.valueOf(settings.getMillionUserDialogCount()), 1l);
                shareHelper = new SocialShare(getActivity());
                shareHelper.shareToTwitter(getActivity(), this, true);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.g_plus_share_layout:
                AppUtils.trackLabeledEvent("One Million Pop-up Share", "Press Share on  Google Plus", String.valueOf(settings.getMillionUserDialogCount()), 1l);
                shareHelper = new SocialShare(getActivity());
                shareHelper.shareToGooglePlus(getActivity(), this);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;

            case R.id.actionMode_share: {
                // A PDF is made for every selected document that has pages; empty documents and
                // failed conversions are left out and reported with one toast. The rest go out in
                // one ACTION_SEND_MULTIPLE chooser with the document names as subject, "A, B, "
                // trimmed to "A, B". Selection mode ends either way.
                Object[] fileIds = listAdapter.getSelectedItems().keySet().toArray();
                String documentNames = "";
                ArrayList<String> pdfPaths = new ArrayList();
                for (int i = 0; i < fileIds.length; i++) {
                    DocumentModel document = DocumentModel.loadDocument((Integer) fileIds[i], getActivity(), true);
                    if (document.getPages().size() > 0) {
                        PdfCreator pdf = new PdfCreator();
                        if (pdf.createPdf(getActivity(), document.getDocumentId(), null, null, false, null)) {
                            pdfPaths.add(pdf.getOutputPath());
                            documentNames += document.getName() + ", ";
                        }
                    }
                }
                if (pdfPaths.size() != fileIds.length) {
                    Toast.makeText(getActivity(), getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();
                }
                if (pdfPaths.size() != 0) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("application/*");
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    Uri uri;
                    for (String path : pdfPaths) {
                        File fileToShare = new File(path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(getContext(), "com.galmetor.sds.fileprovider", fileToShare);
                        } else {
                            uri = Uri.fromFile(fileToShare);
                        }
                        files.add(uri);
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    documentNames = documentNames.substring(0, documentNames.length() - 2);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, documentNames);
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_pdf_to)));
                }
                onDestroyActionMode(actionMode);
                break;
            }
            case R.id.actionMode_rename:
                // The entry's own id is passed as pendingParentId, so createEntry renames it;
                // renamePending is not set, so the screen title keeps its text.
                FileModel fileModel = new FileModel(mainActivity);
                fileModel = fileModel.loadById((Integer) listAdapter.getSelectedItems().keySet().toArray()[0]);
                String title = getResources().getString(R.string.AddFolderDialogTitle);
                if (fileModel.getType() == FILE_TYPE_DOCUMENT) {
                    title = getResources().getString(R.string.AddDoceumentDialogTitle);
                }
                pendingType = fileModel.getType();
                pendingParentId = fileModel.getFileId();
                InputTextDialog dialog = new InputTextDialog();
                dialog.setTitle(title);
                dialog.setText(fileModel.getName());
                dialog.setCallback(this);
                dialog.show(getFragmentManager(), fileDialogTag);
                break;
            case R.id.actionMode_delete:
                // The ids are taken now and read by deleteSelected once the user confirms.
                selectedIds = listAdapter.getSelectedItems().keySet().toArray();
                confirmDelete();
                break;
            case R.id.actionMode_more: {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_myscans_multiple_selection, popupMenu.getMenu());
                FileModel document = new FileModel(mainActivity);
                document = document.loadById((Integer) listAdapter.getSelectedItems().keySet().toArray()[0]);
                // The protect item's title reflects the first selected entry only.
                if (document.isProtected(mainActivity)) {
                    popupMenu.getMenu().findItem(R.id.actionMode_protect).setTitle(getResources().getString(R.string.protect_un_action_title_short));
                } else {
                    popupMenu.getMenu().findItem(R.id.actionMode_protect).setTitle(getResources().getString(R.string.protect_action_title_short));
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.actionMode_protect:
                                protectSelectedItem();
                                break;
                            case R.id.actionMode_more_cut:
                                // Same as the Cut button: the ids go to SDSApplication for
                                // pasteItems and the paste item appears.
                                SDSApplication.setCutItems(listAdapter.getSelectedItems().keySet().toArray());
                                SDSApplication.setPasteAvailable(true);
                                pasteMenuItem.setVisible(true);
                                onDestroyActionMode(actionMode);
                                break;
                            case R.id.actionMode_more_sendFax:

                                // The fax branch builds PDFs like Share but sends them with a
                                // custom send-fax action inside a chooser, and only when
                                // openFaxAppOrStore returns true; selection mode ends in both
                                // cases.
                                if (AppUtils.openFaxAppOrStore(getActivity())) {
                                    Object[] fileIds = listAdapter.getSelectedItems().keySet().toArray();
                                    String documentNames = "";
                                    ArrayList<String> pdfPaths = new ArrayList();
                                    for (int i = 0; i < fileIds.length; i++) {
                                        DocumentModel document = DocumentModel.loadDocument((Integer) fileIds[i], getActivity(), true);
                                        if (document.getPages().size() > 0) {
                                            PdfCreator pdf = new PdfCreator();
                                            if (pdf.createPdf(getActivity(), document.getDocumentId(), null, null, false, null)) {
                                                pdfPaths.add(pdf.getOutputPath());
                                                documentNames += document.getName() + ", ";
                                            }
                                        }
                                    }
                                    if (pdfPaths.size() != fileIds.length) {
                                        Toast.makeText(getActivity(), getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();
                                    }
                                    if (pdfPaths.size() != 0) {
                                        Intent shareIntent = new Intent("com.galmetor.android.fax.action.SEND_FAX");
                                        shareIntent.setType("application/*");
                                        ArrayList<Uri> files = new ArrayList<Uri>();
                                        Uri uri;
                                        for (String path : pdfPaths) {
                                            File fileToShare = new File(path);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(getContext(), "com.galmetor.sds.fileprovider", fileToShare);
                                            } else {
                                                uri = Uri.fromFile(fileToShare);
                                            }
                                            files.add(uri);
                                        }
                                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                        documentNames = documentNames.substring(0, documentNames.length() - 2);
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, documentNames);
                                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_pdf_to)));

                                    }
                                }
                                onDestroyActionMode(actionMode);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();

                break;
            }
            case R.id.actionMode_sendFax:
                if (AppUtils.openFaxAppOrStore(getActivity())) {
                    Object[] fileIds = listAdapter.getSelectedItems().keySet().toArray();
                    String documentNames = "";
                    ArrayList<String> pdfPaths = new ArrayList();
                    for (int i = 0; i < fileIds.length; i++) {
                        DocumentModel document = DocumentModel.loadDocument((Integer) fileIds[i], getActivity(), true);
                        if (document.getPages().size() > 0) {
                            PdfCreator pdf = new PdfCreator();
                            if (pdf.createPdf(getActivity(), document.getDocumentId(), null, null, false, null)) {
                                pdfPaths.add(pdf.getOutputPath());
                                documentNames += document.getName() + ", ";
                            }
                        }
                    }
                    if (pdfPaths.size() != fileIds.length) {
                        Toast.makeText(getActivity(), getResources().getText(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();
                    }
                    if (pdfPaths.size() != 0) {
                        Intent shareIntent = new Intent("com.galmetor.android.fax.action.SEND_FAX");
                        shareIntent.setType("application/*");
                        ArrayList<Uri> files = new ArrayList<Uri>();
                        Uri uri;
                        for (String path : pdfPaths) {
                            File fileToShare = new File(path);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(getContext(), "com.galmetor.sds.fileprovider", fileToShare);
                            } else {
                                uri = Uri.fromFile(fileToShare);
                            }
                            files.add(uri);
                        }
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        documentNames = documentNames.substring(0, documentNames.length() - 2);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, documentNames);
                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_pdf_to)));

                    }

                }
                onDestroyActionMode(actionMode);
                break;
            case R.id.actionMode_cut:
                // The cut ids and paste flag are held in SDSApplication, so pasteItems can run
                // after moving to another folder; nothing moves until the paste.
                SDSApplication.setCutItems(listAdapter.getSelectedItems().keySet().toArray());
                SDSApplication.setPasteAvailable(true);
                pasteMenuItem.setVisible(true);
                onDestroyActionMode(actionMode);
                break;
            case R.id.actionMode_favorite:
                // Toggles the first selected document's important flag, then checks again whether
                // any important documents remain; in the starred list the drawer switches back to
                // My Scans when none are left.
                FileModel toggledItem = new FileModel(mainActivity);
                toggledItem = toggledItem.loadById((Integer) listAdapter.getSelectedItems().keySet().toArray()[0]);
                if (toggledItem.isImportant()) {
                    toggledItem.setImportant(false);
                } else {
                    toggledItem.setImportant(true);
                }

                boolean canShowFavorite = false;
                Cursor cursor = FileModel.queryImportantDocuments(getActivity());
                if (cursor.moveToFirst()) {
                    canShowFavorite = true;
                }

                if (mainActivity != null) {
                    mainActivity.setFavoriteVisible(canShowFavorite);
                    if (starredOnly && !canShowFavorite) {
                        mainActivity.selectMenuItem(R.id.drawer_myScans);
                    }
                }
                onDestroyActionMode(actionMode);
                break;

            default:
                break;
        }
    }

    /**
     * Ask user for delete dialog
     */
    private void confirmDelete() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // Yes deletes and ends selection mode; No only closes the dialog and keeps the selection.
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteSelected();
                onDestroyActionMode(actionMode);
            }
        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        });
        alert.setTitle(R.string.DeleteDialogTitle);
        alert.setMessage(getActivity().getString(R.string.DeleteMessage));
        alert.show();
    }

    /**
     * Shows the rename dialog for the current folder
     */
    public void renameCurrentFolder() {
        // Only an open folder with a non-null, non-zero id can be renamed, so the root is skipped;
        // renamePending lets createEntry set the title to the new name.
        if (currentFolder != null && currentFolder.getFileId() != null && currentFolder.getFileId() != 0) {

            String title = getResources().getString(R.string.AddFolderDialogTitle);
            if (currentFolder.getType() == FILE_TYPE_DOCUMENT) {
                title = getResources().getString(R.string.AddDoceumentDialogTitle);
            }
            pendingType = currentFolder.getType();
            pendingParentId = currentFolder.getFileId();
            InputTextDialog dialog = new InputTextDialog();
            dialog.setTitle(title);
            dialog.setText(currentFolder.getName());
            dialog.setCallback(this);
            dialog.show(getFragmentManager(), fileDialogTag);
            renamePending = true;
        }
    }


    /**
     * delete selected file
     */
    @SuppressLint("NewApi")
    private void deleteSelected() {
        // Each id is deleted through FileModel.deleteFileById, and the loader is restarted once
        // afterwards.
        for (int i = 0; i < selectedIds.length; i++) {
            FileModel.deleteFileById((Integer) selectedIds[i], false, getActivity());
        }
        loaderManager.restartLoader(0, null, this);
    }


    // Billing Section
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Clearing the field makes onDestroy skip the unbind.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName comp, IBinder service) {
            // Runs after the offer thread binds the service. The query bundle carries the stored
            // offer id under ITEM_ID_LIST; the reply is read for RESPONSE_CODE, and only 0 leads
            // on to DETAILS_LIST, where each JSON entry's description and productId feed an
            // OfferDialog.
            billingService = IInAppBillingService.Stub.a(service);
            try {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(settings.getOfferId());
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = billingService.a(3, SDSApplication.packageName,
                        "subs", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseList.size() == 0) {
                    }
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String description = object.getString("description");
                        String productId = object.getString("productId");
                        try {
                            long currentMillis = Calendar.getInstance().getTimeInMillis();
                            // The offer dialog appears only once the current time reaches
                            // getAfterOneDay(); if showing it throws, the stored offer id is
                            // cleared, so the next check treats the server's id as new.
                            if (currentMillis >= settings.getAfterOneDay()) {
                                OfferDialog offerDialog = new OfferDialog(description, productId);
                                offerDialog.show(getFragmentManager(), "OFFER_FRAG");
                            }
                        } catch (Exception e) {
                            settings.setOfferId("");
                        }
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    // Section changing floating button views

    public void setStarredOnly(boolean starredOnly) {
        // Read only when the next loader is built and the next options menu is created, so the
        // change shows after those happen.
        this.starredOnly = starredOnly;
    }

    private void animateFab(View view, boolean show) {
        // Showing plays the enlarge animation with the hint bubble; hiding clears the animation
        // and the bubble, which the menu toggle listener does whenever an animation is attached.
        if (show) {
            Animation zoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_fab_enlarge);
            view.startAnimation(zoomOut);
            textBubble.setVisibility(View.VISIBLE);
        } else {
            view.setAnimation(null);
            textBubble.setVisibility(View.GONE);
        }
    }

    /**
     * Handles protection of the first selected item, asking for a password
     * first when none is stored
     */
    private void protectSelectedItem() {
        // With no stored password the user is asked to set one and nothing is toggled this time;
        // otherwise protection of the first selected entry is toggled with that password.
        // Selection mode ends in both cases.
        if(settings.getSystemProtect().isEmpty())
        {
            DocumentPasswordHelper.requestPassword(mainActivity);

        }
        else {
            Object firstID = listAdapter.getSelectedItems().keySet().toArray()[0];
            DocumentPasswordHelper.toggleProtection(mainActivity, settings.getSystemProtect(), firstID, listAdapter);
        }
        onDestroyActionMode(actionMode);
    }
}
