// Stand-in for the image loader's do-nothing listener under the app's obfuscated package name
// (the real universal-image-loader SimpleImageLoadingListener).
package com.d.a.b.f;

public class SimpleImageLoadingListener extends c_2 {
}
