// Stand-in for tess-two's leptonica ReadFile: reads an Android Bitmap into a Pix.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class ReadFile {

    /**
     * Any Bitmap config is read here, while tess-two's readBitmap accepts only ARGB_8888.
     */
    public static Pix readBitmap(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return new Pix(w, h, px);
    }
}
