/*
 * Preference that stores a ScaleMode constant; the enum class returned here drives the option list
 * and the parsing and serializing done in EnumSerialPreference.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.ScaleMode;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class PreviewModePreference extends EnumSerialPreference<ScaleMode> {
    public PreviewModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewModePreference(Context context) {
        super(context);
    }

    @Override
    public final Class<ScaleMode> getEnumClass() {
        return ScaleMode.class;
    }
}
