// Stand-in for the Facebook SDK 4's ShareDialog: show() opens the stand-in screen (FacebookActivity) for a
// result; the host forwards it to the CallbackManager, which reports the post (success), cancel or error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int SHARE_REQUEST = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Link content can always be shown (the stand-in screen takes it). */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(SHARE_REQUEST, new CallbackManager.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A RESULT_OK that has no post_id is reported as an error here, while the SDK can
                // report success with a null post id.
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("post_id") != null) {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed"));
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra("link", String.valueOf(content.getContentUrl())).putExtra("quote", content.getQuote());
        activity.startActivityForResult(intent, SHARE_REQUEST);
    }
}
