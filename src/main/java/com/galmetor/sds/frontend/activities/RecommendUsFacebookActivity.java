package com.galmetor.sds.frontend.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.Callback;
import com.facebook.widget.FacebookDialog.ShareDialogFeature;
import com.facebook.widget.LoginButton;
import com.galmetor.sds.R;
import com.galmetor.sds.e.AppUtils;

import java.util.List;

public class RecommendUsFacebookActivity extends FragmentActivity {

	// var for feed dialog
		String message; //to be replaced with the message to be shared
		LoginButton loginButton;
		GraphUser user;
		private GraphPlace place;
		private List<GraphUser> taggedFriends;
		//var for logging in
		private UiLifecycleHelper lifecycleHelper;
		private final String pendingActionKey = "com.facebook:PendingAction";
		private FacebookPendingAction pendingAction = FacebookPendingAction.NONE;
		private StatusCallback statusCallback = new FacebookStatusCallback(this);
		private Callback dialogCallback = new FacebookDialogCallback(this);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppUtils.applyTheme(this);
			message = "";
			lifecycleHelper = new UiLifecycleHelper(this, statusCallback);
			lifecycleHelper.onCreate(savedInstanceState);
			user = null;
			// Track pending actions
			pendingAction = FacebookPendingAction.NONE;
			// invalidate current facebook session
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);

			if (savedInstanceState != null) {
				String name = savedInstanceState.getString(pendingActionKey);
				pendingAction = FacebookPendingAction.valueOf(name);
			}

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				message = extras.getString("message");
			}

			setTheme(R.style.Theme_D1NoTitleDim);
			setContentView(R.layout.facebookmain);
			loginButton = (LoginButton) findViewById(R.id.login_button);
			loginButton.setPublishPermissions("publish_actions");
			loginButton.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			loginButton.setUserInfoChangedCallback(new FacebookUserInfoCallback(this));

			// checks if the Facebook Native application is installed or not
			FacebookDialog.canPresentShareDialog(this,
					ShareDialogFeature.SHARE_DIALOG);
			new Handler().postDelayed(new FacebookDelayedLoginTask(this), 500);
		}

		@Override
		protected void onResume() {
			super.onResume();
			lifecycleHelper.onResume();
			AppEventsLogger.activateApp(this);
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			lifecycleHelper.onSaveInstanceState(outState);

			outState.putString(pendingActionKey, pendingAction.name());
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			lifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
			if (resultCode == RESULT_CANCELED){
				finish();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			lifecycleHelper.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			lifecycleHelper.onDestroy();
		}


		private void onSessionStateChanged(Session session, SessionState state,
				Exception exception) {
			if (pendingAction != FacebookPendingAction.NONE
					&& (exception instanceof FacebookOperationCanceledException || exception 
					instanceof FacebookAuthorizationException)) {
				showToast(R.string.recommend_us_message_not_posted);
				pendingAction = FacebookPendingAction.NONE;

			} else if (state == SessionState.OPENED_TOKEN_UPDATED) { // logged in
				// sharing
				performPendingAction();
			}else if (state == SessionState.CLOSED_LOGIN_FAILED){
				showToast(R.string.network_check);
				finish();
			}
		}

		private void performPendingAction() {
			FacebookPendingAction action = pendingAction;
			pendingAction = FacebookPendingAction.NONE;
			switch (action) {
			case POST_STATUS_UPDATE:
				sendStatusUpdate();
				break;
			case NONE:
				break;
			default:
				break;
			}
		}

		private void showPostResult(String msg, GraphObject result,
				FacebookRequestError error) {
			String alertMessage = null;
			if (error == null) {
				alertMessage = getString(R.string.recommend_us_message_posted, msg);
			} else {
				alertMessage = getString(R.string.recommend_us_message_not_posted)
						+ " \""+ error.getErrorMessage()+ "\"";
			}
			Toast toast = Toast.makeText(getApplicationContext(), alertMessage,
					Toast.LENGTH_LONG);
			// To set Toast position on Window
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}

		final void postStatusUpdate(){
			requestPublishPermission(FacebookPendingAction.POST_STATUS_UPDATE, false);
		}

		private void sendStatusUpdate() {
			if (user != null && hasPublishPermission()) {
				Request request = Request.newStatusUpdateRequest(
						Session.getActiveSession(), message, place, taggedFriends,
						new FacebookStatusUpdateCallback(this));
				request.executeAsync();
				finish();
			} else {
				pendingAction = FacebookPendingAction.POST_STATUS_UPDATE;
			}
		}

		private void showToast(int msgId) {
				Toast toast = Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
		}

		private boolean hasPublishPermission() {
			Session session = Session.getActiveSession();
			return session != null
					&& session.getPermissions().contains("publish_actions");
		}

		private void requestPublishPermission(FacebookPendingAction action, boolean okButton) {
			Session session = Session.getActiveSession();
			if (session != null) {
				pendingAction = action;
				if (hasPublishPermission()) {
					// We can do the action right away.
					performPendingAction();
					return;
				} else if (session.isOpened()) {
					// We need to get new permissions, then complete the action when
					// we get called back.
					session.requestNewPublishPermissions(new NewPermissionsRequest(
							this, "publish_actions"));
					return;
				}
			}
			if (okButton){
				this.pendingAction = action;
				performPendingAction();
			}
		}
}
