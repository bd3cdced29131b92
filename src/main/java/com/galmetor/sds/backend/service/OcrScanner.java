/*
 * Wraps one Tesseract engine that turns an image path into text and a confidence score. The first
 * recognize call sets up the engine for the default LanguageRecord, copying that language's
 * traineddata from assets into the tessdata folder under the app directory if it is not already
 * there. Each image is decoded, background-normalized and binarized with Otsu before Tesseract
 * reads it. The engine is kept between calls until close() ends it.
 */
package com.galmetor.sds.backend.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.BitmapLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OcrScanner implements Closeable {


    private String defaultLanguage = "eng";
    private static final String dataPath = AppUtils.getAppDirectory();
    /**
     * This field is static, so every OcrScanner instance shares it; the latest initTesseract call
     * decides the language for all of them.
     */
    private static String language = "eng";
    private TessBaseAPI tessApi = null;
    private Context context;
    private boolean initialized = false;
    private String loadedLanguage = "";


    public OcrScanner(Context context) {
        this.context = context;
        LanguageRecord model = LanguageRecord.findDefault(this.context);
        if (model != null)
            defaultLanguage = model.getLanguageName();
    }

    public OcrResult recognize(String image) {
        return recognizeImage(image);
    }


    /**
     * Ends any earlier engine before building a new one, so calling this again switches to
     * whatever LanguageRecord is the default at that moment. It expects findDefault to return a
     * record.
     */
    private void initTesseract() {
        Log.d("OCRScanner", "init()");
        if (tessApi != null) {
            tessApi.end();
            tessApi = null;
        }
        LanguageRecord defaultLang = LanguageRecord.findDefault(context);
        language = defaultLang.getLanguageName();
        loadedLanguage = language;
        // Tesseract's init takes the parent directory and looks for language files in its tessdata
        // subfolder, so both levels must exist. If either one cannot be created, the method
        // returns early with tessApi null and initialized false, and recognizeImage's fallback
        // takes over.
        final String[] paths = new String[]{dataPath, dataPath + "tessdata/"};
        File dir;
        for (String path : paths) {
            dir = new File(path);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.v("OCRScanner", "ERROR: Creation of directory " + path + " on sdcard failed");
                    return;
                } else {
                    Log.v("OCRScanner", "Created directory " + path + " on sdcard");
                }
            }
        }
        Log.d("test", "Default Language is " + language);
        // lazy copy traineddata from assets to permanent storage
        File file = new File(dataPath + "tessdata/" + language + ".traineddata");
        // The copy happens only once; later runs reuse the file. If the asset is missing, the
        // error is logged and init is still attempted.
        if (!file.exists()) {
            try {
                AssetManager assetManager = context.getAssets();
                InputStream in = assetManager.open(language + ".traineddata");
                OutputStream out = new FileOutputStream(dataPath + "tessdata/" + language + ".traineddata");
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                Log.v("OCRScanner", "Copied " + language + " traineddata");
            } catch (IOException e) {
                Log.e("OCRScanner", "Was unable to copy " + language + " traineddata " + e.toString());
            }
        }
        tessApi = new TessBaseAPI();
        tessApi.init(dataPath, language, TessBaseAPI.OEM_DEFAULT);
        // PSM_AUTO_OSD segments the page automatically and detects orientation and script; this
        // relies on the osd data that SDSService makes sure is present.
        tessApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO_OSD);
        initialized = true;

    }

    /**
     * Recognizes the image contents.
     */
    private OcrResult recognizeImage(String fileName) {
        // initialized is set only at the very end of initTesseract, so a run that fails on
        // directory creation is retried on every call.
        if (!initialized)
            initTesseract();

        Log.d("OCRScanner", "ocrIMAGE");
        OcrResult ocrResult = new OcrResult();
        // Reached only when initTesseract returned early. It builds an engine for the static
        // language, and if init fails it returns a result with success false and text null.
        if (tessApi == null) {
            Log.d("OCRScanner", "LOADING TESSERACT ...");
            tessApi = new TessBaseAPI();
            if (!tessApi.init(dataPath, language, TessBaseAPI.OEM_DEFAULT)) {
                Log.e("OCRScanner", "Failed to initialize TESSERACT!");
                return ocrResult;
            }
            tessApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO_OSD);
        }
        Log.d("OCRScanner", "SELECTED IMAGE PATH : " + fileName);
        Bitmap bitmap = BitmapLoader.decodeBitmap(context, Uri.parse(fileName));
        long start = System.currentTimeMillis();
        Log.v("OCRScanner", "TESSERACT ....");
        if (bitmap == null) {
            Log.v("OCRScanner", "ERROR NULL IMAGE");
        } else {
            Pix pix = ReadFile.readBitmap(bitmap);
            tessApi.setImage(pix);
            try {
                // Normalizing the background evens out uneven lighting before the threshold is
                // chosen.
                Pix graySpread = AdaptiveMap.backgroundNormMorph(pix);
                // The tile is as large as the whole image, so Otsu picks one threshold for the
                // whole page instead of one per region.
                Pix blacked = Binarize.otsuAdaptiveThreshold(graySpread,
                        graySpread.getWidth(),
                        graySpread.getHeight(),
                        graySpread.getWidth() / 2,
                        graySpread.getHeight() / 2,
                        0.0F);
                tessApi.setImage(blacked);
                ocrResult.text = tessApi.getUTF8Text().trim();
                // meanConfidence is on Tesseract's 0 to 100 scale.
                ocrResult.confidence = tessApi.meanConfidence();
                ocrResult.success = true;
                // clear drops the image and the recognition results so the next call starts from a
                // clean engine.
                tessApi.clear();
                graySpread.recycle();
                blacked.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                tessApi.clear();
            }
            pix.recycle();
            bitmap.recycle();
            long end = System.currentTimeMillis();
            // Integer division truncates, so 2500 ms is logged as 2 seconds.
            long time = (end - start) / 1000;
            Log.d("OCRScanner", "Time spent in TESSERACT: " + time + " Seconds");
        }
        return ocrResult;
    }


    @Override
    public void close() {
        // tessApi keeps the ended instance and initialized stays true, so recognize must not be
        // called after close.
        if (tessApi != null) {
            tessApi.end();
        }
    }


    /**
     * Until a run completes, text is null, confidence is 0 and success is false.
     */
    public static class OcrResult {
        public String text;
        public int confidence;
        public boolean success;
    }



}
