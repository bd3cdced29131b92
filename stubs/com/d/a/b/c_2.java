// Stand-in for the image loader's display options (obfuscated name c_2): the real
// universal-image-loader DisplayImageOptions it is built from does the work.
package com.d.a.b;

public class c_2 extends DisplayImageOptions {
    public c_2(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        super(options);
    }
}
