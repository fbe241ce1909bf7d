/*
 * Preference that keeps a WhiteBalance constant. It only tells EnumSerialPreference which enum to
 * use, so choice listing, stored-string parsing and saving follow the base class.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

import app.settings.WhiteBalance;

public class WhiteBalanceModePreference extends EnumSerialPreference<WhiteBalance> {
    public WhiteBalanceModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WhiteBalanceModePreference(Context context) {
        super(context);
    }

    @Override
    public final Class<WhiteBalance> getEnumClass() {
        return WhiteBalance.class;
    }
}
