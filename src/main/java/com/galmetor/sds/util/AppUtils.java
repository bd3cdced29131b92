/*
 * Static helpers used across the app: showing and hiding the soft keyboard, sending Google
 * Analytics events, timings and purchase hits through the application-wide tracker, building
 * external storage paths, starting a subscription purchase, checking whether given services are
 * running, parsing and formatting dd/MM/yyyy dates, and deciding whether time-windowed promotions
 * apply. No method keeps state between calls; each one reads the tracker, system services, package
 * info or LocalSettings afresh. The promotion checks build on each other: shouldShowPromo combines
 * LocalSettings flags with wasInstalledBetween over the window given by getPromoStartMillis and
 * getPromoEndMillis.
 */
package com.galmetor.sds.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.backend.service.SubscriptionPurchaseTask;
import com.galmetor.sds.sync.SyncService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {    
    
    /**
     * Acts only above API level GINGERBREAD_MR1; on older versions the call does nothing. Focus is
     * requested first so that the forced keyboard attaches to this field.
     */
    public static void showKeyboard(final EditText et, final Context context) {
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            et.setFocusable(true);
            et.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly; HIDE_IMPLICIT_ONLY
            // is the flag used if this toggle hides it instead.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	}
    }
    
    public static void hideKeyboard(final EditText et, final Context context) {
    	InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The field's window token selects which window's keyboard to hide; flag 0 hides it
		// whether it was shown implicitly or forced.
		inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
    
    /**
     * setValue takes a primitive long, so a null value throws NullPointerException on unboxing.
     */
    public static void trackEvent(Context context, String category, String action, Long value){
    	Tracker t = SDSApplication.getTracker();
    	t.send(new HitBuilders.EventBuilder()
    		.setCategory(category) //category
    		.setAction(action) // Action
    		.setValue(value) //Value
            .build()); //Build
    }
    
    /**
     * Same hit as trackEvent plus a label; SocialShare passes the million-user dialog count here
     * as the label. A null value also fails on unboxing.
     */
    public static void trackLabeledEvent(String category, String action, String label, Long value){
    	Tracker t = SDSApplication.getTracker();
		t.send(new HitBuilders.EventBuilder()
	        .setCategory(category) //category
	        .setAction(action) // action
	        .setLabel(label) //label
	        .setValue(value) //value
	        .build()); //build
    }
    
    /**
     * Sends a user-timing hit, where value is the measured duration and name becomes the timing
     * variable; a null value fails on unboxing.
     */
    public static void trackTiming(String category, Long value, String name, String label){
    	Tracker t  = SDSApplication.getTracker();
    	t.send(new HitBuilders.TimingBuilder()
    	.setCategory(category)
    	.setValue(value)
    	.setVariable(name) //name of the timing event
    	.setLabel(label)
    	.build());
    }
    
    public static String getAppDirectory() {
    	// The leading dot makes the directory hidden at the external storage root, and the
    	// trailing slash lets callers append a file name directly.
    	return Environment.getExternalStorageDirectory() + "/.SDS/";
    }
    
    public static String getTempFilePath() {
    	// Built from the same prefix as getAppDirectory, so the temp file is a file named .temp
    	// inside that directory.
    	return Environment.getExternalStorageDirectory() + "/.SDS/" + ".temp";
    }    
    
    @SuppressWarnings("deprecation")
	public static void runInAppPurchase(final IInAppBillingService mService, final Activity activity, final String productId) {
		// All purchase work is delegated to SubscriptionPurchaseTask, which receives the billing
		// service, the activity and the product id.
		new SubscriptionPurchaseTask(mService, activity, productId).execute();
	}
    
    @SuppressWarnings("deprecation")
	public static boolean hasRunningServices(Context context){
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Integer.MAX_VALUE removes the cap on how many entries are returned; on recent Android
    	// versions this list holds only the app's own services.
    	for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
    		// Matches on a fully qualified class name string, so moving or renaming that service
    		// means changing this literal too.
    		if("com.galmetor.sds.backend.service.SDSService".equals(service.service.getClassName()))
    			return true;
    	}
    	        
    	return false;
    }
    
    @SuppressWarnings("deprecation")
	public static boolean isSyncServiceRunning(Context context){
    	
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
    		// Uses the class object's name, so this check keeps working if SyncService is renamed
    		// or moved.
    		if(SyncService.class.getName().equals(service.service.getClassName()))
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Records the purchase of one unit at a fixed 4.99 with zero tax and shipping, so the reported
     * revenue equals the unit price.
     */
    public static void trackPurchase(String affiliation, String productId){
    	// In addition to the transaction ID, also provide as much information as possible about the corresponding product.
    	Product product = new Product()
    	       .setName("Smart Document Scanner - PDF")
    	       .setId(productId)
    	       .setPrice(4.99)
    	       .setQuantity(1);
    	
    	
    	// A fresh random UUID on each call makes every call a separate transaction, so calling
    	// twice for one purchase counts it twice.
    	String transaction = UUID.randomUUID().toString();
    	// The affiliation here refers to the vendor from which the transaction took place. Revenue refers to the total value of all
    	// products in the transaction, after tax and shipping, while considering any discount.
    	ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
    	       .setTransactionId(transaction)
    	       .setTransactionAffiliation(affiliation)
    	       .setTransactionRevenue(4.99)
    	       .setTransactionTax(0d) //tax
    	       .setTransactionShipping(0d); //shipping
    	
    	// Now send the transaction and associated products to Google Analytics.
    	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
    	// Ecommerce data must ride on a hit, so the product and purchase action are attached to a
    	// screen-view hit before sending.
    	builder.addProduct(product).setProductAction(productAction);
    	Tracker t = SDSApplication.getTracker();
    	t.send(builder.build());
    }
    
    /**
     * Same as trackPurchase except that price serves as both unit price and revenue; for example
     * price 2.99 with quantity 1 reports revenue 2.99.
     */
    public static void trackPurchaseWithPrice(String affiliation, String productId, double price){
    	// In addition to the transaction ID, also provide as much information as possible about the corresponding product.
    	Product product = new Product()
    	       .setName("Smart Document Scanner - PDF")
    	       .setId(productId)
    	       .setPrice(price)
    	       .setQuantity(1);
    	
    	
    	String transaction = UUID.randomUUID().toString();
    	// The affiliation here refers to the vendor from which the transaction took place. Revenue refers to the total value of all
    	// products in the transaction, after tax and shipping, while considering any discount.
    	ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
    	       .setTransactionId(transaction)
    	       .setTransactionAffiliation(affiliation)
    	       .setTransactionRevenue(price)
    	       .setTransactionTax(0d) //tax
    	       .setTransactionShipping(0d); //shipping
    	
    	// Now send the transaction and associated products to Google Analytics.
    	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
    	builder.addProduct(product).setProductAction(productAction);
    	Tracker t = SDSApplication.getTracker();
    	t.send(builder.build());
    }
    
    /**
     * Returns true when the package has a launch intent, meaning it is installed; otherwise it
     * opens that package's store page with campaign referral parameters and returns false.
     */
    public static boolean openFaxAppOrStore(final Activity activity){
    	final String packageName = "com.galmetor.android.fax";
    	Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
    	if (intent != null) {
    	   return true;
    	} else {
	       // Not installed: open its store page
	       Intent in = new Intent(Intent.ACTION_VIEW);
	       in.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3DSmartDocumentScanner%26utm_medium%3DDropdownMenu%26utm_campaign%3DReferral%26anid%3Dadmob"));
	       activity.startActivity(in);
	       return false;
    	}
    }
    
    /**
     * Parses a dd/MM/yyyy date at local midnight and returns the whole days since then; integer
     * division truncates, so 36 hours ago gives 1 and 12 hours ahead gives 0. An unparseable
     * string prints its stack trace and yields 0.
     */
    public static long daysSince(String dateInFormat){
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);             
    	Calendar now = Calendar.getInstance();
    	Calendar date = Calendar.getInstance();
    	long days=0;
		try {
			date.setTime(sdf.parse(dateInFormat));
			long diff = now.getTimeInMillis() - date.getTimeInMillis();
	    	days = diff / DateUtils.DAY_IN_MILLIS;
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return days;
    }
    
    public static String formatDate(long timeInMilis, String format){
		SimpleDateFormat sdf;
		// An empty format selects dd/MM/yyyy; a null format throws on the equals call.
		if(format.equals(""))
			sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		else
			sdf = new SimpleDateFormat(format, Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilis);
		// Formatting uses the default time zone, so the same millis can fall on a different day on
		// devices in other zones.
		return sdf.format(cal.getTime());
	}
    
    /**
     * Both bounds are inclusive; firstInstallTime keeps the original install time across updates,
     * and a failed package lookup returns false.
     */
    public static boolean wasInstalledBetween(Context context, long startTime, long endTime){
    	long installTime;
    	try {
    	    PackageInfo info = context.getPackageManager().getPackageInfo(SDSApplication.packageName, 0);
    	    installTime = info.firstInstallTime;
    	    if(installTime >= startTime && installTime <= endTime)
    	    	return true;
    	} catch (PackageManager.NameNotFoundException e) {
    	    e.printStackTrace();
    	}
    	return false;
    }
    
    public static long getPromoStartMillis(){
    	// Midnight in the device's default time zone on the window's start day, used as the lower
    	// bound of the install window in shouldShowPromo.
    	Calendar c = Calendar.getInstance();
    	c.set(Calendar.YEAR, 2016);
    	c.set(Calendar.MONTH, Calendar.MARCH);
    	c.set(Calendar.DATE, 1);
    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND,  0);
    	return c.getTimeInMillis();
    }
    
    public static long getPromoEndMillis(){
    	// Upper bound of the same window; since wasInstalledBetween is inclusive, an install at
    	// exactly this instant still counts.
    	Calendar c = Calendar.getInstance();
    	c.set(Calendar.YEAR, 2017);
    	c.set(Calendar.MONTH, Calendar.APRIL);
    	c.set(Calendar.DATE, 2);
    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND,  0);
    	return c.getTimeInMillis();
    }
    
    public static boolean shouldShowPromo(Context context){
    	LocalSettings settings = new LocalSettings(context);
    	Intent intent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.galmetor.android.fax");
    	// All six conditions must hold: fax promotion enabled, no launch intent for the fax
    	// package, promo not shown yet, card allowed, app-of-the-day check passing and install
    	// inside the window. The && operator short-circuits, so the later checks run only when the
    	// earlier ones pass.
    	if(settings.isPromotionFax()
    			&& intent == null
    			&& !settings.isPromotionFaxShowed()
    			&& settings.isShowFaxPromotionalCard()
    			&& AppOfDayChecker.shouldShow(context.getApplicationContext())
    			&& AppUtils.wasInstalledBetween(context.getApplicationContext(), AppUtils.getPromoStartMillis(), AppUtils.getPromoEndMillis()))
    		return true;
    	else
    		return false;
    }
    
    public static boolean isBeforeCutoffDate(){
    	Calendar endTime = Calendar.getInstance();
    	// Calendar months are zero-based, so month argument 5 is the sixth month; the strict
    	// comparison makes the result false from the cutoff instant onward.
    	endTime.set(2018, 5, 1, 0, 0, 0);
    	Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis() < endTime.getTimeInMillis();
    }
    
    /**
     * True when either the last update or the first install falls inside the inclusive window, so
     * a user who installed earlier but updated inside it qualifies; a failed lookup returns false.
     */
    public static boolean isInstalledInWindow(Context context){
    	Calendar startTime = Calendar.getInstance();
    	// The zero-based month rule applies here too, so month argument 1 is the second month.
    	startTime.set(2018, 1, 21, 0, 0, 0);
    	Calendar endTime = Calendar.getInstance();
    	endTime.set(2018, 5, 1, 0, 0, 0);
    	PackageManager pm = context.getPackageManager();
    	try {
    	    long lastUpdate = pm.getPackageInfo("com.galmetor.sds", 0).lastUpdateTime;
    	    long firstInstall = pm.getPackageInfo("com.galmetor.sds", 0).firstInstallTime;
    	    if((lastUpdate <= endTime.getTimeInMillis() && lastUpdate >= startTime.getTimeInMillis())
    	    		|| (firstInstall <= endTime.getTimeInMillis() && firstInstall >= startTime.getTimeInMillis()))
    	    	return true;
    	    else
    	    	return false;
    	} catch (PackageManager.NameNotFoundException e) {
    	    e.printStackTrace();
    	}
    	return false;
    }
}
