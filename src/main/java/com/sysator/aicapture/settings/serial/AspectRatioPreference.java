/*
 * Declares a settings-screen preference that stores an AspectRatio value, reusing all loading,
 * saving and summary logic of EnumSerialPreference and only naming the enum type it handles.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.AspectRatio;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class AspectRatioPreference extends EnumSerialPreference<AspectRatio> {
    public AspectRatioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioPreference(Context context) {
        super(context);
    }

    @Override
    public final Class<AspectRatio> getEnumClass() {
        return AspectRatio.class;
    }
}
