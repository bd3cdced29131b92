// Stand-in for the image loader's loading listener (obfuscated name f.a_2; the real
// universal-image-loader ImageLoadingListener): started, failed, complete, cancelled.
package com.d.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

public interface a_2 {
    void a(String imageUri, View view);

    void a(String imageUri, View view, com.d.a.b.a.b_2 failReason);

    void a(String imageUri, View view, Bitmap loadedImage);

    void b(String imageUri, View view);
}
