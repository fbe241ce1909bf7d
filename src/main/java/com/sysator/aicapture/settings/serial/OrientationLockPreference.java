/*
 * Preference that lets an OrientationLock constant be chosen and stored. The constructors pass
 * inflation arguments through unchanged, and getEnumClass fixes the enum type that the base
 * classes use to list choices and parse saved text.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.OrientationLock;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class OrientationLockPreference extends EnumSerialPreference<OrientationLock> {
    public OrientationLockPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OrientationLockPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientationLockPreference(Context context) {
        super(context);
    }

    @Override
    public final Class<OrientationLock> getEnumClass() {
        return OrientationLock.class;
    }
}
