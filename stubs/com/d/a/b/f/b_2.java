// Stand-in for the image loader's progress listener (obfuscated name f.b_2; the real
// universal-image-loader ImageLoadingProgressListener).
package com.d.a.b.f;

import android.view.View;

public interface b_2 {
    void a(String imageUri, View view, int current, int total);
}
