// Stand-in for Google Mobile Ads' AdView (play-services-ads): a plain placeholder banner. Loading a
// request shows the placeholder (the listener hears "loaded"); nothing is fetched, no click is made.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and no ad size or unit id is needed; the listener hears onAdLoaded on
     * a later loop turn unless the view was destroyed, and never hears of a failure.
     */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void resume() { }

    public void pause() { }

    public void destroy() {
        destroyed = true;
    }
}
