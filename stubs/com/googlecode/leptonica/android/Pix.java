// Stand-in for tess-two's leptonica Pix (native image): an ARGB pixel array in Java.
package com.googlecode.leptonica.android;

public class Pix {

    final int width;
    final int height;
    /** ARGB pixels, row by row. */
    final int[] pixels;

    Pix(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Frees the native image in tess-two; here the pixels are Java memory, left to the collector. */
    public void recycle() {
    }

    /** ARGB pixels, row by row (used by the TessBaseAPI stand-in). */
    public int[] getPixels() {
        return pixels;
    }

    static int gray(int argb) {
        int a = (argb >>> 24) & 0xff;
        int g = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
        return (g * a + 255 * (255 - a)) / 255; // transparent counts as white paper
    }

    static int argb(int gray) {
        return 0xff000000 | (gray << 16) | (gray << 8) | gray;
    }
}
