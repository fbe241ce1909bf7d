/*
 * Shows the stream selection screen and gives some stream switches a summary: a count of enabled
 * channels for camera and sensor groups, or the chosen provider for location. onSettingBound picks
 * a summary provider for each bound setting. Each provider first checks the switch's enabled and
 * checked state in StreamSummaryProvider and only then calls its buildSummary. That method reads
 * per-channel booleans or a serial value from the fragment's store, which the inner provider
 * classes share with the fragment.
 */
package com.sysator.aicapture.settings.fragments;

import android.content.Context;
import android.content.res.Resources;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.sysator.aicapture.R;

import app.hardware.CameraInfo;
import app.hardware.CameraInfo2;
import app.hardware.SensorHardwareInfo;
import app.hardware.SensorInfo;
import app.hardware.SensorSummary;
import app.settings.LocationProvider;
import settings.BaseSettingsFragment;
import settings.CaptureKey;
import app.settings2.SettingInfo;
import app.settings2.SettingsManagerBase;

import java.util.List;

public class SelectStreamsSettingsFragment extends BaseSettingsFragment {

	/**
	 * provideSummary is final, so every subclass keeps the same disabled and inactive texts and
	 * only supplies the text for an enabled, checked switch.
	 */
	public abstract static class StreamSummaryProvider implements Preference.SummaryProvider<Preference> {
		@Override
		public final CharSequence provideSummary(Preference preference) {
			// The cast means a provider may only be attached to a TwoStatePreference; any other
			// Preference type fails here with a ClassCastException.
			TwoStatePreference mainSwitch = (TwoStatePreference) preference;
			Context context = mainSwitch.getContext();
			// When isEnabled() is false the disabled text wins outright; otherwise isChecked() chooses between the
			// subclass summary and the inactive text.
			return !mainSwitch.isEnabled()
					? context.getString(R.string.settings_stream_disabled)
					: mainSwitch.isChecked()
					? buildSummary(mainSwitch)
					: context.getString(R.string.settings_stream_inactive);
		}

		/**
		 * Called only while the switch is both enabled and checked.
		 */
		public abstract String buildSummary(TwoStatePreference mainSwitch);
	}

	public final class GroupSummary extends StreamSummaryProvider {
		public final List<CameraInfo2> channels;
		public final CaptureKey setting;
		public final int pluralRes;

		public GroupSummary(List<CameraInfo2> channels, CaptureKey setting, int pluralRes) {
			this.channels = channels;
			this.setting = setting;
			this.pluralRes = pluralRes;
		}

		@Override
		public final String buildSummary(TwoStatePreference mainSwitch) {
			// Example: three channels whose flags read true, false, true give numEnabled 2; an
			// empty channel list gives 0, and the text is formatted for a count of 0.
			int numEnabled = 0;
			for (CameraInfo2 channel : channels) {
				if (store.getBoolean2(store.getBooleanSubkey(setting, channel.id))) {
					numEnabled += 1;
				}
			}
			Resources res = mainSwitch.getContext().getResources();
			// numEnabled is passed twice: once to choose the plural form and once as the format
			// argument printed in the text.
			return res.getQuantityString(pluralRes, numEnabled, numEnabled);
		}
	}

	/**
	 * Same count as GroupSummary, but over a sensor group's sortedSensors keyed by each sensor's
	 * uniqueName, and always formatted with the sensors plural.
	 */
	public final class SensorChannelSummary extends StreamSummaryProvider {
		public final SensorSummary channelSet;
		public final CaptureKey setting;

		public SensorChannelSummary(SensorSummary channelSet, CaptureKey setting) {
			this.channelSet = channelSet;
			this.setting = setting;
		}

		@Override
		public final String buildSummary(TwoStatePreference mainSwitch) {
			int numEnabled = 0;
			for (SensorInfo channel : channelSet.sortedSensors) {
				if (store.getBoolean2(store.getBooleanSubkey(setting, channel.uniqueName))) {
					numEnabled += 1;
				}
			}
			Resources res = mainSwitch.getContext().getResources();
			return res.getQuantityString(R.plurals.settings_streams_num_sensors, numEnabled, numEnabled);
		}
	}

	public final class LocationSummary extends StreamSummaryProvider {
		@Override
		public final String buildSummary(TwoStatePreference mainSwitch) {
			Context context = mainSwitch.getContext();
			SettingsManagerBase store = SelectStreamsSettingsFragment.this.store;
			// The stored provider's labelResId is resolved to text first and then inserted as the
			// argument of the enabled-location string.
			LocationProvider type = (LocationProvider) store.getSerial(CaptureKey.CAPTURE_LOC_TYPE, LocationProvider.class);
			return context.getString(R.string.settings_stream_enabled_loc, context.getString(type.labelResId));
		}
	}

	@Override
	public final void onBindKey(String key) {
		setPreferencesFromResource(R.xml.select_streams_settings, key);
	}

	@Override
	public final String getTitle() {
		return getString(R.string.settings_streams_title);
	}

	/**
	 * Attaches a provider only for the six ordinals handled below; every other bound setting keeps
	 * whatever summary it already had. The channel lists and sensor groups are read from the
	 * holders once, here at bind time, and kept by the provider for every later summary.
	 */
	@Override
	public final void onSettingBound(Preference preference, SettingInfo<CaptureKey> settingInfo) {
		// cases are ordinals of the bound setting key
		switch (settingInfo.key.ordinal()) {
			case 13: {
				List<CameraInfo2> channelList = CameraInfo.Holder.instance.videoChannels;
				CaptureKey key = CaptureKey.CAPTURE_VIDEO_CHANNEL__ENABLED;
				preference.setSummaryProvider(new GroupSummary(channelList, key, R.plurals.settings_streams_num_video_channels));
			} break;
			case 38: {
				List<CameraInfo2> channelList = CameraInfo.Holder.instance.depthChannels;
				CaptureKey key = CaptureKey.CAPTURE_DEPTH_CHANNEL__ENABLED;
				preference.setSummaryProvider(new GroupSummary(channelList, key, R.plurals.settings_streams_num_channels));
			} break;
			case 40: {
				preference.setSummaryProvider(new LocationSummary());
			} break;
			case 44: {
				SensorSummary channelSet = SensorHardwareInfo.Holder.instance.imuGroup;
				CaptureKey key = CaptureKey.CAPTURE_IMU_CHANNEL__ENABLED;
				preference.setSummaryProvider(new SensorChannelSummary(channelSet, key));
			} break;
			case 49: {
				SensorSummary channelSet = SensorHardwareInfo.Holder.instance.poseGroup;
				CaptureKey key = CaptureKey.CAPTURE_POSE_CHANNEL__ENABLED;
				preference.setSummaryProvider(new SensorChannelSummary(channelSet, key));
			} break;
			case 54: {
				SensorSummary channelSet = SensorHardwareInfo.Holder.instance.otherGroup;
				CaptureKey key = CaptureKey.CAPTURE_OTHER_CHANNEL__ENABLED;
				preference.setSummaryProvider(new SensorChannelSummary(channelSet, key));
			} break;
		}
	}
}
