/*
 * Preference that holds a VideoMaxResolution constant, giving EnumSerialPreference the enum class
 * it needs to list the choices and to parse and serialize the stored value.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.VideoMaxResolution;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class MaxPreviewSizePreference extends EnumSerialPreference<VideoMaxResolution> {
    public MaxPreviewSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxPreviewSizePreference(Context context) {
        super(context);
    }

    @Override
    public final Class<VideoMaxResolution> getEnumClass() {
        return VideoMaxResolution.class;
    }
}
