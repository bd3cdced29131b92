/*
 * Runs the image-processing singletons on bitmaps built in memory under Robolectric's native
 * graphics. It checks what DocumentDetector returns when there is no page edge to find, and that
 * ImageEnhancer returns a new bitmap and leaves its input alone.
 */
package com.galmetor.sds.document.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentDetectorTest {

    @Test
    public void noPageGivesTheWholePictureAndLeavesItAlone() {
        Bitmap flat = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(120, 120, 120));
        // A flat gray picture has no page edge, so the corners of the whole 300x200 image come
        // back as x,y pairs, clockwise from the top-left. The bitmap must still be usable and
        // unchanged afterwards.
        assertArrayEquals(new double[]{0, 0, 300, 0, 300, 200, 0, 200},
                DocumentDetector.getInstance().detect(flat), 0);
        assertFalse(flat.isRecycled());
        assertEquals(Color.rgb(120, 120, 120), flat.getPixel(150, 100));
    }

    @Test
    public void enhancerReturnsANewPictureAndDetailsSmooth() {
        Bitmap src = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        src.setPixel(20, 20, Color.BLACK);
        // With 100 as the last argument, the single black pixel on white is blended with its
        // neighbours until its red channel is above 200. With 0 it stays pure black, and the
        // source bitmap keeps its black pixel either way.
        Bitmap smooth = ImageEnhancer.getInstance().applyEffects(src, 0, 0, 0, 100);
        assertNotSame(src, smooth);
        assertEquals(Color.BLACK, src.getPixel(20, 20));
        assertTrue(Color.red(smooth.getPixel(20, 20)) > 200);
        assertEquals(Color.BLACK, ImageEnhancer.getInstance().applyEffects(src, 0, 0, 0, 0).getPixel(20, 20));
    }
}
