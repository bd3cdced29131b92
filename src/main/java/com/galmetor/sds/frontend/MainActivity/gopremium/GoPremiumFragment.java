/*
 * Shows the premium offer screen and drives two flows: in-app purchases through the Play billing
 * service, and registering an account for the early-download licence. A purchase click stores the
 * product id and binds the billing service, and the connection callback then launches the purchase
 * with that id. The purchase result comes back in onActivityResult under request code 1001, where
 * the user is marked premium and the purchase is tracked. The licence button opens an account
 * picker with request code 15. The picked account is then sent to SdsApiClient on a worker thread,
 * which either marks the user registered or re-enables the button.
 */
package com.galmetor.sds.frontend.MainActivity.gopremium;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.api.SdsApiClient;
import com.galmetor.sds.dialogs.PromoCodeDialog;
import com.galmetor.sds.dialogs.RegisterResponseDialog;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoPremiumFragment extends Fragment {

	/**
	 * Billing service stub, set when the bind completes and cleared on disconnect;
	 * onActivityResult checks it for null before unbinding.
	 */
	IInAppBillingService mService;
	/**
	 * True only between onServiceConnected and the next unbind or disconnect; startPurchase and
	 * onDestroy use it to decide whether unbindService must be called.
	 */
	boolean mBound = false;
	/**
	 * Product id waiting for the billing connection; startPurchase writes it before binding so
	 * onServiceConnected can read it.
	 */
	String pendingProductId;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// The purchase starts here rather than in startPurchase because the service can only
			// be used once the bind has delivered its binder.
			AppUtils.runInAppPurchase(mService, getActivity(), pendingProductId);
			mBound = true;
		}
	};

	private PromoCodeDialog promoDialog;
	private TextView promoCodeBtn;
	private TextView earlyDownloadBtn;
	private String accountName;
	private String promoTag = "PROMO_FRAGMENT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_go_premium_new, container, false);
		// Reuses a promo dialog already attached under this tag, for example after the view is
		// recreated, so later clicks show that instance instead of adding another.
		promoDialog = (PromoCodeDialog) getFragmentManager().findFragmentByTag(promoTag);

		Button premBtn = (Button) view.findViewById(R.id.prem_btn);

		premBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startPurchase("sds_premium_limited_offer1");
			}
		});

		//monthly btn
		View monthlyBtn = view.findViewById(R.id.monthly_btn);
		monthlyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPurchase("docufy_monthly_package");
			}
		});

		//annual btn
		View annualBtn = view.findViewById(R.id.annual_btn);
		annualBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPurchase("docufy_annual_package");
			}
		});

		promoCodeBtn = (TextView) view.findViewById(R.id.promo_code_btn);

		promoCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The promo dialog only opens when online; offline, a short toast with
				// network_check is shown centred on screen.
				if(NetworkUtils.isOnline(getActivity())){
					if(promoDialog == null){
						promoDialog = new PromoCodeDialog();
					}
					promoDialog.show(getFragmentManager(), promoTag);
				} else {
					Toast toast = Toast.makeText(getActivity(), R.string.network_check, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		earlyDownloadBtn = (TextView) view.findViewById(R.id.early_downloader_btn);
		final LocalSettings settings = new LocalSettings(getActivity());

		//changing early downloader btn text into register license for free users
		if(settings.isFreeUser()){
			earlyDownloadBtn.setText(R.string.register_license);
		}

		earlyDownloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(NetworkUtils.isOnline(getActivity())){
					pickAccount();
					// Disabled right after starting the picker so the account flow can't be opened
					// twice; it becomes clickable again on a cancelled pick or a failed server
					// call.
					earlyDownloadBtn.setClickable(false);
				} else {
					Toast toast = Toast.makeText(getActivity(), R.string.network_check, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		//checking if user is already registered
		if(settings.isRegisteredUser()){
			earlyDownloadBtn.setClickable(false);
		}

		return view;
	}

	private void startPurchase(String productId){
		// Written even when offline, so the next click always overwrites it.
		pendingProductId = productId;
		if(NetworkUtils.isOnline(getActivity())){
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Unbinding first makes every click go through a fresh onServiceConnected, which is
			// what launches the purchase for the new pending id.
			if (mBound) {
				getActivity().unbindService(mServiceConn);
				mBound = false;
			}

			getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			// Tracked when the bind is requested, not when a purchase succeeds.
			AppUtils.trackEvent(getActivity(), "Purchase", "Side Nav Tab Purchase", 1L);
		} else {
			Toast toast = Toast.makeText(getActivity(), R.string.network_check, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 15 is the request code pickAccount passes to the account picker.
		if (requestCode == 15) {
			if (resultCode == Activity.RESULT_OK) {
				final LocalSettings settings = new LocalSettings(getActivity());
				final SdsApiClient apiClient = new SdsApiClient();
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// Unregistered free users are added as new early downloaders with the device
				// model; anyone else is looked up by account name to restore an earlier
				// registration.
				if(settings.isFreeUser() && !settings.isRegisteredUser()){
					new Thread(new Runnable() {

						@Override
						public void run() {
							if(apiClient.addEarlyDownloader(accountName, Build.MODEL, "0")){
								settings.markRegisteredUser();
								// getFragmentManager returns null once the fragment is detached,
								// so the dialog is skipped if the user left while the request ran.
								if(getFragmentManager() != null){
									RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.register_done);
									dialog.show(getFragmentManager(), "RESPONSE_FRAG");
								}
							} else {
								enableEarlyDownloadBtn();

								if(getFragmentManager() != null){
									RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.internet_disconnect);
									dialog.show(getFragmentManager(), "RESPONSE_FRAG");
								}
							}
						}
					}).start();
				} else {
					new Thread(new Runnable() {

						@Override
						public void run() {
							//checking log-in user id exist in server account or not
							try {
								if(apiClient.checkEarlyDownloaderExist(accountName)){
									settings.markRegisteredUser();

									if (getFragmentManager() != null) {
										RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.register_restored);
										dialog.show(getFragmentManager(), "RESPONSE_FRAG");
									}
								} else {
									enableEarlyDownloadBtn();

									if(getFragmentManager() != null){
										RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.register_failed);
										dialog.show(getFragmentManager(), "RESPONSE_FRAG");
									}
								}
							} catch (Exception e) {
								// Any exception from the lookup is reported as a lost connection,
								// and the button is re-enabled.
								enableEarlyDownloadBtn();

								if(getFragmentManager() != null){
									RegisterResponseDialog dialog = new RegisterResponseDialog(R.string.internet_disconnect);
									dialog.show(getFragmentManager(), "RESPONSE_FRAG");
								}
							}
						}
					}).start();
				}
			} else {
				// A cancelled pick re-enables the button that the click handler disabled.
				earlyDownloadBtn.setClickable(true);
			}
		}

		// On RESULT_OK the user is marked premium and the drawer header refreshed before the
		// purchase is tracked.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				LocalSettings settings = new LocalSettings(getActivity());
				settings.markPremiumUser();
				((MainActivity) getActivity()).updateDrawerHeader();

				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				// Default kept if INAPP_PURCHASE_DATA is not valid JSON or lacks productId; the
				// JSONException thrown then is caught below.
				String productId = "sds_premium_limited_offer1";
				try {
					JSONObject info = new JSONObject(purchaseData);
					productId = info.getString("productId");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String source = settings.getSource();
				String medium = settings.getMedium();
				String campaign = settings.getCampaign();

				// Attribution label, e.g. source "a", medium "b", campaign "c" gives "a : b : c".
				String label = source + " : " + medium + " : " + campaign;
				// sds_limited_3 is never tracked; the monthly and annual ids are tracked with the
				// fixed values 0.99 and 9.99, and any other id is tracked without a price.
				if (!productId.equals("sds_limited_3")) {
					if (productId.equals("docufy_monthly_package")) {
						AppUtils.trackPurchaseWithPrice(label, productId, 0.99);
					} else if (productId.equals("docufy_annual_package")) {
						AppUtils.trackPurchaseWithPrice(label, productId, 9.99);
					} else {
						AppUtils.trackPurchase(label, productId);
					}
				}

			} else if (mService != null) {
				// A non-OK purchase result unbinds the billing service; any exception from
				// unbindService, such as when the connection is already gone, is ignored.
				try {
					getActivity().unbindService(mServiceConn);
					mBound = false;
				} catch (Exception ex) {

				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item closes the whole hosting activity, not just this fragment.
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only unbinds while a connection is live, since unbindService throws for a connection
		// that is not bound.
		if (mBound) {
			getActivity().unbindService(mServiceConn);
		}
	}

	// the licence answers arrive on worker threads; views are touched on the UI thread
	private void enableEarlyDownloadBtn() {
		earlyDownloadBtn.post(new Runnable() {
			@Override
			public void run() {
				earlyDownloadBtn.setClickable(true);
			}
		});
	}

	private void pickAccount() {
		try {
			int isGpAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			// When Play services are unavailable, their error dialog is shown with request code 7
			// instead of the picker.
			if (isGpAvailable == ConnectionResult.SUCCESS) {
				// Offers only Google accounts and always shows the chooser; the picked name
				// returns under KEY_ACCOUNT_NAME with request code 15.
				startActivityForResult(
						AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" },
								true, null, null, null, null),
								15);
			} else {
				GooglePlayServicesUtil
				.getErrorDialog(isGpAvailable,
						getActivity(),
						7)
				.show();
			}
		} catch (Exception ex) {
			// Any exception from the availability check or the picker launch ends in a long toast
			// with GooglePlayServicesNotFound.
			Toast
			.makeText(
					getActivity(),
					getResources().getString(R.string.GooglePlayServicesNotFound),
					Toast.LENGTH_LONG)
					.show();
		}
	}
}
