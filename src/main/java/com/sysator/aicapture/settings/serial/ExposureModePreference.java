/*
 * Settings preference for an ExposureMode choice: it supplies the enum class, and
 * EnumSerialPreference turns stored text into a constant and back and keeps the shown value in
 * sync.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.ExposureMode;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class ExposureModePreference extends EnumSerialPreference<ExposureMode> {
    public ExposureModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExposureModePreference(Context context) {
        super(context);
    }

    @Override
    public final Class<ExposureMode> getEnumClass() {
        return ExposureMode.class;
    }
}
