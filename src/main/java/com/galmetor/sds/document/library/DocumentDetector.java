/*
 * Bundles stateless page-geometry routines behind a lazily created singleton. detect returns eight
 * corner coordinates for a bitmap, and cropAndSave straightens a quad given by such corners into a
 * JPEG file. Detection thresholds a reduced grey copy, flood-fills the largest bright region and
 * maps its extreme cells back to full-size pixels. Cropping orders the corners, maps the unit
 * square onto the quad and samples the source bilinearly; luminance is also used by ImageEnhancer.
 */
package com.galmetor.sds.document.library;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finds a light page on a darker background and warps a page quad to an upright rectangle.
 * Corners are x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
 */
public class DocumentDetector {
	/**
	 * Upper bound on the grey copy's longer side in cells; detect picks the block size so that
	 * side is at most this long.
	 */
	private static final int WORK_SIZE = 400;
	private static DocumentDetector instance;

	public static synchronized DocumentDetector getInstance() {
		if (instance == null) {
			instance = new DocumentDetector();
		}
		return instance;
	}

	/**
	 * The page is the largest bright region after an Otsu threshold on a downscaled grey copy; its
	 * corners are the region's extremes along the two diagonals. When no such region is found,
	 * the whole image's rectangle comes back. The input is only read.
	 */
	public double[] detect(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		double[] whole = new double[]{0, 0, width, 0, width, height, 0, height};

		// Example: a 3000 x 2000 picture gives step ceil(3000 / 400) = 8 and a 375 x 250 grid;
		// pictures up to 400 pixels on each side keep step 1.
		int step = Math.max(1, (int) Math.ceil(Math.max(width, height) / (double) WORK_SIZE));
		int w = width / step;
		int h = height / step;
		// Example: a 30 x 2000 strip gives step 5 and w = 6, too few cells, so the full frame is
		// returned.
		if (w < 8 || h < 8) {
			return whole;
		}

		// grey copy, each cell the mean of a step x step block
		int[] row = new int[width * step];
		int[] grey = new int[w * h];
		int[] histogram = new int[256];
		for (int y = 0; y < h; y++) {
			// Reads step full-width rows per grid row; integer division drops leftover strips
			// narrower than one block.
			bitmap.getPixels(row, 0, width, 0, y * step, width, step);
			for (int x = 0; x < w; x++) {
				int sum = 0;
				for (int dy = 0; dy < step; dy++) {
					for (int dx = 0; dx < step; dx++) {
						sum += luminance(row[dy * width + x * step + dx]);
					}
				}
				int v = sum / (step * step);
				grey[y * w + x] = v;
				histogram[v]++;
			}
		}

		int threshold = otsuThreshold(histogram, w * h);
		if (threshold < 0) {
			return whole;
		}

		// largest 4-connected region brighter than the threshold
		int[] label = new int[w * h];
		// Each cell enters the queue at most once over all fills, since visit labels it before
		// queuing, so one w * h queue serves every region; label 0 means unvisited.
		int[] queue = new int[w * h];
		int bestLabel = 0;
		int bestSize = 0;
		int next = 0;
		for (int start = 0; start < w * h; start++) {
			if (label[start] != 0 || grey[start] <= threshold) {
				continue;
			}
			next++;
			int head = 0;
			int tail = 0;
			// Breadth-first fill: head reads while tail grows, and because each fill restarts at
			// index 0, tail ends equal to the region's size in cells.
			queue[tail++] = start;
			label[start] = next;
			while (head < tail) {
				int p = queue[head++];
				int px = p % w;
				int py = p / w;
				if (px > 0) tail = visit(p - 1, next, threshold, grey, label, queue, tail);
				if (px < w - 1) tail = visit(p + 1, next, threshold, grey, label, queue, tail);
				if (py > 0) tail = visit(p - w, next, threshold, grey, label, queue, tail);
				if (py < h - 1) tail = visit(p + w, next, threshold, grey, label, queue, tail);
			}
			if (tail > bestSize) {
				bestSize = tail;
				bestLabel = next;
			}
		}

		// a page covers at least a tenth of the picture
		if (bestSize * 10 < w * h) {
			// Example: a 375 x 250 grid has 93750 cells, so the region needs at least 9375; with
			// no bright cell, bestSize stays 0 and this always returns.
			return whole;
		}

		// Corners come from the diagonals: top-left minimises x + y, bottom-right maximises it,
		// top-right maximises x - y and bottom-left minimises it; strict comparisons in row-major
		// order keep the first cell on a tie.
		int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE;
		int minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
		int tl = 0, br = 0, tr = 0, bl = 0;
		for (int p = 0; p < w * h; p++) {
			if (label[p] != bestLabel) {
				continue;
			}
			int x = p % w;
			int y = p / w;
			if (x + y < minSum) { minSum = x + y; tl = p; }
			if (x + y > maxSum) { maxSum = x + y; br = p; }
			if (x - y > maxDiff) { maxDiff = x - y; tr = p; }
			if (x - y < minDiff) { minDiff = x - y; bl = p; }
		}

		// cell edges in full-size pixels: each corner takes the outer edge of its cell
		double[] corners = new double[]{
				(tl % w) * step, (tl / w) * step,
				(tr % w + 1) * step, (tr / w) * step,
				(br % w + 1) * step, (br / w + 1) * step,
				(bl % w) * step, (bl / w + 1) * step};
		// Example: with step 8, a top-right cell at column 374, row 10 gives (3000, 80), the outer
		// corner of that cell in full-size pixels.
		for (int i = 0; i < 8; i += 2) {
			corners[i] = Math.min(corners[i], width);
			corners[i + 1] = Math.min(corners[i + 1], height);
		}
		return corners;
	}

