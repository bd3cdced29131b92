/*
 * Hosts the main screen: a navigation drawer list and a content frame that shows one fragment per
 * section. onCreate builds the drawer entries, restores or defaults the current section and calls
 * navigateTo, which tells the old fragment it is being left, finds the target fragment by tag or
 * creates and commits it, and tells it that it is shown. Fragments are cast to Navigable there, so
 * every section fragment must implement it. onResume runs a capture flagged by a CAPTURE_DOCUMENT
 * intent or opens a due recommend prompt, and onActivityResult records premium purchases returned
 * under request code 1001.
 */
package com.galmetor.sds.frontend.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmetor.sds.R;
import com.galmetor.sds.utils.AppPreferences;
import com.galmetor.sds.utils.AppUtils;
import com.galmetor.sds.frontend.activities.SplashActivity;
import com.galmetor.sds.frontend.dialogs.FaxDialogFragment;
import com.galmetor.sds.frontend.fragments.AboutFragment;
import com.galmetor.sds.frontend.fragments.FeedbackFragment;
import com.galmetor.sds.frontend.fragments.GeneralSettingsFragment;
import com.galmetor.sds.frontend.fragments.HelpFragment;
import com.galmetor.sds.frontend.fragments.PremiumFragment;
import com.galmetor.sds.frontend.fragments.RecommendFragment;
import com.galmetor.sds.frontend.fragments.ScanListFragment;
import com.galmetor.sds.frontend.fragments.SyncFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends Activity {
	// Setup drawer layout
	ListView navList;
	DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private AppPreferences preferences;

	FragmentManager fragmentManager;
	Fragment currentFragment;

	private Bundle fragmentArgs;
	private NavigationAdapter adapter;
	private String logTag;
	/**
	 * Order matters: drawer positions passed to setItemChecked index this list, and
	 * updatePremiumItem reads position 0 and removes position 4.
	 */
	private ArrayList<NavigationEntry> navItems;
	private FaxDialogFragment faxDialog = null;
	/**
	 * Set in onCreate when a capture intent arrives and consumed once in onResume.
	 */
	private boolean captureRequested;

	public boolean isCaptureRequested() {
		return captureRequested;
	}

	/**
	 * Saved across recreation so the same capture intent does not start a second capture after a
	 * rotation.
	 */
	private boolean captureEnabled = true;
	/**
	 * Lets the recommend section open automatically at most once; saved across recreation.
	 */
	private boolean shareOpenPending = true;

	// Link Starred Fragment with unique tag for later use via a fragment manager findFragmentByTag
	private String starredTag = "starred";

	private final String sectionKey = "CurSection";

	public final int mainSection = 0;
	private final int sharedSection = 3;
	/**
	 * Drawer position of the shown section; position 0 (mainSection) is the top level that
	 * onBackPressed treats specially.
	 */
	public int currentSection;
	/**
	 * String resource id of the shown section, which navigateTo switches on.
	 */
	public int currentId = -1;
	public int checkedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.prepareActivity(this);

		preferences = AppPreferences.getInstance(this);

		try {
			// Force the overflow menu even on devices with a hardware menu key.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				// The field is private, so setAccessible must come first; any failure ends in the
				// empty catch and the menu keeps the system's choice.
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore failures
		}

		fragmentArgs = new Bundle();
		fragmentManager = getFragmentManager();

		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// Ties the action bar home button to opening and closing drawerLayout.
		drawerToggle = new DrawerToggle(this, this, drawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
		drawerLayout.setDrawerListener(drawerToggle);

		navList = (ListView) this.findViewById(R.id.navList);
		navList.setCacheColorHint(0);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		navItems = new ArrayList<NavigationEntry>();

		// If a subscription or trial is active, add the premium status item
		if (preferences.isSubscribed() || preferences.isTrialActive()) {
			// Icon-only status entry at position 0, the entry updatePremiumItem looks for.
			navItems.add(new NavigationItem(R.drawable.img_premium_status));
		}

		// Add points of interests to Navigation ListView

		navItems.add(new NavigationItem(R.drawable.img_my_scans,
				R.string.navigation_myScan));

		navItems.add(new NavigationItem(R.drawable.img_starred_view,
				R.string.navigation_starred));

		navItems.add(new AccessoriesItem(R.drawable.new_label,
				R.string.accessories_shop));

		navItems.add(new HeaderItem(getResources().getString(
				R.string.navigation_settings)));
		// Offered only when neither a subscription nor a trial is active, the opposite of the
		// status entry, so exactly one of the two is present.
		if (!preferences.isSubscribed() && !preferences.isTrialActive()) {
			navItems.add(new NavigationItem(R.drawable.img_premium,
					R.string.go_premium));
		}

		navItems.add(new NavigationItem(R.drawable.img_general,
				R.string.navigation_general));


		 navItems.add(new NavigationItem(R.drawable.img_sync,
				 R.string.navigation_sync));

		navItems.add(new NavigationItem(R.drawable.menu_recommendation,
				R.string.navigation_recommend));
		navItems.add(new NavigationItem(R.drawable.img_help,
				R.string.navigation_help));
		navItems.add(new NavigationItem(R.drawable.menu_info,
				R.string.navigation_about));
		navItems.add(new NavigationItem(R.drawable.menu_feedback,
				R.string.navigation_feedback));

		adapter = new NavigationAdapter(this, navItems);
		navList.setAdapter(adapter);
		// currentSection is still 0 here; navigateTo checks the restored or default section again
		// below.
		navList.setItemChecked(currentSection, true);
		drawerLayout.setDrawerListener(drawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		navList.setOnItemClickListener(new ItemClickListener(this));

		// On recreation the section, title id and capture and share flags come from the bundle,
		// and navigateTo finds the restored fragments by their tags.
		if (savedInstanceState != null) {
			currentSection = savedInstanceState.getInt(sectionKey);
			currentId = savedInstanceState.getInt("CUR_ID");
			captureEnabled = savedInstanceState.getBoolean("CAPTURE");
			shareOpenPending = savedInstanceState.getBoolean("OPEN_SHARE");
		} else {

			if (!preferences.isDrawerIntroShown()) {
				Handler handler = new Handler();
				preferences.setDrawerIntroShown(true);
				// The flag is saved before the 1000 ms delayed DelayedNavigation runs, so it is
				// scheduled at most once even if the activity is recreated first.
				handler.postDelayed(new DelayedNavigation(this), 1000);
			}

			if (preferences.hasPendingReferrer()) {
				// The stored campaign and a text joining referrer, medium and source are passed to
				// EasyTracker, then the pending flag is cleared so this happens once.
				EasyTracker.b().e(preferences.getCampaign());
				EasyTracker.b().d(
						"Referrer: " + preferences.getReferrer() + " Medium: "
								+ preferences.getMedium() + " Source: "
								+ preferences.getSource());

				preferences.setPendingReferrer(false);
			}
			// A fresh start lands on My Scans at drawer position 0.
			currentSection = mainSection;
			currentId = R.string.navigation_myScan;
		}

		navigateTo(currentId, currentSection, false);

		String action = getIntent().getAction();
		// A capture intent is only flagged here; the capture starts in onResume once My Scans is
		// in place, and captureEnabled stays false so the intent is not honoured again after
		// recreation.
		if (action != null && action.equals("com.galmetor.sds.CAPTURE_DOCUMENT")
				&& captureEnabled) {
			captureRequested = true;
			captureEnabled = false;
		} else if (preferences.isFaxPromotionEnabled() && !preferences.isFaxPromptShown()) {
			// With no prompt date stored the fax prompt shows at once; otherwise it shows once at
			// least 7 days have passed since that date.
			if (preferences.getFaxPromptDate().equals("")) {
				promptFaxInstall();
			} else if (AppUtils.daysSince(preferences.getFaxPromptDate()) >= 7) {
				promptFaxInstall();
			}
		}
	}

	void promptFaxInstall() {
		PackageManager manager = getPackageManager();

		Intent i = manager
				.getLaunchIntentForPackage("com.galmetor.android.fax");

		// A null launch intent means no app with that package is installed, and only then is the
		// dialog offered.
		if (i == null) {
			faxDialog = (FaxDialogFragment) getFragmentManager()
					.findFragmentByTag("FaxDialog");
			// Reuses a dialog already found by tag, such as one restored after rotation, instead
			// of showing a second copy.
			if (faxDialog == null) {
				faxDialog = new FaxDialogFragment();
				faxDialog.show(getFragmentManager(), "FaxDialog");
			}
		}

		// Marked shown even when the app is installed, so the check does not run again.
		preferences.setFaxPromptShown(true);

	}

	/**
	 * When the user is now subscribed or in a trial while position 0 still holds a titled entry,
	 * drops position 4 and inserts the status entry at position 0. In the non-premium list
	 * position 4 is Go Premium: My Scans 0, Starred 1, accessories 2, settings header 3, Go
	 * Premium 4.
	 */
	public void updatePremiumItem() {
		if ((preferences.isSubscribed() || preferences.isTrialActive())) {

			if (((NavigationItem) navItems.get(0)).getTitleId() != -1) {
				navItems.remove(4);
				navList.setItemChecked(-1, true);
				navItems.add(0, new NavigationItem(R.drawable.img_premium));
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys must match the ones read back in onCreate.
		outState.putInt(sectionKey, currentSection);
		outState.putInt("CUR_ID", currentId);
		outState.putBoolean("CAPTURE", captureEnabled);
		outState.putBoolean("OPEN_SHARE", shareOpenPending);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer indicator to the drawer's restored open or closed state once onCreate
		// has finished.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Hides the keyboard left open by the recommend message field before any menu action,
		// including opening the drawer.
		if(RecommendFragment.messageField != null)
		{
			AppUtils.hideKeyboard(RecommendFragment.messageField, getApplicationContext());
			RecommendFragment.messageField.setCursorVisible(false);
		}
		
		// The toggle consumes the home button to open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate's navigateTo has placed a fragment; the capture only starts when
		// that fragment is a ScanListFragment.
		if (captureRequested) {
			captureRequested = false;

			SplashActivity.setupFirstRun(this);

			if (currentFragment instanceof ScanListFragment) {
				((ScanListFragment) currentFragment).startCapture();
			}
		} else if (preferences.isRecommendPending() || preferences.isRecommendReminderDue()) {
			// Drawer position 7 is Recommend in both list layouts: with the status entry, the
			// entries shift by one and Go Premium is absent, so Recommend stays at 7.
			if (shareOpenPending) {
				shareOpenPending = false;
				preferences.setRecommendPending(false);
				currentSection = mainSection;
				currentId = R.string.navigation_recommend;
				navigateTo(currentId, 7, false);

			}
		}
	}

	/**
	 * Always builds a new ScanListFragment for the given folder id under the MY_SCANS tag without
	 * calling onNavigateAway or onNavigateTo; fragmentArgs is replaced too, so later navigation
	 * calls receive this bundle with parentId.
	 */
	public void showMyScans(int folderId) {
		// Show relevant fragment
		currentFragment = new ScanListFragment();
		fragmentArgs = new Bundle();
		fragmentArgs.putInt("parentId", folderId);
		currentFragment.setArguments(fragmentArgs);

		fragmentManager.beginTransaction()
				.replace(R.id.contentFrame, currentFragment, "MY_SCANS")
				.commit();
	}

	public void navigateTo(int titleId, int section, boolean checkFolder) {

		// section must be the drawer row of the entry titleId names; the row is checked first,
		// then the outgoing fragment hears onNavigateAway with the shared fragmentArgs.
		navList.setItemChecked(section, true);
		checkedPosition = section;

		// Current fragment
		if (currentFragment != null)
			((Navigable) currentFragment).onNavigateAway(fragmentArgs);

		currentSection = section;

		switch (titleId) {

		case R.string.navigation_starred:

			// Starred reuses ScanListFragment with isStarredView true under its own tag, so it is
			// told apart from My Scans by tag, not by type.
			currentFragment = fragmentManager.findFragmentByTag(starredTag);
			if (currentFragment == null) {
				currentFragment = new ScanListFragment();
				Bundle args = new Bundle();
				args.putBoolean("isStarredView", true);
				currentFragment.setArguments(args);
				fragmentManager.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, starredTag)
						.commit();
			}
			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;

		case R.string.navigation_myScan:
			Log.d(logTag, "navigateTo: " + section);

			currentFragment = fragmentManager.findFragmentByTag("MY_SCANS");

			if (currentFragment == null) {
				currentFragment = new ScanListFragment();

				fragmentManager.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "MY_SCANS")
						.commit();
			}

			// checkFolder true, passed by onBackPressed, skips onNavigateTo on My Scans.
			if (!checkFolder) {
				((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			}

			break;
		case R.string.navigation_help:
			// Each visit to Help is counted through AppUtils.trackEvent with value 1.
			AppUtils.trackEvent(this, "Help", "Help", 1l);
			currentFragment = fragmentManager.findFragmentByTag("HELP");

			if (currentFragment == null) {
				currentFragment = new HelpFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "HELP")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;

		case R.string.navigation_about:
			currentFragment = fragmentManager.findFragmentByTag("ABOUT_US");

			if (currentFragment == null) {
				currentFragment = new AboutFragment();
				fragmentManager
						.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "ABOUT_US")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);

			break;
		case R.string.navigation_general:
			currentFragment = fragmentManager.findFragmentByTag("GENERAL");

			if (currentFragment == null) {
				currentFragment = new GeneralSettingsFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "GENERAL")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;
		case R.string.navigation_recommend:
			currentFragment = fragmentManager.findFragmentByTag("RECOMMEND");

			if (currentFragment == null) {
				currentFragment = new RecommendFragment();
				fragmentManager
						.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "RECOMMEND")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;
		case R.string.navigation_feedback:
			currentFragment = fragmentManager.findFragmentByTag("FEEDBACK");

			if (currentFragment == null) {
				currentFragment = new FeedbackFragment();
				fragmentManager
						.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "FEEDBACK")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;
		// Shows a toast only; no transaction runs and currentFragment keeps its previous value.
		case R.string.fax_plus:
			Toast.makeText(NavigationActivity.this, "Fax Plus",
					Toast.LENGTH_SHORT).show();
			break;
		

		case R.string.navigation_sync:
			currentFragment = fragmentManager.findFragmentByTag("SYNC");

			if (currentFragment == null) {
				currentFragment = new SyncFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "SYNC")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;
		
		case R.string.go_premium:
			currentFragment = fragmentManager.findFragmentByTag("PREMIUM");

			if (currentFragment == null) {
				currentFragment = new PremiumFragment();
				fragmentManager
						.beginTransaction()
						.replace(R.id.contentFrame, currentFragment, "PREMIUM")
						.commit();
			}

			((Navigable) currentFragment).onNavigateTo(fragmentArgs);
			break;
		// Any unmatched title id puts an empty Fragment in the frame while currentFragment keeps
		// its old value.
		default:
			fragmentManager.beginTransaction()
					.replace(R.id.contentFrame, new Fragment(), "sss").commit();
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {

		// Close drawer if already open
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
		// If the user is on the top level section (My Scans)
		else if (currentSection == mainSection) {
			boolean handled = false;

			// At the top level currentFragment must be a ScanListFragment; only when it does not
			// handle back does the activity finish through super.
			handled = ((ScanListFragment) currentFragment).handleBackPressed();

			if (!handled) {
				super.onBackPressed();
			}
		}

		// Not on top level section, then return to top level section

		else {
			// checkFolder true returns to My Scans without calling its onNavigateTo.
			navigateTo(R.string.navigation_myScan, mainSection, true);
			currentId = R.string.navigation_myScan;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.a().a(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.a().b(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		PremiumFragment fragment = (PremiumFragment) fragmentManager
				.findFragmentByTag("PREMIUM");
		// Results for request code 1001 are forwarded to the PremiumFragment when one is found by
		// tag.
		if (fragment != null && requestCode == 1001) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == 1001 && resultCode == RESULT_OK) {
			// The purchase is recorded before parsing, so unreadable purchase data still leaves
			// the user marked as purchased, and sku keeps its default string.
			preferences.markPurchased();
			String purchaseData = data
					.getStringExtra("INAPP_PURCHASE_DATA");

			String sku = "sds_premium_limited_offer1";

			try {
				JSONObject jsonPurchaseData = new JSONObject(purchaseData);
				sku = jsonPurchaseData.getString("productId");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Tracking source joins source, medium and campaign with " : " separators.
			String source = preferences.getSource() + " : " + preferences.getMedium()
					+ " : " + preferences.getCampaign();

			AppUtils.trackPurchase(source, sku);
		}

	}

}
