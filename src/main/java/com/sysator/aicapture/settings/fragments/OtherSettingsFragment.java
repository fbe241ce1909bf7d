/*
 * Configures the page for the remaining sensor stream on top of ChannelListSettingsFragment. It
 * has a single channel group with one checkbox per sensor in the other group, plus sliders for
 * sample rate and maximum latency. With only one group there is no standard/extra split, so every
 * sensor lands in the same category. The base class calls populateChannelPreferences once the
 * category exists and adds the sliders after the group summary is chosen.
 */
package com.sysator.aicapture.settings.fragments;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import com.sysator.aicapture.R;

import java.util.Set;

import app.hardware.SensorInfo;
import app.hardware.SensorHardwareInfo;
import app.settings2.SettingsManagerBase;
import settings.CaptureKey;
import util.DisplayPreferenceUtils;

public class OtherSettingsFragment extends ChannelListSettingsFragment {

    public final ChannelGroup channelGroup =
            new ChannelGroup(
                    CaptureKey.CAPTURE_STREAM_CHANNEL_LIST,
                    R.string.prefs_capture_other_channels_title);

    public OtherSettingsFragment() {
        super(
                CaptureKey.CAPTURE_OTHER_ENABLED,
                R.drawable.outline_all_inclusive_24,
                R.string.prefs_capture_other_summary);
        this.channelGroup.activeSummaryResId = R.string.fragment_prefs_other_channels_active;
        this.channelGroup.inactiveSummaryResId = R.string.fragment_prefs_other_inactive;
    }

    @Override public final void populateChannelPreferences() {
        // One context serves the whole loop, since every checkbox goes into the same category.
        Context context = channelGroup.category.getContext();

        Set<Integer> hardwareListSet = SensorHardwareInfo.sensorTypesWithHardware;

        // An empty sensor list leaves the category empty, which makes the base class show the
        // inactive summary.
        for (SensorInfo sensor: SensorHardwareInfo.Holder.instance.otherGroup.sortedSensors) {
            Preference preference = new CheckBoxPreference(context, null);
            // The sensor's unique name is part of the key, so each sensor keeps its own enable
            // setting.
            preference.setKey(SettingsManagerBase.keyName(
                    CaptureKey.CAPTURE_OTHER_CHANNEL__ENABLED, sensor.uniqueName));
            // The title is the format string filled in with the sensor type's display name, and
            // the summary below puts hardware name and vendor on separate lines.
            preference.setTitle(context.getString(R.string.pref_checkbox_sensor_title, sensor.type.displayName));
            String summary = sensor.sensor.getName()
                    + "\n"
                    + sensor.sensor.getVendor();
            preference.setSummary(summary);
            channelGroup.category.addPreference(preference);
        }
    }

    @Override
    public final void addExtraPreferences(PreferenceScreen screen) {
        Context context = screen.getContext();

        SeekBarPreference preference = new SeekBarPreference(context, null);
        CaptureKey key = CaptureKey.CAPTURE_OTHER_SAMPLE_RATE;
        preference.setKey(key.name());
        preference.setIcon(R.drawable.outline_timer_10_24);
        preference.setTitle(R.string.prefs_capture_other_sample_rate_title);
        preference.setSummary(R.string.prefs_capture_other_sample_rate_summary);
        // Sample rate runs from 1 to 100 in steps of 1, a narrower range than on the IMU and pose
        // pages. It is stored only when the user releases the thumb.
        preference.setMin(1);
        preference.setMax(100);
        preference.setSeekBarIncrement(1);
        preference.setShowSeekBarValue(true);
        preference.setUpdatesContinuously(false);

        DisplayPreferenceUtils.apply(preference);
        screen.addPreference(preference);

        preference = new SeekBarPreference(context, null);
        // Maximum latency runs from 0 to 10, half the range of the IMU and pose pages, and this
        // slider is added without the display adjustment applied to the sample rate slider.
        key = CaptureKey.CAPTURE_OTHER_MAX_LATENCY;
        preference.setKey(key.name());
        preference.setIcon(R.drawable.outline_device_thermostat_24);
        preference.setTitle(R.string.prefs_capture_other_max_latency_title);
        preference.setSummary(R.string.prefs_capture_other_max_latency_summary);
        preference.setMin(0);
        preference.setMax(10);
        preference.setSeekBarIncrement(1);
        preference.setShowSeekBarValue(true);
        preference.setUpdatesContinuously(false);

        screen.addPreference(preference);
    }

    @Override public final String getTitle() {
        return getString(R.string.prefs_capture_other_title);
    }
}
