/*
 * Builds the capture settings page from XML and adjusts two entries as they are bound. The stream
 * selection gets a CaptureListener as its summary provider, and the camera audio restriction entry
 * is greyed out on older Android versions.
 */
package com.sysator.aicapture.settings.fragments;

import android.os.Build;

import androidx.preference.Preference;

import com.sysator.aicapture.R;

import listeners.CaptureListener;
import settings.BaseSettingsFragment;
import settings.CaptureKey;
import app.settings2.SettingInfo;

public class CaptureSettingsFragment extends BaseSettingsFragment
{
    @Override public final void onBindKey(String rootKey) {
        setPreferencesFromResource(R.xml.xml_prefs_root_capture, rootKey);
    }

    @Override public final String getTitle() {
        return getString(R.string.prefs_capture_title);
    }

    @Override public final void onSettingBound(Preference pref, SettingInfo<CaptureKey> info) {
        if (info.key == CaptureKey.CAPTURE_SELECT_STREAMS) {
            // The provider computes the summary itself, replacing any static summary from the XML.
            pref.setSummaryProvider(new CaptureListener(this));
        } else if (info.key == CaptureKey.CAPTURE_CAMERA_AUDIO_RESTRICTION) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // disabled below api-level 30
                pref.setEnabled(false);
            }
        }
    }
}
