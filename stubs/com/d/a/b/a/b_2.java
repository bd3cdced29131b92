// Stand-in for the image loader's fail reason (obfuscated name a.b_2): the real
// universal-image-loader FailReason.
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b_2 extends FailReason {
    public b_2(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
