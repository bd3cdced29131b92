// Stand-in for the material-dialogs library's MaterialDialog (obfuscated name f, not served): a
// dialog showing a custom view, made by the builder f.a_2; h() is the custom view.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

public class f extends Dialog {
    private final View customView;

    f(a_2 builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        customView = builder.customView;
        setCancelable(builder.cancelable);
        if (customView != null) {
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(builder.context);
                scroll.addView(customView);
                setContentView(scroll);
            } else {
                setContentView(customView);
            }
        }
    }

    /** The custom view. */
    public View h() {
        return customView;
    }

    /** Builder (obfuscated name a_2). */
    public static class a_2 {
        final Context context;
        View customView;
        boolean wrapInScrollView;
        boolean cancelable = true;

        public a_2(Context context) {
            this.context = context;
        }

        /** The custom view, inflated from the layout. */
        public a_2 a(int layoutRes, boolean wrapInScrollView) {
            this.customView = LayoutInflater.from(context).inflate(layoutRes, null);
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** Cancelable. */
        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Builds the dialog. */
        public f b() {
            return new f(this);
        }
    }
}
