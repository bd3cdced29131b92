// Stand-in for the image loader (obfuscated name d_2): getInstance a(), displayImage a(...),
// clear memory/disk cache c()/e(), memory/disk cache d()/b() with remove b(key); handed on to the
// real universal-image-loader.
package com.d.a.b;

import android.widget.ImageView;

public class d_2 extends ImageLoader {
    private static final d_2 INSTANCE = new d_2();

    /** A cache of loaded images: b(key) removes the entry for that image uri. */
    public interface Cache {
        void b(String key);
    }

    public static d_2 a() {
        return INSTANCE;
    }

    public void a(String uri, ImageView view, c_2 options) {
        show(uri, view, options, null, null);
    }

    public void a(String uri, ImageView view, c_2 options, com.d.a.b.f.a_2 listener, com.d.a.b.f.b_2 progress) {
        show(uri, view, options, listener, progress);
    }

    /** Clears the memory cache. */
    public void c() {
        if (real(null).isInited()) real(null).clearMemoryCache();
    }

    /** Clears the disk cache. */
    public void e() {
        if (real(null).isInited()) real(null).clearDiskCache();
    }

    /** The memory cache. */
    public Cache d() {
        return new Cache() {
            @Override
            public void b(String key) {
                if (real(null).isInited()) real(null).getMemoryCache().remove(key);
            }
        };
    }

    /** The disk cache. */
    public Cache b() {
        return new Cache() {
            @Override
            public void b(String key) {
                if (real(null).isInited()) real(null).getDiskCache().remove(key);
            }
        };
    }
}
