package com.sysator.aicapture.settings.fragments;

import com.sysator.aicapture.R;

import settings.BaseSettingsFragment;

/**
 * Settings come entirely from the XML resource; no key gets extra handling.
 */
public class GallerySettingsFragment extends BaseSettingsFragment {

    /// Returns title to show for this fragment.
    @Override public final String getTitle() {
        return getString(R.string.prefs_gallery_title);
    }
    /** Loads the preference screen from its XML resource. */
    @Override public final void onBindKey(String rootKey) {
        setPreferencesFromResource(R.xml.xml_prefs_gallery, rootKey);
    }
}
