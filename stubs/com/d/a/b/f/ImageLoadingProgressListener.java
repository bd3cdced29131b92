// Stand-in for the image loader's progress listener under the app's obfuscated package name
// (the real universal-image-loader ImageLoadingProgressListener).
package com.d.a.b.f;

import android.view.View;

public interface ImageLoadingProgressListener {
    void onProgressUpdate(String imageUri, View view, int current, int total);
}
