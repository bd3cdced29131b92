/*
 * Computes the BitmapFactory sample size for an image file so that its decoded size comes close to
 * a requested width and height, and leaves the options ready for the real decode.
 */
package com.galmetor.sds.util;

import android.graphics.BitmapFactory;

public class BitmapSampler {

    public static int calculateInSampleSize(BitmapFactory.Options options, String filePath, float reqWidth, float reqHeight){

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        options.inSampleSize = 1;
        if(imageHeight > reqHeight || imageWidth > reqWidth) {
            // Both divisions are float because the requested sizes are floats. The smaller rounded
            // ratio is used, then raised while the sampled image still has more than twice the
            // requested pixels. Example: 4000x3000 for 1000x1000 gives ratios 4 and 3, so 3 is
            // chosen; 12,000,000 / 9 is about 1.33 million, under the 2,000,000 cap, so 3 is
            // returned.
            float heightRatio = Math.round(imageHeight / reqHeight);
            float widthRatio = Math.round(imageWidth / reqWidth);
            options.inSampleSize = heightRatio >= widthRatio ? (int) widthRatio : (int) heightRatio;

            final float totalPixels = imageWidth * imageHeight;
            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (options.inSampleSize * options.inSampleSize) > totalReqPixelsCap) {
                options.inSampleSize++;
            }
        }
        // Resetting this lets the caller decode pixels with the same options, which now carry the
        // chosen inSampleSize.
        options.inJustDecodeBounds = false;

        return options.inSampleSize;
    }
}
