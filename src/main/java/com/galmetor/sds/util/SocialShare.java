/*
 * Shares a fixed promotional message to Facebook, Twitter or Google Plus, and on a confirmed share
 * turns off the million-user dialog setting and logs an analytics event labeled with that dialog's
 * count. Facebook goes through login when no token exists, then checks the token with a me
 * request, then opens a share dialog. Twitter and Google Plus start activities from the given
 * fragment with request codes 1050 and 1051, so the host must pass onActivityResult to
 * handleActivityResult, which retries the Twitter post or confirms the Google Plus share. Facebook
 * callbacks fire only if results reach the static callback manager through handleActivityResult or
 * forwardActivityResult.
 */
package com.galmetor.sds.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.twitter.Twitter4JLogin;
import com.galmetor.twitter.TwitterPoster;

import java.util.Arrays;

import org.json.JSONObject;

public class SocialShare {
	
	/**
	 * Static, so every instance shares it; each Facebook login or share dialog replaces it, and
	 * only the latest one receives forwarded results.
	 */
	private static CallbackManager callbackManager;
	private LocalSettings settings;
	private ShareDialog shareDialog;
	
	public SocialShare(Context context) {
		// Initializes the Facebook SDK before any token, login or share call in this class runs.
		FacebookSdk.sdkInitialize(context);
		settings = new LocalSettings(context);
	}
	
	public void shareToFacebook(Activity activity) {
		// Without a current token the user logs in first and the share dialog opens from the login
		// callback; with a token the dialog opens at once.
		if (AccessToken.getCurrentAccessToken() == null) {
			loginToFacebook(activity);
		} else {
			showFacebookShareDialog(activity);
		}
	}
	
	@SuppressWarnings("unused")
	private void loginToFacebook(final Activity activity) {
        callbackManager = CallbackManager.Factory.create();
        // The login result comes back later as an activity result, so registering the callback
        // right after starting login still catches it once the host forwards the result.
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    	fetchUserProfile(loginResult);
                    }

