/*
 * Posts a status update to Twitter through twitter4j, using the access token and secret saved by
 * Twitter4JLogin together with the given consumer key pair. The network call runs on a new
 * background thread, and the outcome is delivered to the callback on the activity's UI thread.
 */
package com.galmetor.twitter;

import android.app.Activity;
import android.content.Context;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterPoster {

    /**
     * Holds the message of the most recent failed post, or "" when the exception carries none. It
     * is written from the background thread and is not cleared on success.
     */
    public static String lastError = "";
    
    public static void postStatus(final Context context, final Activity activity, 
                                    final String twitterConsumerKey, final String twitterSecretKey, 
                                    final String status, final PostCallback callback) {
        
        // Without a stored login, the callback runs at once on the calling thread with false, and
        // no thread is started.
        if (!Twitter4JLogin.isLoggedIn(context)) {
            callback.onResult(false);
            return;
        }
        
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(twitterConsumerKey);
        builder.setOAuthConsumerSecret(twitterSecretKey);

        builder.setOAuthAccessToken(Twitter4JLogin.getAccessToken(context));
        builder.setOAuthAccessTokenSecret(Twitter4JLogin.getAccessTokenSecret(context));
        
        Configuration configuration = builder.build();
        
        final Twitter twitter = new TwitterFactory(configuration).getInstance();

        // updateStatus blocks on the network, which Android forbids on the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                boolean success = true;
                
                try {
                    twitter.updateStatus(status);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    lastError = e.getErrorMessage() != null ? e.getErrorMessage() : "";
                    success = false;
                }
                
                // The inner Runnable can only capture final or effectively final locals, and
                // success is reassigned, so a final copy is needed.
                final boolean successResult = success;
                activity.runOnUiThread(new Runnable(){   
                    @Override
                    public void run() {
                        callback.onResult(successResult);
                    }
                });
            }
        }).start();
        
    }

    /**
     * Receives true only when updateStatus returned without throwing.
     */
    public static abstract class PostCallback{
        public abstract void onResult(Boolean success);
    }
}
