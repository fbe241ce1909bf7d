/*
 * Root settings page loaded from XML. As settings are bound, only the contact and reset entries
 * get click handling.
 */
package com.sysator.aicapture.settings.fragments;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.capture.PreferenceHandler;

import com.sysator.aicapture.R;

import listeners.CaptureListener;

import settings.BaseSettingsFragment;
import settings.CaptureKey;
import app.settings2.SettingInfo;

/**
 * Main view for views' preferences settings
 */
public class MainSettingsFragment extends BaseSettingsFragment {

    public AlertDialog confirmDialog;

    @Override public final void onBindKey(String rootKey) {
        setPreferencesFromResource(R.xml.xml_prefs_root_main, rootKey);
    }

    @Override public final String getTitle() {
        return getString(R.string.prefs_main_title);
    }

    @Override public final void onSettingBound(Preference pref, SettingInfo<CaptureKey> info){
        Preference.OnPreferenceClickListener pc;
        // CONTACT and RESET_SETTINGS get different listeners. Any other key returns early and
        // keeps the preference's default click behavior.
        if (info.key == CaptureKey.CONTACT) {
            pc = new PreferenceHandler(2, this);
        } else if (info.key == CaptureKey.RESET_SETTINGS) {
            pc = new CaptureListener(this);
        } else {
            return;
        }
        pref.setOnPreferenceClickListener(pc);
    }
}
