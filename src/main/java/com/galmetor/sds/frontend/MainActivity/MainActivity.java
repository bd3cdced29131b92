/*
 * Hosts the main screen: a toolbar, a navigation drawer and one content fragment at a time in
 * fragmentsContainer, always committed under the tag CURRENT_FRAGMENT so the shown one can be
 * found again after recreation. selectedItemId records which drawer entry is shown. It is saved in
 * onSaveInstanceState and read back in onCreate, and the home button, back key and title click use
 * it to delegate to the My Scans fragment only while that entry is selected. LocalSettings flags
 * pick the drawer header, redirect to the share screen after popups, and drive capture requests
 * and free-period dates in onResume. onActivityResult turns purchase and invitation results into
 * premium status or a free period. Deep-link referrals arrive either in the launch intent or
 * through a local broadcast registered between onStart and onStop.
 */
package com.galmetor.sds.frontend.MainActivity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galmetor.sds.R;
import com.galmetor.sds.util.AppSession;
import com.galmetor.sds.util.SocialShare;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.appinvite.DeepLinkActivity;
import com.galmetor.sds.dialogs.FaxPlusDownloadDialog;
import com.galmetor.sds.dialogs.InvitationDialog;
import com.galmetor.sds.dialogs.PromotionDialog;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.backend.schema.DatabaseHelper;
import com.galmetor.sds.ServerConfig;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFeedbackFragment;
import com.galmetor.sds.frontend.MainActivity.SettingsFragment.SyncSettingsFragment;
import com.galmetor.sds.frontend.MainActivity.gopremium.GoPremiumFragment;
import com.galmetor.sds.frontend.MainActivity.myscans.MyScansFragment;
import com.galmetor.sds.frontend.MainActivity.share.ShareFragment;
import com.galmetor.sds.frontend.SplashActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements DrawerLayout.DrawerListener
{
    /**
     * Only ever holds a MyScansFragment, and other sections replace the content without clearing
     * it, so it can refer to a fragment no longer on screen; the home, title and back handlers
     * check selectedItemId before using it.
     */
    private MyScansFragment currentFragment;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private TextView titleView;
    private AppBarLayout appBarLayout;
    /**
     * Go Premium banner in the drawer: hidden for premium or registered users, and given a blue
     * background while the Go Premium screen is shown.
     */
    private LinearLayout premiumLayout;
    /**
     * The two drawer headers are inflated once in onCreate and swapped in and out by
     * updateDrawerHeader.
     */
    private LinearLayout drawerHeaderLayout;
    private RelativeLayout premiumHeaderLayout;

    private LocalSettings preferences;

    private final String selectedFragmentKey = "SELECTED_FRAGMENT";

    /**
     * Id of the drawer item whose screen is shown; -1 means nothing has been chosen yet, which
     * onCreate treats as a fresh start.
     */
    public int selectedItemId = -1;

    /**
     * Cleared once onCreate has taken up the capture action of the launch intent.
     */
    private boolean captureIntentPending = true;
    /**
     * Lets onResume redirect to the share screen for the popup flags at most once per activity
     * instance.
     */
    private boolean premiumCheckPending = true;

    /**
     * When true, the next onResume clears it and asks the My Scans fragment to capture.
     */
    public boolean captureRequested;

    private BroadcastReceiver deepLinkReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FirebaseAnalytics.getInstance(this);

        // An extra on the launching intent can ask for the invitation dialog at once.
        if(getIntent().getBooleanExtra("ShowInvitation", false))
            new InvitationDialog().show(getFragmentManager(), "InvitationDialog");

        // The toolbar and drawer views must be looked up before anything below sets the title,
        // checks an item or changes headers.
        setupToolbar();
        setupDrawer();

        preferences = new LocalSettings(this);

        if(savedInstanceState != null)
            selectedItemId = savedInstanceState.getInt(selectedFragmentKey);

        // Coming from the quota popup opens the share screen and clears the flag so this happens
        // only once.
        if(preferences.isFromQuotaPopup())
        {
            selectMenuItem(R.id.drawer_share);
            preferences.setFromQuotaPopup(false);
        }
        else if(selectedItemId == -1)
        {
            // Fresh start with no saved selection: show My Scans.
            currentFragment = new MyScansFragment();
            currentFragment.setMainActivity(this);
            getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, currentFragment, "CURRENT_FRAGMENT").commit();
            selectedItemId = R.id.drawer_myScans;
        }
        else
        {
            // The fragment manager has brought back the shown fragment; take My Scans back as the
            // current fragment and restore the title and the checked item.
            if(getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof MyScansFragment)
            {
                currentFragment = (MyScansFragment) getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
                currentFragment.setMainActivity(this);
            }
            titleView.setText(navigationView.getMenu().findItem(selectedItemId).getTitle());
            navigationView.setCheckedItem(selectedItemId);
        }

        // The headers are inflated without a parent so updateDrawerHeader can add and remove them
        // as header views; this has to come before its first call below.
        drawerHeaderLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.drawer_header, null);
        premiumHeaderLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.drawer_header_premium, null);

        premiumLayout = (LinearLayout) findViewById(R.id.premiumLayout);
        premiumLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectMenuItem(R.id.drawer_goPremium);
                drawerLayout.closeDrawers();
            }
        });
        updateDrawerHeader();

        String action = getIntent().getAction();
        // A capture launch only sets captureRequested; the capture itself starts in onResume. The
        // fax promotion is considered only when no capture was requested.
        if(action != null && action.equals("com.galmetor.sds.CAPTURE_DOCUMENT") && captureIntentPending)
        {
            captureRequested = true;
            captureIntentPending = false;
        }
        else if( preferences.isPromotionFax() && !preferences.isPromotionFaxShowed()) {
            // The prompt appears at once when the stored first date is empty, otherwise only when
            // AppUtils.daysSince reports 7 or more days since it.
            if( preferences.getFirstDate().equals("") || AppUtils.daysSince( preferences.getFirstDate() ) >= 7 ) {
                promptFaxApp();
            }
        }

        // Only on a fresh start, so a recreated activity doesn't handle the same referral a second
        // time.
        if ( savedInstanceState == null ) {
            // check for deep linking
            Intent intent = getIntent();
            if( AppInviteReferral.hasReferral(intent) ) {
                handleDeepLink(intent);
            }
        }

        // unlock all files
        new Thread() {
            @Override
            public void run() {
                SQLiteDatabase db = ( new DatabaseHelper(MainActivity.this) ).getWritableDatabase();
                ContentValues newValues = new ContentValues();
                newValues.put( "locked_by", 0 );
                // A null where clause makes the update reach every row of the file table; the
                // separate thread keeps this database work off the main thread.
                db.update("file",  newValues, null, null);
                db.close();
            }
        }.start();

        // Checked last, so a request to open Go Premium overrides whichever screen was chosen
        // above.
        if (getIntent() != null && getIntent().getBooleanExtra("OPEN_GO_PREMIUM", false) )
        {
            selectMenuItem(R.id.drawer_goPremium);
        }
    }

    /**
     * Premium or registered users only get a log line. Others get a copy of the referral intent
     * forwarded to DeepLinkActivity, unless invitation ids are already stored, in which case a
     * toast says they already have a period.
     */
    private void handleDeepLink(Intent intent)
    {
        if( preferences.isPremiumUser() || preferences.isRegisteredUser() )
        {
            Log.d("User", "Premium");
        }
        else
        {
            if(preferences.getInvitationIds() == null)
            {
                Intent forwardIntent = new Intent( intent );
                forwardIntent.setClass(MainActivity.this, DeepLinkActivity.class);
                startActivity( forwardIntent );
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string.already_have_period), Toast.LENGTH_LONG).show();
            }
        }
    }

    // for deep linking
    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is registered on every start, so referrals broadcast locally while the
        // activity is visible go through handleDeepLink; onStop unregisters it.
        deepLinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if( AppInviteReferral.hasReferral(intent) ) {
                    handleDeepLink(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter(getString(R.string.action_deep_link));
        LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(deepLinkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deepLinkReceiver);
        }
    }

    /**
     * The download dialog shows only when the fax app has no launch intent on this device and no
     * dialog tagged FaxDialog is already showing. The shown flag is set either way, so onCreate
     * won't prompt again.
     */
    void promptFaxApp() {

        if (getPackageManager().getLaunchIntentForPackage("com.galmetor.android.fax") == null)
        {
            FaxPlusDownloadDialog dialog = (FaxPlusDownloadDialog) getFragmentManager().findFragmentByTag("FaxDialog");
            if( dialog == null) {
                dialog = new FaxPlusDownloadDialog();
                dialog.show(getFragmentManager(), "FaxDialog");
            }
        }
        preferences.setPromotionFaxShowed(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate restores the title and checked item instead of starting over on
        // My Scans.
        outState.putInt(selectedFragmentKey, selectedItemId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;

        // Only the home button is handled here. On My Scans the fragment first gets it as a back
        // step, and the drawer opens only if handleBack returns false; elsewhere the drawer opens
        // directly.
        switch (item.getItemId())
        {
            case android.R.id.home:
                if(selectedItemId == R.id.drawer_myScans)
                {
                    if(!currentFragment.handleBack())
                    {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.START);
                }
                ret = true;
            break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // The built-in title is hidden because the separate titleView shows the title.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_home);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) findViewById(R.id.toolbarTitle);
        titleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("Title", "Click");

                // Tapping the title renames the current folder, and only while My Scans is
                // selected.
                if(selectedItemId == R.id.drawer_myScans)
                {
                    currentFragment.renameCurrentFolder();
                }
            }
        });
    }

    private void setupDrawer()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        View coordinator = findViewById(R.id.coordinatorLayout);
        // Consuming every touch that reaches the coordinator without being taken by a child keeps
        // it from falling through to the views beneath.
        coordinator.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                drawerLayout.closeDrawers();

                // Choosing the entry already shown only closes the drawer.
                if(selectedItemId != menuItem.getItemId())
                {
                    if(getSupportActionBar() != null)
                    {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);
                    }

                    // Undoes the blue banner and the checkable promotion item that selectMenuItem
                    // sets for the Go Premium and share screens.
                    premiumLayout.setBackgroundResource(R.drawable.go_premium_selector);
                    navigationView.getMenu().findItem(R.id.drawer_promotion).setCheckable(false);

                    // Rate and promotion act without replacing the content, so selectedItemId and
                    // the title stay as they were.
                    if(menuItem.getItemId() == R.id.drawer_rate)
                    {
                        final String appPackageName = ServerConfig.getPlayStoreUrl();

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The URL from ServerConfig.getPlayStoreUrl is opened with ACTION_VIEW by
                        // whatever app handles it.
                        i.setData(Uri.parse(appPackageName));
                        startActivity(i);
                    }
                    else if(menuItem.getItemId() == R.id.drawer_promotion)
                    {
                        new PromotionDialog().show(getFragmentManager(), "PromotionDialog");
                    }
                    else
                    {
                        menuItem.setChecked(true);
                        titleView.setText(menuItem.getTitle());

                        selectedItemId = menuItem.getItemId();

                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            // Converts 6 dp to pixels for the screen density, e.g. 12 px at
                            // density 2.0; the help screen sets the elevation back to 0 below.
                            appBarLayout.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
                        }

                        switch (menuItem.getItemId())
                        {
                            case R.id.drawer_myScans:
                                // My Scans and the favorites entry share MyScansFragment and
                                // differ only in setStarredOnly.
                                currentFragment = new MyScansFragment();
                                currentFragment.setStarredOnly(false);
                                currentFragment.setMainActivity(MainActivity.this);
                                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, currentFragment, "CURRENT_FRAGMENT").commit();
                                break;

                            case R.id.drawer_favorite:
                                currentFragment = new MyScansFragment();
                                currentFragment.setStarredOnly(true);
                                currentFragment.setMainActivity(MainActivity.this);
                                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, currentFragment, "CURRENT_FRAGMENT").commit();
                                break;

                            case R.id.drawer_goPremium:
                                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new GoPremiumFragment(), "CURRENT_FRAGMENT").commit();
                                break;

                            case R.id.drawer_share:
                                Fragment shareFragment = new ShareFragment();
                                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, shareFragment, "CURRENT_FRAGMENT").commit();
                                break;

                            case R.id.drawer_settings:
                                Fragment settingsFragment = new SyncSettingsFragment();
                                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, settingsFragment, "CURRENT_FRAGMENT").commit();
                                break;

                            case R.id.drawer_support:
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    appBarLayout.setElevation(0);
                                }
                                AppUtils.trackEvent(MainActivity.this, "Help", "Help", 1L);
                                Fragment helpFragment = new HelpFeedbackFragment();
                                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, helpFragment, "CURRENT_FRAGMENT").commit();
                        }
                    }
                }

                return true;
            }
        });
        // My Scans is checked by default; onCreate may change this after a restore.
        navigationView.setCheckedItem(R.id.drawer_myScans);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. On My Scans it then goes to the fragment, and only if
        // handleBack returns false does the activity finish through super and AppSession.onAppExit
        // run. Any other section returns to My Scans.
        if(drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            if(selectedItemId == R.id.drawer_myScans)
            {
                if(!currentFragment.handleBack())
                {
                    super.onBackPressed();
                    AppSession.onAppExit();
                }
            }
            else
            {
                selectMenuItem(R.id.drawer_myScans);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Switches the content in code, for the quota and sharing popups, the banner, the back key and
     * the OPEN_GO_PREMIUM extra. Unlike the drawer listener, it doesn't skip an item that is
     * already shown, so the fragment is replaced anyway. Titles come from fixed strings rather
     * than menu titles.
     */
    public void selectMenuItem(int menuItemId)
    {
        selectedItemId = menuItemId;

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);
        }

        navigationView.setCheckedItem(menuItemId);
        // premiumLayout is still null when onCreate calls this for the quota popup, since the
        // banner is looked up later there.
        if (premiumLayout != null)
            premiumLayout.setBackgroundResource(R.drawable.go_premium_selector);
        // Reset on every call so that only Go Premium and share leave the promotion item
        // checkable.
        navigationView.getMenu().findItem(R.id.drawer_promotion).setCheckable(false);

        switch (menuItemId)
        {
            case R.id.drawer_myScans:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    appBarLayout.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
                }
                titleView.setText(R.string.navigation_myScan);
                currentFragment = new MyScansFragment();
                currentFragment.setMainActivity(MainActivity.this);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, currentFragment, "CURRENT_FRAGMENT").commit();
                break;

            case R.id.drawer_goPremium:
                // The blue banner and the checked promotion item mark Go Premium as the current
                // screen.
                premiumLayout.setBackgroundResource(R.color.blue);
                titleView.setText(R.string.go_premium);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new GoPremiumFragment(), "CURRENT_FRAGMENT").commit();
                navigationView.getMenu().findItem(R.id.drawer_promotion).setCheckable(true);
                navigationView.setCheckedItem(R.id.drawer_promotion);
                break;

            case R.id.drawer_share:
                titleView.setText(R.string.help_share_title);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new ShareFragment(), "CURRENT_FRAGMENT").commit();
                navigationView.getMenu().findItem(R.id.drawer_promotion).setCheckable(true);
                navigationView.setCheckedItem(R.id.drawer_promotion);
                break;

            case R.id.drawer_settings:
                titleView.setText(R.string.navigation_settings);
                getFragmentManager().beginTransaction().replace(R.id.fragmentsContainer, new SyncSettingsFragment(), "CURRENT_FRAGMENT").commit();
                navigationView.getMenu().findItem(R.id.drawer_settings).setCheckable(true);
                navigationView.setCheckedItem(R.id.drawer_settings);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        // exceptions thrown while dispatching are swallowed
        boolean ret = false;
        try {
            ret = super.dispatchTouchEvent(me);
        }
        catch (Exception e ) {
        }
        // After a swallowed exception the result stays false, reporting the event as unhandled.
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {

        // exceptions thrown while handling are swallowed
        boolean ret = false;
        try {
            ret = super.onTouchEvent(me);
        }
        catch (Exception e ) {
        }
        return ret;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshed on every resume so that a status change made elsewhere shows in the drawer.
        updateDrawerHeader();

        if(currentFragment != null)
        {
            // Links the held My Scans fragment to this activity again each time it resumes.
            currentFragment.setMainActivity(this);
        }

        // A capture request takes priority over the popup redirect; on first use the trial period
        // is set up before the capture is requested.
        if(captureRequested)
        {
            captureRequested = false;

            if ( preferences.isFirstTimeUse()) {
                SplashActivity.initTrialPeriod(this);
            }

            if(currentFragment != null)
            {
                currentFragment.requestResultCapture();
            }
        }
        else if( (preferences.isFromSharingPopup() || preferences.isFromQuotaPopup()) && premiumCheckPending )
        {
            // Both popup flags are cleared before redirecting, so a later resume won't redirect
            // again.
            premiumCheckPending = false;

            preferences.setFromSharingPopup(false);
            preferences.setFromQuotaPopup(false);
            selectMenuItem(R.id.drawer_share);
        }

        // An expired free period is cleared: an end date one millisecond in the past is reset to
        // -1 with the six-month flag off. A stored -1 also compares below now, so it is simply
        // written again.
        Calendar calendar = Calendar.getInstance();
        if(preferences.getEndFreePeriodDate() < calendar.getTimeInMillis())
        {
            preferences.setEndFreePeriodDate(-1L);
            preferences.setSixMonthPeriod(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Swaps the drawer header by status, removing the other header first so only one stays. Each
     * header is detached from any parent before being added, because a view can have only one
     * parent and this runs on create, resume, drawer open and purchase.
     */
    public void updateDrawerHeader()
    {
        if( preferences.isPremiumUser() || preferences.isRegisteredUser() )
        {
            navigationView.removeHeaderView(drawerHeaderLayout);
            premiumLayout.setVisibility(View.GONE);
            if (premiumHeaderLayout.getParent() != null)
                ((ViewGroup)premiumHeaderLayout.getParent()).removeView(premiumHeaderLayout);
            navigationView.addHeaderView(premiumHeaderLayout);
            //Change Menu promotion item title to Share
            navigationView.getMenu().findItem(R.id.drawer_promotion).setTitle(R.string.action_share);
        }
        else
        {
            navigationView.removeHeaderView(premiumHeaderLayout);
            premiumLayout.setVisibility(View.VISIBLE);
            if (drawerHeaderLayout.getParent() != null)
                ((ViewGroup) drawerHeaderLayout.getParent()).removeView(drawerHeaderLayout);
            navigationView.addHeaderView(drawerHeaderLayout);
            navigationView.getMenu().findItem(R.id.drawer_promotion).setTitle(R.string.navigation_promotion);
        }
    }

    /**
     * Looks the toolbar up lazily in case it is asked for before setupToolbar has run.
     */
    public Toolbar getToolbar()
    {
        if(toolbar == null)
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }

        return toolbar;
    }

    public DrawerLayout getDrawerLayout()
    {
        return drawerLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Every result goes to ShareFragment and SocialShare first, whatever its request code.
        ShareFragment.forwardActivityResult(requestCode, resultCode, intent);
        SocialShare.forwardActivityResult(requestCode, resultCode, intent);

        // Request code 1001 with RESULT_OK marks the user premium locally, refreshes the header
        // and reports the purchase; other result codes for it go to the superclass.
        if(requestCode == 1001)
        {
            if(resultCode == RESULT_OK)
            {
                preferences.markPremiumUser();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.premium_status), Toast.LENGTH_SHORT).show();
                updateDrawerHeader();

                String myPurchaseData = intent.getStringExtra ("INAPP_PURCHASE_DATA");

                // The product id is read from the INAPP_PURCHASE_DATA JSON; if that can't be
                // parsed, this preset sku is reported instead.
                String sku = "sds_premium_limited_offer1";
                try
                {
                    JSONObject json = new JSONObject(myPurchaseData);
                    sku = json.getString("productId");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Joins source, medium and campaign, e.g. "a : b : c".
                String affiliation = preferences.getSource() + " : " + preferences.getMedium() + " : " + preferences.getCampaign();
                AppUtils.trackPurchase(affiliation, sku);
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
        // invitations
        else if(requestCode == 5)
        {
            if(resultCode == RESULT_OK)
            {
                AppUtils.trackLabeledEvent("Recommend US", "Gmail", "Actual Shares on Gmail", 1L);

                // The number of invitation ids sent decides the reward: 10 or more earn six
                // months, fewer earn the rest of the current month.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, intent);

                if( preferences.isPremiumUser() || preferences.isRegisteredUser() )
                {
                    Log.d("User", "Premium");
                }
                else
                {
                    // -1 means no free period is active.
                    if(preferences.getEndFreePeriodDate() == -1L)
                    {
                        if(ids.length >= 10)
                        {
                            Calendar calendar = Calendar.getInstance();
                            // Calendar.add clamps the day: 31 August plus six months gives the
                            // last day of February.
                            calendar.add(Calendar.MONTH, 6);
                            preferences.setEndFreePeriodDate(calendar.getTimeInMillis());
                            preferences.setSixMonthPeriod(true);
                            Toast.makeText(this, getString(R.string.free_six_months), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Calendar calendar = Calendar.getInstance();
                            // Moves to the last day of this month and keeps the time of day: on 10
                            // February of a non-leap year the end becomes 28 February.
                            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                            preferences.setEndFreePeriodDate(calendar.getTimeInMillis());
                            preferences.setSixMonthPeriod(false);
                            Toast.makeText(this, getString(R.string.free_this_month), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // An active six-month period is never extended. An active month period is
                        // upgraded to six months by 10 or more invitations and otherwise stays as
                        // it is.
                        if(preferences.isSixMonthPeriod())
                        {
                            Toast.makeText(this, getString(R.string.already_have_period), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if(ids.length >= 10)
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.MONTH, 6);
                                preferences.setEndFreePeriodDate(calendar.getTimeInMillis());
                                preferences.setSixMonthPeriod(true);
                                Toast.makeText(this, getString(R.string.free_six_months), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(this, getString(R.string.already_have_period), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            else
            {
                // Any result other than RESULT_OK is reported as a failed send.
                Toast.makeText(this, getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setTitleText(String titleText)
    {
        if(titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {

        // Refreshed whenever the drawer opens, so the header matches the current status.
        updateDrawerHeader();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    public void setFavoriteVisible(boolean visible) {

        // Does nothing if called before setupDrawer has found the navigation view.
        if( navigationView != null ) {
            navigationView.getMenu().findItem(R.id.drawer_favorite).setVisible( visible );
        }
    }
}
