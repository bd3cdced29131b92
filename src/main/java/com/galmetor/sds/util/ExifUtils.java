/*
 * Maps a picture's EXIF orientation tag to the clockwise rotation that makes it upright.
 */
package com.galmetor.sds.util;

import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /**
     * Degrees (0, 90, 180 or 270) the picture at path must be turned clockwise to stand upright,
     * from its EXIF orientation; 0 when the file has none or can't be read.
     */
    public static int getExifRotation(Context context, String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL and falls to 0. Mirrored and transposed
            // orientations also give 0, because only the three pure rotations are mapped. For
            // example, ORIENTATION_ROTATE_270 gives 270.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that can't be opened or parsed also gives 0, so callers draw the picture
            // unrotated.
            return 0;
        }
    }
}
