// Stand-in for the multiple-image-select library's image model (obfuscated name c.b_2, not
// served): one chosen image; field c is its file path.
package com.darsh.multipleimageselect.c;

import android.os.Parcel;
import android.os.Parcelable;

public class b_2 implements Parcelable {
    /** The image's file path. */
    public String c;

    public b_2(String path) {
        this.c = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(c);
    }

    public static final Creator<b_2> CREATOR = new Creator<b_2>() {
        @Override
        public b_2 createFromParcel(Parcel source) {
            return new b_2(source.readString());
        }

        @Override
        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };
}
