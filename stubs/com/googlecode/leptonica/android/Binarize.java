// Stand-in for tess-two's leptonica Binarize: Otsu thresholding per tile, done in Java.
package com.googlecode.leptonica.android;

public class Binarize {

    /**
     * Splits the image into tiles of sizeX x sizeY, finds each tile's Otsu threshold and turns the
     * pixels black (at or below it) or white. The smoothing and score fraction are not used.
     */
    public static Pix otsuAdaptiveThreshold(Pix pix, int sizeX, int sizeY, int smoothX, int smoothY, float scoreFraction) {
        // Any pixel depth is grayed here, while tess-two's Binarize rejects a Pix that is not 8
        // bits deep.
        int w = pix.width, h = pix.height;
        sizeX = Math.max(1, sizeX);
        sizeY = Math.max(1, sizeY);
        int[] out = new int[w * h];
        for (int y0 = 0; y0 < h; y0 += sizeY) {
            for (int x0 = 0; x0 < w; x0 += sizeX) {
                int y1 = Math.min(h, y0 + sizeY), x1 = Math.min(w, x0 + sizeX);
                int[] hist = new int[256];
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++) hist[Pix.gray(pix.pixels[y * w + x])]++;
                int t = otsu(hist, (y1 - y0) * (x1 - x0));
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++)
                        out[y * w + x] = Pix.argb(Pix.gray(pix.pixels[y * w + x]) <= t ? 0 : 255);
            }
        }
        return new Pix(w, h, out);
    }

    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * hist[i];
        long sumB = 0;
        int wB = 0, best = 0;
        double bestVar = -1;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            int wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB, mF = (double) (sum - sumB) / wF;
            double var = (double) wB * wF * (mB - mF) * (mB - mF);
            if (var > bestVar) {
                bestVar = var;
                best = t;
            }
        }
        return best;
    }
}
