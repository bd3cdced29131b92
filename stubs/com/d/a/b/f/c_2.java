// Stand-in for the image loader's listener that does nothing on any event (obfuscated name f.c_2;
// the real universal-image-loader SimpleImageLoadingListener).
package com.d.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

public class c_2 implements a_2 {
    @Override
    public void a(String imageUri, View view) {
    }

    @Override
    public void a(String imageUri, View view, com.d.a.b.a.b_2 failReason) {
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void b(String imageUri, View view) {
    }
}
