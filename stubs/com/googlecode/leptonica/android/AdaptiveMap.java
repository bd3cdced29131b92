// Stand-in for tess-two's leptonica AdaptiveMap: background normalisation done in Java.
package com.googlecode.leptonica.android;

public class AdaptiveMap {

    private static final int TILE = 16;
    private static final int BG_VALUE = 200;

    /**
     * Grays the image and divides each pixel by its local background (the brightest value of the
     * surrounding tiles), so uneven lighting becomes an even paper level of BG_VALUE.
     */
    public static Pix backgroundNormMorph(Pix pix) {
        int w = pix.width, h = pix.height;
        int tw = (w + TILE - 1) / TILE, th = (h + TILE - 1) / TILE;
        int[] gray = new int[w * h];
        int[] tileMax = new int[tw * th];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int g = Pix.gray(pix.pixels[y * w + x]);
                gray[y * w + x] = g;
                int t = (y / TILE) * tw + x / TILE;
                if (g > tileMax[t]) tileMax[t] = g;
            }
        }
        // a tile full of ink takes the brightest neighbour as its background
        int[] bg = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            for (int tx = 0; tx < tw; tx++) {
                int m = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = ty + dy, xx = tx + dx;
                        if (yy >= 0 && yy < th && xx >= 0 && xx < tw) m = Math.max(m, tileMax[yy * tw + xx]);
                    }
                }
                bg[ty * tw + tx] = Math.max(m, 1);
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = gray[y * w + x] * BG_VALUE / bg[(y / TILE) * tw + x / TILE];
                out[y * w + x] = Pix.argb(Math.min(255, v));
            }
        }
        return new Pix(w, h, out);
    }
}
