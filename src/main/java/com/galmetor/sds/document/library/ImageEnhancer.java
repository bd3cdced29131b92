/*
 * Builds a new filtered ARGB copy of a bitmap in a fixed order: optional smoothing, then the
 * chosen filter, then a contrast and brightness lookup, all on one int array of the source pixels.
 * Helpers rewrite that array in place, keep each pixel's alpha, and take their local averages from
 * one summed-area box mean.
 */
package com.galmetor.sds.document.library;

import android.graphics.Bitmap;

/**
 * Page filters: 0 original, 1 lighten, 2 magic colour, 3 grey, 4 black and white, 5 white on
 * black. Contrast and brightness run from -100 to 100 (0 no change); details from 0 to 100 is a
 * smoothing strength (0 none). The source bitmap is never changed.
 */
public class ImageEnhancer {
	private static ImageEnhancer instance;

	public static synchronized ImageEnhancer getInstance() {
		if (instance == null) {
			instance = new ImageEnhancer();
		}
		return instance;
	}

	public Bitmap applyEffects(Bitmap src, int effect, int contrast, int brightness, int details) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);

		// Blends each channel with its 5 x 5 mean in proportion to details, e.g. details 50 on
		// value 200 with mean 100 gives 150.
		if (details > 0) {
			int[] blurred = new int[w * h];
			for (int shift = 0; shift <= 16; shift += 8) {
				int[] channel = channel(px, shift);
				int[] mean = boxMean(channel, w, h, 2);
				for (int i = 0; i < px.length; i++) {
					int v = (channel[i] * (100 - details) + mean[i] * details) / 100;
					blurred[i] |= v << shift;
				}
			}
			for (int i = 0; i < px.length; i++) {
				px[i] = (px[i] & 0xff000000) | blurred[i];
			}
		}

		// Effect 0 and any unlisted number leave the pixels unchanged.
		switch (effect) {
			case 1:
				lighten(px);
				break;
			case 2:
				magicColour(px, w, h);
				break;
			case 3:
				for (int i = 0; i < px.length; i++) {
					int l = DocumentDetector.luminance(px[i]);
					px[i] = (px[i] & 0xff000000) | (l << 16) | (l << 8) | l;
				}
				break;
			case 4:
			case 5:
				blackAndWhite(px, w, h, effect == 5);
				break;
			default:
				break;
		}

		if (contrast != 0 || brightness != 0) {
			// contrast 100 doubles the distance from mid grey, -100 flattens it
			double factor = (100 + contrast) / 100.0;
			// Example: contrast 50 and brightness 20 give factor 1.5 and offset 25.6, so 200
			// becomes round(108 + 128 + 25.6) = 262, clamped to 255.
			double offset = brightness * 1.28;
			int[] table = new int[256];
			for (int v = 0; v < 256; v++) {
				table[v] = clamp((int) Math.round((v - 128) * factor + 128 + offset));
			}
			for (int i = 0; i < px.length; i++) {
				int c = px[i];
				px[i] = (c & 0xff000000) | (table[(c >> 16) & 0xff] << 16) | (table[(c >> 8) & 0xff] << 8)
						| table[c & 0xff];
			}
		}

		// Always a new bitmap; src is neither changed nor recycled.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(px, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Stretches each pixel so the paper's white (the 95th percentile of luminance) becomes pure
	 * white, then lifts the mid tones.
	 */
	private static void lighten(int[] px) {
		int[] histogram = new int[256];
		for (int c : px) {
			histogram[DocumentDetector.luminance(c)]++;
		}
		int white = 255;
		int count = 0;
		for (int v = 0; v < 256; v++) {
			count += histogram[v];
			// Example: if 95% of pixels are at luminance 230 or below, white = 230 and 115 maps to
			// round(255 * 0.5^0.8) = 146; the floor of 1 avoids dividing by zero.
			if (count >= px.length * 0.95) {
				white = Math.max(v, 1);
				break;
			}
		}
		int[] table = new int[256];
		for (int v = 0; v < 256; v++) {
			double stretched = Math.min(1.0, v / (double) white);
			table[v] = clamp((int) Math.round(255 * Math.pow(stretched, 0.8)));
		}
		applyTable(px, table);
	}

	/**
	 * Divides out the uneven lighting (a wide local mean of each channel), which whitens the
	 * paper and keeps ink and colours, then raises the contrast a little.
	 */
	private static void magicColour(int[] px, int w, int h) {
		// Example: a 1600 x 1200 page gives radius 75, a 151 x 151 window; small pictures still
		// get radius 4.
		int radius = Math.max(4, Math.min(w, h) / 16);
		int[] out = new int[px.length];
		for (int shift = 0; shift <= 16; shift += 8) {
			int[] channel = channel(px, shift);
			int[] background = boxMean(channel, w, h, radius);
			for (int i = 0; i < px.length; i++) {
				// Example: 200 on a background of 220 gives 200 * 245 / 220 = 222, then round(94 *
				// 1.2 + 128) = 241.
				int v = channel[i] * 245 / Math.max(background[i], 1);
				v = (int) Math.round((clamp(v) - 128) * 1.2 + 128);
				out[i] |= clamp(v) << shift;
			}
		}
		for (int i = 0; i < px.length; i++) {
			px[i] = (px[i] & 0xff000000) | out[i];
		}
	}

	/**
	 * Adaptive threshold: a pixel is ink when it is darker than 90% of its neighbourhood's mean.
	 */
	private static void blackAndWhite(int[] px, int w, int h, boolean inverse) {
		int[] grey = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			grey[i] = DocumentDetector.luminance(px[i]);
		}
		int[] mean = boxMean(grey, w, h, Math.max(7, Math.min(w, h) / 32));
		for (int i = 0; i < px.length; i++) {
			// Integer form of grey < 0.9 * mean, e.g. mean 200 makes values below 180 ink; inverse
			// swaps which side turns black.
			boolean ink = grey[i] * 10 < mean[i] * 9;
			int v = (ink != inverse) ? 0 : 255;
			px[i] = (px[i] & 0xff000000) | (v << 16) | (v << 8) | v;
		}
	}

	private static void applyTable(int[] px, int[] table) {
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = (c & 0xff000000) | (table[(c >> 16) & 0xff] << 16) | (table[(c >> 8) & 0xff] << 8)
					| table[c & 0xff];
		}
	}

	private static int[] channel(int[] px, int shift) {
		int[] channel = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			channel[i] = (px[i] >> shift) & 0xff;
		}
		return channel;
	}

	/**
	 * Mean over the (2r+1) square around each pixel, cut at the picture's edges (summed-area table).
	 */
	private static int[] boxMean(int[] v, int w, int h, int r) {
		// One extra zero row and column make sum[(y + 1)(w + 1) + x + 1] the total of the
		// rectangle from (0,0) to (x,y) inclusive.
		long[] sum = new long[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++) {
			long rowSum = 0;
			for (int x = 0; x < w; x++) {
				rowSum += v[y * w + x];
				sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + rowSum;
			}
		}
		int[] mean = new int[w * h];
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
				long s = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
				// Dividing by the clipped window's real area keeps edge means true, e.g. radius 2
				// at a corner averages 9 pixels, not 25.
				mean[y * w + x] = (int) (s / ((long) (y1 - y0) * (x1 - x0)));
			}
		}
		return mean;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
