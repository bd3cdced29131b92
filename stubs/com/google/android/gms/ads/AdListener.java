// Stand-in for Google Mobile Ads' AdListener (play-services-ads), with the obfuscated callback names the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** onAdLoaded */
    public void a() { }
    /** onAdFailedToLoad(errorCode) */
    public void a(int errorCode) { }
    /** onAdClosed */
    public void c() { }
}
