/*
 * Shows the promotion only when the current time lies between the AppUtils promo start and end
 * millis, with both bounds included.
 */
package com.galmetor.sds.util;

import android.content.Context;

/**
 * The "app of the day" promotion: it runs only between the promo start and end dates.
 */
public class AppOfDayChecker {

    public static boolean shouldShow(Context context) {
        long now = System.currentTimeMillis();
        return now >= AppUtils.getPromoStartMillis() && now <= AppUtils.getPromoEndMillis();
    }
}
