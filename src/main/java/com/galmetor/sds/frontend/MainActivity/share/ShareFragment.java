/*
 * Shows a panel for sharing or recommending the app on Facebook, Twitter and Google Plus, plus a
 * mail invitation button that is hidden. onClick dispatches each button. Facebook logs in first
 * when there is no access token and then opens a share dialog. Twitter starts a login activity
 * when needed and posts once it returns. Google Plus opens a share intent. Results come back
 * through onActivityResult, which also relays Facebook results to the static callbackManager. A
 * confirmed share grants a free period to the end of the current month when the user has none yet
 * and is neither premium nor registered.
 */
package com.galmetor.sds.frontend.MainActivity.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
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
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.plus.PlusShare;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.twitter.Twitter4JLogin;
import com.galmetor.twitter.TwitterPoster;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

public class ShareFragment extends Fragment implements View.OnClickListener {


    /**
     * When true, the recommend_us_* texts are used; when false, the share_* texts. It is set in
     * onCreate.
     */
    boolean recommendMode = false;
    private LinearLayout facebookButton;
    private LinearLayout twitterButton;
    private LinearLayout mailButton;
    private LinearLayout googlePlusButton;

    private LocalSettings settings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateRecommendMode();
        FacebookSdk.sdkInitialize(getActivity());
        // settings is created here and read by every share handler and by onDestroy, so all of
        // them assume onCreate has run.
        settings = new LocalSettings(getActivity());
        shareDialog = new ShareDialog(this.getActivity());
    }


    private void loginWithFacebook() {
        // A fresh CallbackManager replaces any earlier one in the static field, so only the latest
        // login or share flow receives forwarded results.
        callbackManager = CallbackManager.Factory.create();
        // The login result arrives later through onActivityResult and callbackManager, so the
        // callback registered just after this call still receives it.
        LoginManager.getInstance().logInWithPublishPermissions(
                getActivity(),
                Arrays.asList("publish_actions"));        // Specified permissions

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                handleLoginResult((LoginResult) o);
            }


            public void handleLoginResult(LoginResult loginResult) {
                Log.d("access", "Access token received");
                System.out.println("Success");
                // After login, a request for the user's own profile checks that the token works.
                // The share dialog opens only if that request succeeds; otherwise an
                // authentication-problem toast is shown.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (response.getError() != null) {
                                    // handle error
                                    System.out.println("ERROR");
                                    showToast(R.string.AuthenticationProblemTicker);
                                } else {
                                    shareOnFacebook();
                                    System.out.println("Success");
                                }
                            }
                        });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("cancel ", "On cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("error ", exception.toString());
            }
        });
    }


    ShareDialog shareDialog ;
    static CallbackManager callbackManager;

    private void shareOnFacebook() {

        // Replaces the static callbackManager so the share dialog's result, forwarded through
        // onActivityResult, reaches the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                handleShareResult((Sharer.Result) o);
            }

            public void handleShareResult(Sharer.Result result) {
                Log.d("Facebook", "Success");
                LocalSettings localSettings = new LocalSettings(getActivity());
                // Grants the free period only when no end date is stored (-1) and the user is
                // neither premium nor registered; every other user just gets the posted toast.
                if (localSettings.getEndFreePeriodDate() == -1L && !localSettings.isPremiumUser() && !localSettings.isRegisteredUser()) {

                    Calendar calendar = Calendar.getInstance();
                    // Moves the date to the last day of the current month but keeps the current
                    // time of day. For example, mid-afternoon on the 10th of a 30-day month
                    // becomes the same hour on the 30th, and that instant is stored as the end of
                    // the free period.
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.free_this_month), Toast.LENGTH_SHORT).show();
                    localSettings.setEndFreePeriodDate(calendar.getTimeInMillis());
                } else {
                    showToast(R.string.recommend_us_message_posted);
                }
            }

            @Override
            public void onCancel() {
                Log.d("Facebook", "Cancel");

            }

            @Override
            public void onError(FacebookException error) {
                showToast(R.string.recommend_us_message_not_posted);

                Log.d("Facebook", "Error");

            }
        });
        String text = recommendMode ? getResources().getString(R.string.recommend_us_text_facebook) : getResources().getString(R.string.share_text_facebook);
        // If the link share dialog cannot be shown, nothing is displayed and no toast is given.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://goo.gl/Ya5HYD"))
                    .setQuote(text)
                    .build();

            shareDialog.show(linkContent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_the_app, container, false);
        facebookButton = (LinearLayout) v.findViewById(R.id.share_facebook);
        twitterButton = (LinearLayout) v.findViewById(R.id.share_twitter);
        googlePlusButton = (LinearLayout) v.findViewById(R.id.share_gplus);
        mailButton = (LinearLayout) v.findViewById(R.id.share_mail);


        // The mail button is hidden, so its onClick branch runs only if this visibility is
        // changed.
        mailButton.setVisibility(View.GONE);

        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        googlePlusButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);

        ( (ImageView) v.findViewById(R.id.imgClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets both popup-origin flags and restores the analytics category that onClick passes
        // to trackEvent.
        settings.setFromQuotaPopup(false);
        settings.setFromSharingPopup(false);
        settings.setRecommendUsEvent("Recommend US");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_facebook:
                AppUtils.trackEvent(getActivity(), settings.getRecommendUsEvent(), "Facebook", 1L);
                // Without a current access token, the login flow runs first and opens the share
                // dialog itself once it succeeds.
                if (AccessToken.getCurrentAccessToken() == null) {
                    loginWithFacebook();
                } else {
                    shareOnFacebook();
                }
                break;
            case R.id.share_twitter:
                AppUtils.trackEvent(getActivity(), settings.getRecommendUsEvent(), "Twitter", 1L);
                String key = getResources().getString(R.string.twitter_oauth_key);
                String secret = getResources().getString(R.string.twitter_oauth_secret);
                boolean connected = Twitter4JLogin.isLoggedIn(getActivity());
                // When not signed in, the click only launches the login activity with the consumer
                // key and secret; the post is made later from onActivityResult.
                if (!connected) {
                    Intent twitterIntent = new Intent(getActivity(), Twitter4JLogin.class);
                    twitterIntent.putExtra(Twitter4JLogin.EXTRA_CONSUMER_KEY, key);
                    twitterIntent.putExtra(Twitter4JLogin.EXTRA_CONSUMER_SECRET, secret);
                    // request code 1: Twitter login; onActivityResult posts once it returns signed in
                    startActivityForResult(twitterIntent, 1);
                    break;
                }

                String msg = recommendMode ? getResources().getString(R.string.recommend_us_text_twitter) : getResources().getString(R.string.share_text_twitter);

                TwitterPoster.postStatus(getActivity().getApplicationContext(), getActivity(), key, secret, msg, new TwitterPoster.PostCallback() {
                    @Override
                    public void onResult(Boolean posted) {
                        // On success, the million-user dialog is turned off, the actual share is
                        // tracked and the free-period rule applies. On failure, the poster's last
                        // error is shown if there is one, then reset to empty so it is not shown
                        // again.
                        if (posted) {
                            settings.setShowMillionUserDialog(false);
                            AppUtils.trackLabeledEvent("Recommend US", "Twitter", "Actual Shares on Twitter", 1L);
                            if (settings.getEndFreePeriodDate() == -1L && !settings.isPremiumUser() && !settings.isRegisteredUser()) {

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.free_this_month), Toast.LENGTH_SHORT).show();
                                settings.setEndFreePeriodDate(calendar.getTimeInMillis());
                            } else {
                                showToast(R.string.recommend_us_message_posted);
                            }
                        } else {

                            if (!TwitterPoster.lastError.equals("")) {
                                showToast(getResources().getString(R.string.recommend_us_message_not_posted) + " \"" + TwitterPoster.lastError + "\"");
                            }
                            TwitterPoster.lastError = "";

                        }

                        // The session is cleared after every attempt, whether or not it posted, so
                        // each Twitter share starts from a cleared session.
                        Twitter4JLogin.clearSession(getActivity());
                    }
                });
                break;
            case R.id.share_gplus:
                AppUtils.trackEvent(getActivity(), settings.getRecommendUsEvent(), "Google Plus", 1L);
                try {
                    String textGplus = recommendMode ? getResources().getString(R.string.recommend_us_text_google_plus) : getResources().getString(R.string.share_text_google_plus);
                    Intent shareIntent = new PlusShare.Builder(getActivity()).setType("text/plain").setText(textGplus).setContentUrl(Uri.parse("https://goo.gl/4eYnvd")).getIntent();
                    // Request code 0 makes onActivityResult treat a RESULT_OK return as a
                    // completed Google Plus share.
                    startActivityForResult(shareIntent, 0);
                } catch (Exception e) {
                    // This here to prevent Google plus application not installed app Throw error when trying to post
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.google_notinstalled))
                            .setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            case R.id.share_mail:
                AppUtils.trackEvent(getActivity(), settings.getRecommendUsEvent(), "Gmail", 1L);
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.app_label))
                        .setMessage(getString(R.string.invitation_message))
                        .setDeepLink(Uri.parse(getResources().getString(R.string.invitation_deep_link)))
                        .build();
                // Started from the activity rather than the fragment, with request code 5, so the
                // result goes to the activity's onActivityResult and not to this fragment's.
                getActivity().startActivityForResult(intent, 5);

                break;
        }

    }

    /**
     * Static so the host activity can relay results to the Facebook callbacks. It does nothing
     * until a login or share flow has created callbackManager.
     */
    public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login and share results are relayed first, whatever the request code.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Request code 1 with RESULT_OK is the return from the Twitter login activity; the same
        // post as in onClick is then made, with the same success and failure handling.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String key = getResources().getString(R.string.twitter_oauth_key);
            String secret = getResources().getString(R.string.twitter_oauth_secret);

            String msg = recommendMode ? getResources().getString(R.string.recommend_us_text_twitter) : getResources().getString(R.string.share_text_twitter);

            TwitterPoster.postStatus(getActivity().getApplicationContext(), getActivity(), key, secret, msg, new TwitterPoster.PostCallback() {
                @Override
                public void onResult(Boolean posted) {
                    if (posted) {
                        settings.setShowMillionUserDialog(false);
                        AppUtils.trackLabeledEvent("Recommend US", "Twitter", "Actual Shares on Twitter", 1L);
                        if (settings.getEndFreePeriodDate() == -1L && !settings.isPremiumUser() && !settings.isRegisteredUser()) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.free_this_month), Toast.LENGTH_SHORT).show();
                            settings.setEndFreePeriodDate(calendar.getTimeInMillis());
                        } else {
                            showToast(R.string.recommend_us_message_posted);
                        }
                    } else {
                        if (!TwitterPoster.lastError.equals("")) {
                            showToast(getResources().getString(R.string.recommend_us_message_not_posted) + " \"" + TwitterPoster.lastError + "\"");
                        }
                        TwitterPoster.lastError = "";

                    }

                    Twitter4JLogin.clearSession(getActivity());
                }
            });
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Request code 0 with RESULT_OK counts as a completed Google Plus share. The
            // free-period rule applies, then the million-user dialog is turned off and the share
            // is tracked.
            if (settings.getEndFreePeriodDate() == -1L && !settings.isPremiumUser() && !settings.isRegisteredUser()) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.free_this_month), Toast.LENGTH_SHORT).show();
                settings.setEndFreePeriodDate(calendar.getTimeInMillis());
            } else {
                showToast(R.string.recommend_us_message_posted);
            }
            settings.setShowMillionUserDialog(false);
            AppUtils.trackLabeledEvent("Recommend US", " Google Plus", "Actual Shares on Google Plus", 1L);

            Log.d("Google +", "Success!");


        }
    }

    /**
     * Both overloads show a short toast centred on the screen; this one takes a string resource
     * id, and the one below takes a ready-made string.
     */
    private void showToast(int message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // The "recommend us" texts are used until June 1, 2018
    public void updateRecommendMode() {
        // Compares the current time with a fixed cutoff built with a zero-based month, and sets
        // recommendMode true before the cutoff. onCreate calls this once per fragment creation.
        Calendar until = Calendar.getInstance();
        until.set(2018, 5, 01, 0, 0, 0);
        Calendar now = Calendar.getInstance();
        recommendMode = now.getTimeInMillis() < until.getTimeInMillis();
    }

}
