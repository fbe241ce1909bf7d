/*
 * Loads the about page from its XML resource and fills in summaries for build and device entries
 * as each setting is bound. Build entries get fixed text compiled into the class. Device entries
 * are read from the DeviceInfo holder instance.
 */
package com.sysator.aicapture.settings.fragments;

import androidx.preference.Preference;

import com.sysator.aicapture.R;

import app.hardware.DeviceInfo;
import settings.BaseSettingsFragment;
import settings.CaptureKey;
import app.settings2.SettingInfo;

public class AboutSettingsFragment extends BaseSettingsFragment {
    @Override public final void onBindKey(String rootKey) {
        setPreferencesFromResource(R.xml.xml_prefs_about, rootKey);
    }

    @Override public final String getTitle() {
        return getString(R.string.prefs_about_title);
    }

    @Override public final void onSettingBound(Preference pref, SettingInfo<CaptureKey> info) {
        // summaries for build and device information, matched by key ordinal
        String summary;
        // Matching on ordinal ties each case to the position of a CaptureKey constant. Inserting
        // or reordering constants in that enum shifts which preference receives which summary.
        switch (info.key.ordinal()) {
            case 59:
                summary = "1.3";
                break;
            case 60:
                summary = Integer.toString(4);
                break;
            case 61:
                summary = "Git commit: e2391d1 (tags/v4^0)\nGit stamp: 2024-07-21 15:39:44 +0200\nChanges: 2 files changed, 9 insertions(+), 1 deletion(-)";
                break;
            case 62:
                summary = "2024-07-21 16:03:03 +0200";
                break;
            case 63:
                summary = DeviceInfo.Holder.instance.model;
                break;
            case 64:
                summary = DeviceInfo.Holder.instance.deviceName;
                break;
            case 65:
                summary = DeviceInfo.Holder.instance.osVersion;
                break;
            case 66:
                summary = DeviceInfo.Holder.instance.androidId;
                break;
            // Any other key keeps whatever summary the XML gave it.
            default:
                return;
        }
        pref.setSummary(summary);
    }
}
