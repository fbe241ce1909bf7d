/*
 * Preference whose value is one LocationProvider constant. Only the enum class is chosen here;
 * parsing, storing through the settings registry or shared preferences, and summary display come
 * from EnumSerialPreference and EnumPreference.
 */
package com.sysator.aicapture.settings.serial;

import android.content.Context;
import android.util.AttributeSet;

import app.settings.LocationProvider;

import com.sysator.androidp.settings.serial.EnumSerialPreference;

public class LocationTypePreference extends EnumSerialPreference<LocationProvider> {
    public LocationTypePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationTypePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationTypePreference(Context context) {
        super(context);
    }

    @Override
    public final Class<LocationProvider> getEnumClass() {
        return LocationProvider.class;
    }
}
