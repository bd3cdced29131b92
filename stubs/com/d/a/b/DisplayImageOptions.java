// Stand-in for the image loader's display options under the app's obfuscated package name;
// it carries the real universal-image-loader options the calls are handed on with.
package com.d.a.b;

public class DisplayImageOptions {
    public final com.nostra13.universalimageloader.core.DisplayImageOptions options;

    public DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        this.options = options;
    }
}
