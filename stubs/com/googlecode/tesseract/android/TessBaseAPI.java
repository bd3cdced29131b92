// Stand-in for tess-two's TessBaseAPI (native Tesseract): hands recognition to Debian's `tesseract`
// program, with the traineddata the app keeps in <dataPath>/tessdata.
package com.googlecode.tesseract.android;

import com.googlecode.leptonica.android.Pix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class TessBaseAPI {

    public static final int OEM_DEFAULT = 3;

    public static final class PageSegMode {
        public static final int PSM_OSD_ONLY = 0;
        public static final int PSM_AUTO_OSD = 1;
        public static final int PSM_AUTO = 3;
    }

    private String tessdataDir;
    private String language;
    private int oem = OEM_DEFAULT;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private Pix image;
    private int meanConfidence;

    /** False when the language's traineddata is not in dataPath/tessdata. */
    public boolean init(String dataPath, String language, int ocrEngineMode) {
        File dir = new File(dataPath, "tessdata");
        for (String lang : language.split("\\+")) {
            // tess-two's init throws IllegalArgumentException when a language's traineddata file
            // is missing; this stub returns false instead, and it checks every "+"-joined language
            // the same way.
            if (!new File(dir, lang + ".traineddata").isFile()) return false;
        }
        this.tessdataDir = dir.getAbsolutePath();
        this.language = language;
        this.oem = ocrEngineMode;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Pix pix) {
        image = pix;
    }

    public String getUTF8Text() {
        if (tessdataDir == null || image == null) throw new IllegalStateException("no image or not initialised");
        File png = null, base = null;
        try {
            png = File.createTempFile("tess", ".png");
            base = File.createTempFile("tess", "");
            BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, image.getWidth(), image.getHeight(), image.getPixels(), 0, image.getWidth());
            ImageIO.write(img, "png", png);
            String[] args = {"tesseract", png.getPath(), base.getPath(), "--tessdata-dir", tessdataDir,
                    "-l", language, "--psm", String.valueOf(pageSegMode), "--oem", String.valueOf(oem),
                    "-c", "tessedit_create_txt=1", "-c", "tessedit_create_tsv=1"};
            // tess-two recognises in the same process through its native library. This stub
            // instead starts the tesseract program and blocks until it exits. A nonzero exit
            // becomes an IllegalStateException that carries the program's merged output.
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            byte[] log = readAll(p.getInputStream());
            if (p.waitFor() != 0) throw new IllegalStateException("tesseract failed: " + new String(log, StandardCharsets.UTF_8));
            File txt = new File(base.getPath() + ".txt"), tsv = new File(base.getPath() + ".tsv");
            String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
            meanConfidence = confidence(new String(Files.readAllBytes(tsv.toPath()), StandardCharsets.UTF_8));
            txt.delete();
            tsv.delete();
            return text;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            if (png != null) png.delete();
            if (base != null) base.delete();
        }
    }

    /** Mean of the word confidences of the last recognition (0 when no word was found). */
    public int meanConfidence() {
        return meanConfidence;
    }

    public void clear() {
        image = null;
    }

    public void end() {
        image = null;
        tessdataDir = null;
    }

    private static int confidence(String tsv) {
        int sum = 0, n = 0;
        for (String line : tsv.split("\n")) {
            String[] f = line.split("\t");
            if (f.length >= 12 && f[0].equals("5")) {
                try {
                    // Unlike tess-two, which asks the native engine for its mean confidence, this
                    // stub derives the value from the TSV output. It takes only word rows (level
                    // 5) that have text and a non-negative confidence, rounds each confidence, and
                    // takes their integer mean.
                    float c = Float.parseFloat(f[10]);
                    if (c >= 0 && !f[11].trim().isEmpty()) {
                        sum += Math.round(c);
                        n++;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
