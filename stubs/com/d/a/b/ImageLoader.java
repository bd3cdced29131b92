// Stand-in for the image loader under the app's obfuscated package name: every call is handed on
// to the real universal-image-loader (com.nostra13.universalimageloader.core.ImageLoader).
package com.d.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.d.a.b.f.ImageLoadingProgressListener;
import com.d.a.b.f.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class ImageLoader {

    public static ImageLoader getInstance() {
        return d_2.a();
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options) {
        show(uri, view, options, null, null);
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options,
                             SimpleImageLoadingListener listener, final ImageLoadingProgressListener progress) {
        show(uri, view, options, listener, progress == null ? null : new com.d.a.b.f.b_2() {
            @Override
            public void a(String imageUri, View v, int current, int total) {
                progress.onProgressUpdate(imageUri, v, current, total);
            }
        });
    }

    /** The real loader; set up with its default configuration on first use if the app has not. */
    static com.nostra13.universalimageloader.core.ImageLoader real(View view) {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited() && view != null) {
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        }
        return loader;
    }

    void show(String uri, ImageView view, DisplayImageOptions options,
              final com.d.a.b.f.a_2 listener, final com.d.a.b.f.b_2 progress) {
        real(view).displayImage(uri, view, options == null ? null : options.options,
                listener == null ? null : new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View v) {
                        listener.a(imageUri, v);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                        listener.a(imageUri, v, new com.d.a.b.a.b_2(failReason));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                        listener.a(imageUri, v, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View v) {
                        listener.b(imageUri, v);
                    }
                },
                progress == null ? null : new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View v, int current, int total) {
                        progress.a(imageUri, v, current, total);
                    }
                });
    }
}