	/**
	 * Warps quad (four corners in src pixels) to an upright rectangle as wide as the longer of top
	 * and bottom and as high as the longer of left and right, and writes it to outPath as JPEG.
	 * The corners are taken by where they lie (top-left first, clockwise), so a quad whose corners
	 * were turned with the picture still comes out upright. src is not recycled.
	 */
	public void cropAndSave(Bitmap src, double[] corners, String outPath) {
		double[] quad = clockwiseFromTopLeft(corners);
		// Example: corners (0,0), (100,10), (110,200), (-5,190) give width max(100.5, 115.4) = 115
		// and height max(190.1, 190.3) = 190 after rounding.
		int outWidth = (int) Math.round(Math.max(distance(quad, 0, 1), distance(quad, 3, 2)));
		int outHeight = (int) Math.round(Math.max(distance(quad, 0, 3), distance(quad, 1, 2)));
		outWidth = Math.max(1, outWidth);
		outHeight = Math.max(1, outHeight);

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int[] in = new int[srcWidth * srcHeight];
		src.getPixels(in, 0, srcWidth, 0, 0, srcWidth, srcHeight);

		double[] m = squareToQuad(quad);
		int[] out = new int[outWidth * outHeight];
		for (int v = 0; v < outHeight; v++) {
			double t = (v + 0.5) / outHeight;
			for (int u = 0; u < outWidth; u++) {
				double s = (u + 0.5) / outWidth;
				double z = m[6] * s + m[7] * t + 1;
				double x = (m[0] * s + m[1] * t + m[2]) / z;
				double y = (m[3] * s + m[4] * t + m[5]) / z;
				out[v * outWidth + u] = sample(in, srcWidth, srcHeight, x - 0.5, y - 0.5);
			}
		}
		in = null;

		Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		result.setPixels(out, 0, outWidth, 0, 0, outWidth, outHeight);
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(outPath);
			result.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result.recycle();
		}
	}

	/**
	 * Sorts the corners by angle around their centroid, then rotates that order to start at the
	 * corner with the smallest x + y. For example, (110,200), (0,0), (-5,190), (100,10) becomes
	 * (0,0), (100,10), (110,200), (-5,190).
	 */
	private static double[] clockwiseFromTopLeft(final double[] q) {
		final double cx = (q[0] + q[2] + q[4] + q[6]) / 4;
		final double cy = (q[1] + q[3] + q[5] + q[7]) / 4;
		Integer[] order = {0, 1, 2, 3};
		// y grows downward, so a growing angle turns clockwise on screen
		java.util.Arrays.sort(order, new java.util.Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Double.compare(Math.atan2(q[2 * a + 1] - cy, q[2 * a] - cx),
						Math.atan2(q[2 * b + 1] - cy, q[2 * b] - cx));
			}
		});
		int first = 0;
		for (int i = 1; i < 4; i++) {
			if (q[2 * order[i]] + q[2 * order[i] + 1] < q[2 * order[first]] + q[2 * order[first] + 1]) {
				first = i;
			}
		}
		double[] sorted = new double[8];
		for (int i = 0; i < 4; i++) {
			int corner = order[(first + i) % 4];
			sorted[2 * i] = q[2 * corner];
			sorted[2 * i + 1] = q[2 * corner + 1];
		}
		return sorted;
	}

	/**
	 * Marks and enqueues p only if it is unvisited and brighter than the threshold, returning the
	 * new tail; marking at enqueue time keeps a cell from being queued twice.
	 */
	private static int visit(int p, int mark, int threshold, int[] grey, int[] label, int[] queue, int tail) {
		if (label[p] == 0 && grey[p] > threshold) {
			label[p] = mark;
			queue[tail++] = p;
		}
		return tail;
	}

	/**
	 * Weighted mean of red, green and blue with weights summing to 1000, so the result stays
	 * within 0..255; alpha is ignored.
	 */
	static int luminance(int color) {
		return (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
	}

	/**
	 * Otsu's threshold, or -1 when the picture is nearly flat (no two tones to tell apart).
	 */
	private static int otsuThreshold(int[] histogram, int total) {
		long sumAll = 0;
		for (int i = 0; i < 256; i++) {
			sumAll += (long) i * histogram[i];
		}
		long sumBack = 0;
		int weightBack = 0;
		double best = -1;
		int threshold = -1;
		// The background is values 0..t and the foreground the rest; the t with the largest
		// product weightBack * weightFore * (mean gap)^2 wins.
		for (int t = 0; t < 255; t++) {
			weightBack += histogram[t];
			if (weightBack == 0) {
				continue;
			}
			int weightFore = total - weightBack;
			if (weightFore == 0) {
				break;
			}
			sumBack += (long) t * histogram[t];
			double meanBack = (double) sumBack / weightBack;
			double meanFore = (double) (sumAll - sumBack) / weightFore;
			double between = (double) weightBack * weightFore * (meanBack - meanFore) * (meanBack - meanFore);
			if (between > best) {
				best = between;
				threshold = t;
				// Checked only when a new best is found: a winning split whose means differ by
				// less than 24, e.g. 120 and 140, gives -1, though a later better split with a
				// wider gap sets a threshold again.
				if (meanFore - meanBack < 24) {
					threshold = -1;
				}
			}
		}
		return threshold;
	}

	private static double distance(double[] quad, int a, int b) {
		double dx = quad[2 * a] - quad[2 * b];
		double dy = quad[2 * a + 1] - quad[2 * b + 1];
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Projective map of the unit square (0,0),(1,0),(1,1),(0,1) onto the quad, as
	 * x = (a s + b t + c) / (g s + h t + 1), y = (d s + e t + f) / (g s + h t + 1).
	 */
	private static double[] squareToQuad(double[] q) {
		double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
		double sx = x0 - x1 + x2 - x3;
		double sy = y0 - y1 + y2 - y3;
		double g = 0, h = 0;
		if (Math.abs(sx) > 1e-9 || Math.abs(sy) > 1e-9) {
			double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
			double det = dx1 * dy2 - dx2 * dy1;
			if (Math.abs(det) > 1e-9) {
				g = (sx * dy2 - dx2 * sy) / det;
				h = (dx1 * sy - sx * dy1) / det;
			}
		}
		// Check: s = 1, t = 0 gives x = (x1 - x0 + g x1 + x0) / (g + 1) = x1, and s = t = 0 gives
		// (x0, y0).
		return new double[]{
				x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
				y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
				g, h};
	}

	/**
	 * Clamps the point into the image, so points outside repeat the border pixels, then blends the
	 * four neighbours bilinearly for blue, green and red separately; alpha is forced opaque.
	 */
	private static int sample(int[] pixels, int width, int height, double x, double y) {
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		int x0 = (int) x;
		int y0 = (int) y;
		int x1 = Math.min(x0 + 1, width - 1);
		int y1 = Math.min(y0 + 1, height - 1);
		double fx = x - x0;
		double fy = y - y0;
		int c00 = pixels[y0 * width + x0], c10 = pixels[y0 * width + x1];
		int c01 = pixels[y1 * width + x0], c11 = pixels[y1 * width + x1];
		int result = 0xff000000;
		for (int shift = 0; shift <= 16; shift += 8) {
			double top = ((c00 >> shift) & 0xff) * (1 - fx) + ((c10 >> shift) & 0xff) * fx;
			double bottom = ((c01 >> shift) & 0xff) * (1 - fx) + ((c11 >> shift) & 0xff) * fx;
			result |= ((int) Math.round(top * (1 - fy) + bottom * fy) & 0xff) << shift;
		}
		return result;
	}
}
