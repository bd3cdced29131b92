package com.galmetor.sds.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifUtilsTest {

    @Test
    public void rotationComesFromTheOrientationTag() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getFilesDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(0, ExifUtils.getExifRotation(context, photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        assertEquals(270, ExifUtils.getExifRotation(context, photo.getPath()));
        assertEquals(0, ExifUtils.getExifRotation(context, new File(context.getFilesDir(), "none.jpg").getPath()));
    }
}
