/*
 * Keeps the Video page's dependent rows in step with a controlling setting. onPreferenceChange
 * passes each new value to apply, which sets row visibility on the fragment, and the change is
 * always accepted. apply is public, so it can also be called with a stored value.
 */
package listeners;

import androidx.preference.Preference;

import com.sysator.aicapture.settings.fragments.VideoSettingsFragment;

import app.settings.ExposureMode;

/**
 * Shows the Video page's controls that fit a mode: kind 0 takes the exposure mode, kind 1 the
 * manual white balance switch and any other kind the manual focus switch.
 */
public final class VideoPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final VideoSettingsFragment fragment;
    public final int kind;

    public VideoPreferenceListener(VideoSettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        apply(newValue);
        return true;
    }

    public void apply(Object obj) {
        VideoSettingsFragment videoSettingsFragment = fragment;
        if (kind == 0) {
            // The OEM mode only takes a bias, manual exposure its fixed values, and the two
            // histogram modes their nominal values and limits.
            ExposureMode mode = (ExposureMode) obj;
            // Traced for AUTO_SHUTTER_PRI: histogram is true and manual is false. The bias,
            // nominal and maximum time, maximum sensitivity, maximum boost and tolerance rows
            // show. The low time row stays hidden because it shows only for AUTO_SHUTTER_MIN.
            boolean manual = mode == ExposureMode.MANUAL;
            boolean histogram = mode == ExposureMode.AUTO_SHUTTER_PRI || mode == ExposureMode.AUTO_SHUTTER_MIN;
            videoSettingsFragment.exposureBias.setVisible(!manual);
            videoSettingsFragment.exposureTimeLow.setVisible(mode == ExposureMode.AUTO_SHUTTER_MIN);
            videoSettingsFragment.exposureTimeNom.setVisible(manual || histogram);
            videoSettingsFragment.exposureTimeMax.setVisible(histogram);
            videoSettingsFragment.sensitivityNom.setVisible(manual);
            videoSettingsFragment.sensitivityMax.setVisible(histogram);
            videoSettingsFragment.sensitivityBoostNom.setVisible(manual);
            videoSettingsFragment.sensitivityBoostMax.setVisible(histogram);
            videoSettingsFragment.exposureTolerance.setVisible(histogram);
            return;
        }
        // A null value counts as false instead of being unboxed, which would throw
        // NullPointerException.
        boolean bl = obj != null && (Boolean) obj;
        // Only the controlled row changes here; the switch row itself is not touched.
        if (kind == 1) {
            videoSettingsFragment.whiteBalanceMode.setVisible(bl);
        } else {
            videoSettingsFragment.focusDistance.setVisible(bl);
        }
    }
}
