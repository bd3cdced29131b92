/*
 * Adds no behaviour to EditTextPreference: both constructors only pass their arguments on. The
 * settings XML gets a distinct type, while the text is stored as any EditTextPreference stores it.
 */
package com.galmetor.sds.frontend.MainActivity.SettingsFragment;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The app password (key System_Protect): an empty text means no protection. The value is kept
 * under the same key LocalSettings.getSystemProtect reads.
 */
public class ProtectionEditTextPreference extends EditTextPreference {

    public ProtectionEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProtectionEditTextPreference(Context context) {
        super(context);
    }
}
