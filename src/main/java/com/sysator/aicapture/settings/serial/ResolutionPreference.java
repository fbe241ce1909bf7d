/*
 * Preference holding one VideoResolution constant. Everything beyond naming the enum class,
 * including persistence and summary text, is inherited from EnumSerialPreference.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

import app.settings.VideoResolution;

public class ResolutionPreference extends EnumSerialPreference<VideoResolution> {
    public ResolutionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResolutionPreference(Context context) {
        super(context);
    }

    @Override
    public final Class<VideoResolution> getEnumClass() {
        return VideoResolution.class;
    }
}
