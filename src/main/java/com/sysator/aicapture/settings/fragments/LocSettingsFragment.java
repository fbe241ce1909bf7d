/*
 * Loads the location page from XML. When the location enable switch is bound, its summary comes
 * from the EnableListener holder instance, and other settings keep their XML summaries.
 */
package com.sysator.aicapture.settings.fragments;

import androidx.preference.Preference;

import com.sysator.aicapture.R;

import settings.BaseSettingsFragment;
import settings.CaptureKey;
import app.settings2.SettingInfo;
import toggles.EnableListener;

public class LocSettingsFragment extends BaseSettingsFragment {
    @Override public final void onBindKey(String rootKey) {
        setPreferencesFromResource(R.xml.xml_prefs_location, rootKey);
    }
    @Override public final String getTitle() {
        return getString(R.string.prefs_location_title);
    }
    @Override public final void onSettingBound(Preference pref, SettingInfo<CaptureKey> info) {
        if (info.key == CaptureKey.CAPTURE_LOC_ENABLED) {
            pref.setSummaryProvider(EnableListener.Holder.instance);
        }
    }
}
