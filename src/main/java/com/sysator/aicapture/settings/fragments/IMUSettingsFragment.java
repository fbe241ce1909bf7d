/*
 * Configures the IMU stream page on top of ChannelListSettingsFragment, with one checkbox per IMU
 * sensor and two sliders for sample rate and maximum latency. Standard sensor types go to a
 * primary group and the rest to a secondary group. The groups register themselves in declaration
 * order, primary first, and each group shows its inactive summary when no sensor was added to it.
 * The base class calls populateChannelPreferences after creating the group categories and calls
 * addExtraPreferences after choosing their summaries, so the sliders sit below both groups.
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

public class IMUSettingsFragment extends ChannelListSettingsFragment {

    public final ChannelGroup primaryChannelGroup =
        new ChannelGroup(
                CaptureKey.CAPTURE_SENSOR_CHANNEL_LIST_PRIMARY,
                R.string.prefs_capture_sensor_channels_title);
    public final ChannelGroup secondaryChannelGroup;

    public IMUSettingsFragment() {
        super(
                CaptureKey.CAPTURE_IMU_ENABLED,
                R.drawable.outline_compass_calibration_24,
                R.string.prefs_capture_imu_summary);
        this.primaryChannelGroup.activeSummaryResId = R.string.fragment_prefs_sensor_channels_active;
        this.primaryChannelGroup.inactiveSummaryResId = R.string.fragment_prefs_imu_inactive;

        this.secondaryChannelGroup = new ChannelGroup(
                CaptureKey.CAPTURE_SENSOR_CHANNEL_LIST_SECONDARY,
                R.string.prefs_capture_sensor_channels_extra_title);
        this.secondaryChannelGroup.activeSummaryResId = R.string.
                fragment_prefs_sensor_channels_active;
        this.secondaryChannelGroup.inactiveSummaryResId = R.string.
                fragment_prefs_imu_extra_inactive;
    }

    @Override public final void populateChannelPreferences() {
        Set<Integer> hardwareListSet = SensorHardwareInfo.sensorTypesWithHardware;

        for (SensorInfo sensor: SensorHardwareInfo.Holder.instance.imuGroup.sortedSensors) {
            // Sensors are taken in the order of sortedSensors, which sets the checkbox order
            // within each group.
            ChannelGroup group = sensor.type.standard
                    ? primaryChannelGroup : secondaryChannelGroup;
            Context context = group.category.getContext();

            Preference preference = new CheckBoxPreference(context, null);
            // The sensor's unique name is part of the key, so each sensor keeps its own enable
            // setting.
            preference.setKey(SettingsManagerBase.keyName(
                    CaptureKey.CAPTURE_IMU_CHANNEL__ENABLED, sensor.uniqueName));
            // The title is the format string filled in with the sensor type's display name.
            preference.setTitle(context.getString(R.string.pref_checkbox_sensor_title, sensor.type.displayName));
            // Hardware name and vendor on two lines, so sensors of the same type can be told
            // apart.
            String summary = sensor.sensor.getName()
                + "\n"
                + sensor.sensor.getVendor();
            preference.setSummary(summary);
            group.category.addPreference(preference);
        }
    }

    @Override
    public final void addExtraPreferences(PreferenceScreen screen) {
        Context context = screen.getContext();

        // Sample rate runs from 5 to 500 in steps of 5. The value is stored only when the user
        // releases the thumb, not while dragging.
        SeekBarPreference preference = new SeekBarPreference(context, null);
        CaptureKey key = CaptureKey.CAPTURE_IMU_SAMPLE_RATE;
        preference.setKey(key.name());
        preference.setIcon(R.drawable.outline_timer_10_24);
        preference.setTitle(R.string.prefs_capture_sample_rate_title);
        preference.setSummary(R.string.prefs_capture_sample_rate_summary);
        preference.setMin(5);
        preference.setMax(500);
        preference.setSeekBarIncrement(5);
        preference.setShowSeekBarValue(true);
        preference.setUpdatesContinuously(false);

        // Applied to the sample rate slider only. The latency slider below is added without it.
        DisplayPreferenceUtils.apply(preference);
        screen.addPreference(preference);

        preference = new SeekBarPreference(context, null);
        // Maximum latency runs from 0 to 20 in steps of 1 and, like the sample rate, is stored
        // under the enum constant's name.
        key = CaptureKey.CAPTURE_IMU_MAX_LATENCY;
        preference.setKey(key.name());
        preference.setIcon(R.drawable.outline_device_thermostat_24);
        preference.setTitle(R.string.prefs_capture_max_latency_title);
        preference.setSummary(R.string.prefs_capture_max_latency_summary);
        preference.setMin(0);
        preference.setMax(20);
        preference.setSeekBarIncrement(1);
        preference.setShowSeekBarValue(true);
        preference.setUpdatesContinuously(false);

        screen.addPreference(preference);
    }

    @Override public final String getTitle() {
        return getString(R.string.prefs_capture_imu_title);
    }
}
