/*
 * Declares a preference whose selectable values are the VibrationMode enum constants;
 * EnumSerialPreference does all reading, writing and display, and the three constructors pass on
 * the inflation arguments it accepts unchanged.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.VibrationMode;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class AudioRestrictionPreference extends EnumSerialPreference<VibrationMode> {
    public AudioRestrictionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AudioRestrictionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRestrictionPreference(Context context) {
        super(context);
    }

    @Override
    public final Class<VibrationMode> getEnumClass() {
        return VibrationMode.class;
    }
}
