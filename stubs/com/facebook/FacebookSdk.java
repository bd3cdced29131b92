// Stand-in for the Facebook SDK 4 (sign-in and sharing, not rebuilt): FacebookSdk keeps the app context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
