/*
 * Runs a two-step OAuth sign-in. onCreate fetches a request token on a background thread and opens
 * its authorization URL in a browser. The redirect comes back through onNewIntent, which exchanges
 * the verifier for an access token on another thread and stores it in private preferences. The
 * static helpers read and clear that stored token without the activity running. Both steps end
 * through finishWith, which sets the result and finishes on the UI thread.
 */
package com.galmetor.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth (twitter4j): gets a request token, opens the authorization page in the
 * browser, and on the callback (sds-twitter://callback?oauth_verifier=...) trades the verifier for the
 * access token, which is kept until clearSession. Ends RESULT_OK when signed in, else RESULT_CANCELED.
 * Started for a result with the consumer key and secret as extras.
 */
public class Twitter4JLogin extends Activity {

    public static final String EXTRA_CONSUMER_KEY = "TWITTER_CONSUMER_KEY_PLACEHOLDER";
    public static final String EXTRA_CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET_PLACEHOLDER";
    /**
     * Given to getOAuthRequestToken as the callback, so the authorization page redirects here with
     * the verifier; onNewIntent accepts only URIs that start with it.
     */
    static final String CALLBACK_URL = "sds-twitter://callback";
    private static final String PREFS = "twitter_session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_SECRET = "access_token_secret";

    /**
     * Created in onCreate and used for both token calls, since the access token exchange needs the
     * request token this instance obtained.
     */
    private Twitter twitter;
    /**
     * Set by the background thread in onCreate and read in onNewIntent. A callback that arrives
     * while it is still null ends the sign-in as cancelled.
     */
    private RequestToken requestToken;

    public static boolean isLoggedIn(Context context) {
        // Signed in means both the token and the secret are stored. clearSession clears the whole
        // file, which removes both.
        return getAccessToken(context) != null && getAccessTokenSecret(context) != null;
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static String getAccessTokenSecret(Context context) {
        return prefs(context).getString(KEY_SECRET, null);
    }

    public static void clearSession(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the static helpers work from any context and all read
        // the same private file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getIntent().getStringExtra(EXTRA_CONSUMER_KEY));
        builder.setOAuthConsumerSecret(getIntent().getStringExtra(EXTRA_CONSUMER_SECRET));
        // The consumer key and secret come only from the starting intent's extras, so without them
        // the builder receives null values.
        twitter = new TwitterFactory(builder.build()).getInstance();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network call, hence off the UI thread. The browser is started back on the
                    // UI thread once the token is known.
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
                        }
                    });
                } catch (TwitterException e) {
                    e.printStackTrace();
                    // A failure here ends the activity as cancelled before any browser opens.
                    finishWith(RESULT_CANCELED);
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Intents without data, or with another URI, are ignored and the activity keeps waiting.
        if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
            return;
        }
        final String verifier = uri.getQueryParameter("oauth_verifier");
        if (verifier == null || requestToken == null) {
            // the user denied the access
            finishWith(RESULT_CANCELED);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Also a network call. The pair is saved with apply, so isLoggedIn sees it at
                    // once in this process even before it reaches disk, and before the result is
                    // set.
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    prefs(Twitter4JLogin.this).edit().putString(KEY_TOKEN, accessToken.getToken())
                            .putString(KEY_SECRET, accessToken.getTokenSecret()).apply();
                    finishWith(RESULT_OK);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    finishWith(RESULT_CANCELED);
                }
            }
        }).start();
    }

    private void finishWith(final int resultCode) {
        // Called from worker threads, so setResult and finish are posted to the UI thread. The
        // caller receives the code only because setResult runs before finish.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(resultCode);
                finish();
            }
        });
    }
}