                    // Verifies the new token with a "me" request before opening the share dialog
                    public void fetchUserProfile(LoginResult loginResult) {
                        // A me request checks the new token; the share dialog opens only when it
                        // succeeds, otherwise an authentication toast is shown.
                        GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (response.getError() != null) {
                                    Toast.makeText(activity, activity.getString(R.string.AuthenticationProblemTicker), Toast.LENGTH_SHORT).show();
                                } else {
                                    showFacebookShareDialog(activity);
                                }
                            }
                        }).executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.d("error", "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("error", exception.toString());
                        // On an authorization failure with a token still present, logging out
                        // clears it so the next shareToFacebook goes through login again.
                        if (exception instanceof FacebookAuthorizationException){
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        }
                    }
                });

    }
	
	@SuppressWarnings("unused")
	private void showFacebookShareDialog(final Activity activity) {
		// A new manager replaces the one from login, so later results reach this dialog's
		// callback.
		callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
            	
            }

            @Override
            public void onError(FacebookException error) {
            	Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.recommend_us_message_not_posted), Toast.LENGTH_SHORT).show();
            }

			@Override
			public void onSuccess(Sharer.Result result) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.recommend_us_message_posted), Toast.LENGTH_SHORT).show();
            	// A confirmed share turns the million-user dialog off and logs the share with the
            	// dialog count as label; cancelling changes nothing.
            	settings.setShowMillionUserDialog(false);
            	AppUtils.trackLabeledEvent("One Million Pop-up Share", "Actual Shares on Facebook", String.valueOf(settings.getMillionUserDialogCount()), 1l);   
			}

        });
        ShareLinkContent linkContent = null;
        // When the dialog cannot show link content, nothing is displayed and no callback fires.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
        	linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(activity.getString(R.string.million_facebook_url)))
                .setQuote(activity.getString(R.string.million_facebook_msg))
                .build();
            shareDialog.show(linkContent);
        }
    }
	
	@SuppressWarnings({ "unused", "static-access" })
	public void shareToTwitter(final Activity activity, final Fragment fragment, boolean allowLogin) {
		// Key and secret come from string resources and go both to the login activity and to the
		// poster.
		final String TWITTER_KEY = activity.getString(R.string.twitter_oauth_key);
		final String TWITTER_SECRET = activity.getString(R.string.twitter_oauth_secret);
        if (allowLogin && !Twitter4JLogin.isLoggedIn(activity)) {
            Intent intent = new Intent(activity, Twitter4JLogin.class);
            intent.putExtra(Twitter4JLogin.EXTRA_CONSUMER_KEY, TWITTER_KEY);
            intent.putExtra(Twitter4JLogin.EXTRA_CONSUMER_SECRET, TWITTER_SECRET);
            // Started from the fragment so that result code 1050 returns to it;
            // handleActivityResult then calls this method again with allowLogin false, which
            // prevents another login attempt.
            fragment.startActivityForResult(intent, 1050);
        }
        TwitterPoster.postStatus(
            activity.getApplicationContext(),
            activity,
            TWITTER_KEY,
            TWITTER_SECRET,
            activity.getString(R.string.million_twitter_msg),
            new TwitterPoster.PostCallback() {
                @Override
                public void onResult(Boolean isSuccess) {
                    if (isSuccess) {
                    	Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.recommend_us_message_posted), Toast.LENGTH_SHORT).show();
                    	settings.setShowMillionUserDialog(false);
                    	AppUtils.trackLabeledEvent("One Million Pop-up Share", "Actual Shares on Twitter", String.valueOf(settings.getMillionUserDialogCount()), 1l);
                    } else {
                        // lastError is a static field on TwitterPoster; it is shown only when
                        // non-empty and then reset so a later failure doesn't show an old message.
                        if (!TwitterPoster.lastError.equals("")) {
                            String message = activity.getString(R.string.recommend_us_message_not_posted) + " " + "\"" + TwitterPoster.lastError + "\"";
                        	Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        TwitterPoster.lastError = "";
                    }
                    // The session is cleared after every result, success or failure, so the next
                    // share with login allowed asks for login again.
                    Twitter4JLogin.clearSession(activity.getApplicationContext());
                }
            }
        );
	}
	
	@SuppressWarnings("unused")
	public void shareToGooglePlus(final Activity activity, final Fragment fragment) {	
		
		try{
			// Any failure while building or starting the share intent is caught below and reported
			// as the share app not being installed.
			Intent googlePlusIntent = new PlusShare.Builder(activity)
					.setType("text/plain")
					.setText(activity.getString(R.string.million_g_plus_msg))
					.getIntent();
			
			// Request code 1051 routes the result back to handleActivityResult, where only
			// RESULT_OK counts as a share.
			fragment.startActivityForResult(googlePlusIntent, 1051);
		}
		catch(Exception e){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		    	
			alertDialogBuilder
			.setMessage(activity.getString(R.string.google_notinstalled))
			.setPositiveButton(android.R.string.ok,null);
			
			AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();
		}
		
	}
	
	public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes results only to the Facebook callbacks; the Twitter and Google Plus request codes
		// get no handling here.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data, final Activity activity, final Fragment fragment) {
		// The Facebook callbacks get every result first, whatever its code, before the switch
		// handles this class's own request codes.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		
		switch(requestCode){
		
			// After the login activity returns, the post is retried with login disabled, whatever
			// the result code.
			case 1050 : shareToTwitter(activity, fragment, false); break;
			
			// A cancelled share leaves the dialog enabled.
			case 1051 : if(resultCode == Activity.RESULT_OK){
	    			Toast.makeText(activity, activity.getString(R.string.recommend_us_message_posted), Toast.LENGTH_SHORT).show();  					    	
					settings.setShowMillionUserDialog(false);
					AppUtils.trackLabeledEvent("One Million Pop-up Share", "Actual Shares on Google Plus", String.valueOf(settings.getMillionUserDialogCount()), 1l);
	            } ; break;
			
		}
		        
	}
	
}
