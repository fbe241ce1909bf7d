/*
 * Builds the video settings page from two parts: one checkbox per video camera channel, sorted
 * into a physical or a logical group, and a fixed list of capture preferences for preview,
 * resolution, frame rate, bitrate, stabilization, exposure, focus and white balance.
 * populateChannelPreferences names each checkbox from whether the channel is logical, its diagonal
 * field of view and its lens facing, and builds its summary from ids, megapixels, apertures, FOV
 * and stabilization support. addExtraPreferences adds the fixed preferences in display order and
 * keeps some of them in fields. onBindingFinished then wires VideoPreferenceListener instances to
 * exposure mode, manual focus and manual white balance, so it must run after addExtraPreferences
 * or those fields are still null.
 */
package com.sysator.aicapture.settings.fragments;

import summaries.ManualFocusSummary;
import summaries.ManualWhiteBalanceSummary;

import listeners.VideoPreferenceListener;

import ui.PreferenceSections;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.hardware.CameraInfo;
import app.hardware.CameraInfo2;
import app.settings2.SettingsManagerBase;
import com.sysator.aicapture.R;
import com.sysator.aicapture.settings.serial.AspectRatioPreference;
import com.sysator.aicapture.settings.serial.ExposureModePreference;
import com.sysator.aicapture.settings.serial.MaxPreviewSizePreference;
import com.sysator.aicapture.settings.serial.PreviewModePreference;
import com.sysator.aicapture.settings.serial.ResolutionPreference;
import com.sysator.aicapture.settings.serial.WhiteBalanceModePreference;
import com.sysator.androidp.preferences.EnumPreference;
import settings.CaptureKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VideoSettingsFragment extends ChannelListSettingsFragment {

	/**
	 * Assigned together at the end of addExtraPreferences and null until then; onBindingFinished
	 * reads exposureMode, manualFocus and manualWhiteBalance from them.
	 */
	public SwitchPreferenceCompat manualWhiteBalance;
	public WhiteBalanceModePreference whiteBalanceMode;
	public ExposureModePreference exposureMode;
	public SeekBarPreference exposureBias;
	public SeekBarPreference exposureTimeLow;
	public SeekBarPreference exposureTimeNom;
	public SeekBarPreference exposureTimeMax;
	public SeekBarPreference sensitivityNom;
	public SeekBarPreference sensitivityMax;
	public SeekBarPreference sensitivityBoostNom;
	public SeekBarPreference sensitivityBoostMax;
	public SeekBarPreference exposureTolerance;
	public SwitchPreferenceCompat manualFocus;
	public SeekBarPreference focusDistance;

	@Override
	public final String getTitle() {
		return getString(R.string.settings_video_title);
	}

	/**
	 * Created by a field initializer, which runs after the super call and before the constructor
	 * body, so the body can already set its summary resource ids; the logical group is created
	 * inside the body instead.
	 */
	public final ChannelGroup physicalChannelList = new ChannelGroup(
			CaptureKey.CAPTURE_CAMERA_CHANNEL_LIST_PHYSICAL, R.string.settings_video_physical);
	public final ChannelGroup logicalChannelList;

	public VideoSettingsFragment() {
		super(CaptureKey.CAPTURE_VIDEO_ENABLED, R.drawable.video_camera, R.string.settings_video_desc);
		physicalChannelList.activeSummaryResId = R.string.settings_video_physical_summary;
		physicalChannelList.inactiveSummaryResId = R.string.settings_video_physical_empty;
		logicalChannelList = new ChannelGroup(
				CaptureKey.CAPTURE_CAMERA_CHANNEL_LIST_LOGICAL, R.string.settings_video_logical);
		logicalChannelList.activeSummaryResId = R.string.settings_video_logical_summary;
		logicalChannelList.inactiveSummaryResId = R.string.settings_video_logical_empty;
	}

	@Override
	public final void onBindingFinished() {
		// Each listener is applied once to its preference's current value before it is registered
		// as the change listener, so it starts from the stored value instead of waiting for the
		// first user change.
		VideoPreferenceListener listener = new VideoPreferenceListener(this, 0);
		listener.apply(exposureMode.value);
		exposureMode.setOnPreferenceChangeListener(listener);

		VideoPreferenceListener manualFocusListener = new VideoPreferenceListener(this, 2);
		manualFocusListener.apply(manualFocus.isChecked());
		manualFocus.setOnPreferenceChangeListener(manualFocusListener);

		VideoPreferenceListener whiteBalanceListener = new VideoPreferenceListener(this, 1);
		whiteBalanceListener.apply(manualWhiteBalance.isChecked());
		manualWhiteBalance.setOnPreferenceChangeListener(whiteBalanceListener);
	}

	@Override
	public final void populateChannelPreferences() {
		CameraInfo hardwareInfo = CameraInfo.Holder.instance;
		for (CameraInfo2 channel : hardwareInfo.videoChannels) {

			// The context comes from the chosen group's category, so each checkbox is created with
			// the context of the category it joins.
			ChannelGroup group = channel.noPhysicalIds ? physicalChannelList : logicalChannelList;
			Context context = group.category.getContext();

			CheckBoxPreference preference = new CheckBoxPreference(context, null);
			// The key is built from CAPTURE_VIDEO_CHANNEL__ENABLED and the channel id, the same
			// setting and id that GroupSummary in SelectStreamsSettingsFragment counts through
			// store.getBooleanSubkey.
			String channelKey = SettingsManagerBase.keyName(CaptureKey.CAPTURE_VIDEO_CHANNEL__ENABLED, channel.id);
			preference.setKey(channelKey);

			final String prefix;
			// A logical channel is labelled Logical whatever its FOV. Otherwise the first band the
			// diagonal FOV reaches from the top wins: 94 or more, 74 up to 94, 50 up to 74, then
			// below 50. Example: 80 fails the 94 test and passes 74, giving "Wide ".
			if (channel.isLogical) {
				prefix = "Logical ";
			} else if (channel.diagonalFov >= 94f) {
				prefix = "Ultra-wide ";
			} else if (channel.diagonalFov >= 74f) {
				prefix = "Wide ";
			} else if (channel.diagonalFov >= 50f) {
				prefix = "Standard ";
			} else {
				prefix = "Telephoto ";
			}

			final String position;
			// Only 0 and 1 have their own words; every other lensFacing value falls to external.
			switch (channel.lensFacing) {
				case 0: position = "front "; break;
				case 1: position = "back "; break;
				default: position = "external "; break;
			}

			preference.setTitle(prefix + position + "camera");

			StringBuilder summaryBuilder = new StringBuilder();
			summaryBuilder.append("ID " + channel.id);
			// The physical ids are copied into a new list, so the channel's own collection is not
			// reordered. They are sorted as strings, so "10" comes before "2".
			if (!channel.physicalIds.isEmpty()) {
				List<String> physicalIds = new ArrayList<>(channel.physicalIds);
				Collections.sort(physicalIds);
				summaryBuilder.append(" (");
				// addedOne starts true only to suppress the separator before the first id and
				// stays false from then on; ids {"4", "2"} give " (2 + 4)".
				boolean addedOne = true;
				for (String physicalId : physicalIds) {
					if (!addedOne) {
						summaryBuilder.append(" + ");
					}
					addedOne = false;
					summaryBuilder.append(physicalId);
				}
				summaryBuilder.append(')');
			}

			summaryBuilder.append(", ");

			final String megapixelString;
			float mp = channel.megapixels;
			// Below 9.95 one decimal is shown; from 9.95 up the value is rounded to a whole
			// number, so a value that would print as "10.0" prints as "10". Example: 9.9 gives
			// "9.9MP" and 12.3 gives "12MP". Locale.ROOT keeps the decimal point a dot whatever
			// the device locale.
			if (mp < 9.95f) {
				megapixelString = String.format(Locale.ROOT, "%.1f", mp);
			} else {
				megapixelString = String.format(Locale.ROOT, "%.0f", mp);
			}
			summaryBuilder.append(megapixelString + "MP");

			// Only the first and last list entries are shown, in list order. One entry gives
			// "f/1.8", several give "f/1.8-2.4" with the middle entries skipped, and an empty list
			// adds nothing.
			List<Float> apertures = channel.apertures;
			int apertureCount = apertures.size();
			if (apertureCount >= 1) {
				summaryBuilder.append(", f/");
				String apertureText = String.format(Locale.ROOT, "%.1f", apertures.get(0));
				summaryBuilder.append(apertureText);
				if (apertureCount >= 2) {
					apertureText = String.format(Locale.ROOT, "%.1f", apertures.get(apertureCount - 1));
					summaryBuilder.append('-');
					summaryBuilder.append(apertureText);
				}
			}

			// how wide/tele the camera is
			summaryBuilder.append(", ");
			// Math.round on a float yields an int, so a FOV of 79.6 prints as "FOV 80°".
			summaryBuilder.append("FOV " + Math.round(channel.diagonalFov) + "\u00b0");

			boolean hasVideoStabilization = channel.hasVideoStabilization;
			boolean hasOpticalStabilization = channel.hasOpticalStabilization;
			// Both flags give one combined ", OIS/EIS"; with neither flag set, nothing is
			// appended.
			if (hasOpticalStabilization && hasVideoStabilization) {
				summaryBuilder.append(", OIS/EIS");
			} else if (hasOpticalStabilization) {
				summaryBuilder.append(", OIS");
			} else if (hasVideoStabilization) {
				summaryBuilder.append(", EIS");
			}
			preference.setSummary(summaryBuilder.toString());

			group.category.addPreference(preference);
		}
	}

	@Override
	public final void addExtraPreferences(PreferenceScreen config) {
		Context context = config.getContext();

		PreviewModePreference previewMode = new PreviewModePreference(context);
		previewMode.setKey(CaptureKey.CAPTURE_VIDEO_PREVIEW_MODE.name());
		previewMode.setIcon(R.drawable.preview);
		previewMode.setTitle(R.string.setting_preview_mode);
		previewMode.setDialogTitle(R.string.setting_preview_mode);
		previewMode.showsIconSummary = false;
		previewMode.setSummaryProvider(EnumPreference.EnumSummaryProvider.Holder.INSTANCE);
		// markFirst and markLast calls pair up in call order: preview mode to max preview size,
		// aspect ratio to bitrate, OIS to EIS, exposure mode to exposure tolerance, manual focus
		// to focus distance, and manual white balance to white balance mode. Moving a block past
		// one of these calls changes which pair it sits between.
		PreferenceSections.markFirst(previewMode);
		config.addPreference(previewMode);

		MaxPreviewSizePreference maxPreviewSize = new MaxPreviewSizePreference(context);
		maxPreviewSize.setKey(CaptureKey.CAPTURE_VIDEO_MAX_PREVIEW_SIZE.name());
		maxPreviewSize.setTitle(R.string.setting_preview_size);
		maxPreviewSize.setDialogTitle(R.string.setting_preview_size);
		maxPreviewSize.showsIconSummary = false;
		maxPreviewSize.setSummaryProvider(EnumPreference.EnumSummaryProvider.Holder.INSTANCE);
		PreferenceSections.markLast(maxPreviewSize);
		config.addPreference(maxPreviewSize);

		AspectRatioPreference aspectRatio = new AspectRatioPreference(context);
		aspectRatio.setKey(CaptureKey.CAPTURE_VIDEO_ASPECT_RATIO.name());
		aspectRatio.setIcon(R.drawable.aspect_ratio);
		aspectRatio.setTitle(R.string.settings_video_aspect_ratio_title);
		aspectRatio.setDialogTitle(R.string.settings_video_aspect_ratio_title);
		aspectRatio.showsIconSummary = false;
		aspectRatio.setSummaryProvider(EnumPreference.EnumSummaryProvider.Holder.INSTANCE);
		PreferenceSections.markFirst(aspectRatio);
		config.addPreference(aspectRatio);

		// Despite the local name maxSize, this preference is keyed to CAPTURE_VIDEO_RESOLUTION.
		ResolutionPreference maxSize = new ResolutionPreference(context);
		maxSize.setKey(CaptureKey.CAPTURE_VIDEO_RESOLUTION.name());
		maxSize.setIcon(R.drawable.resolution);
		maxSize.setTitle(R.string.settings_video_resolution_title);
		maxSize.setDialogTitle(R.string.settings_video_resolution_title);
		maxSize.showsIconSummary = false;
		maxSize.setSummaryProvider(EnumPreference.EnumSummaryProvider.Holder.INSTANCE);
		config.addPreference(maxSize);

		SeekBarPreference fps = new SeekBarPreference(context, null);
		fps.setKey(CaptureKey.CAPTURE_VIDEO_FPS.name());
		fps.setTitle(R.string.settings_fps_title);
		fps.setSummary(R.string.settings_fps_summary);
		fps.setMin(1);
		fps.setMax(60);
		fps.setSeekBarIncrement(1);
		fps.setShowSeekBarValue(true);
		fps.setUpdatesContinuously(false);
		config.addPreference(fps);

		SeekBarPreference bitrateScale = new SeekBarPreference(context, null);
		bitrateScale.setKey(CaptureKey.CAPTURE_VIDEO_BITRATE_SCALER.name());
		bitrateScale.setIcon(R.drawable.bitrate);
		bitrateScale.setTitle(R.string.settings_bitrate_title);
		bitrateScale.setSummary(R.string.settings_bitrate_summary);
		bitrateScale.setMin(25);
		bitrateScale.setMax(250);
		bitrateScale.setSeekBarIncrement(5);
		bitrateScale.setShowSeekBarValue(true);
		bitrateScale.setUpdatesContinuously(false);
		PreferenceSections.markLast(bitrateScale);
		config.addPreference(bitrateScale);

		// useOis and useEis are typed as Preference and are not kept in fields; only the
		// preferences assigned at the end of this method can be reached later.
		Preference useOis = new SwitchPreferenceCompat(context, null);
		useOis.setKey(CaptureKey.CAPTURE_VIDEO_USE_OIS.name());
		useOis.setTitle(R.string.settings_use_ois_title);
		useOis.setSummary(R.string.settings_use_ois_summary);
		PreferenceSections.markFirst(useOis);
		config.addPreference(useOis);

		Preference useEis = new SwitchPreferenceCompat(context, null);
		useEis.setKey(CaptureKey.CAPTURE_VIDEO_USE_EIS.name());
		useEis.setIcon(R.drawable.model);
		useEis.setTitle(R.string.settings_use_eis_title);
		useEis.setSummary(R.string.settings_use_eis_summary);
		PreferenceSections.markLast(useEis);
		config.addPreference(useEis);

		ExposureModePreference exposureMode = new ExposureModePreference(context);
		exposureMode.setKey(CaptureKey.CAPTURE_VIDEO_EXPOSURE_MODE.name());
		exposureMode.setTitle(R.string.settings_exposure_mode_title);
		exposureMode.setDialogTitle(R.string.settings_exposure_mode_title);
		exposureMode.showsIconSummary = false;
		exposureMode.setSummaryProvider(EnumPreference.EnumSummaryProvider.Holder.INSTANCE);
		PreferenceSections.markFirst(exposureMode);
		config.addPreference(exposureMode);

		SeekBarPreference exposureBias = new SeekBarPreference(context, null);
		exposureBias.setKey(CaptureKey.CAPTURE_VIDEO_EXPOSURE_BIAS.name());
		exposureBias.setTitle(R.string.settings_exposure_bias_title);
		exposureBias.setMin(-30);
		exposureBias.setMax(30);
		exposureBias.setSeekBarIncrement(1);
		exposureBias.setShowSeekBarValue(true);
		exposureBias.setUpdatesContinuously(false);
		config.addPreference(exposureBias);

		SeekBarPreference exposureTimeLow = new SeekBarPreference(context, null);
		exposureTimeLow.setKey(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_LOW.name());
		exposureTimeLow.setTitle(R.string.settings_exposure_time_low);
		exposureTimeLow.setMin(1);
		exposureTimeLow.setMax(100);
		exposureTimeLow.setSeekBarIncrement(1);
		exposureTimeLow.setShowSeekBarValue(true);
		exposureTimeLow.setUpdatesContinuously(false);
		config.addPreference(exposureTimeLow);

		SeekBarPreference exposureTimeNom = new SeekBarPreference(context, null);
		exposureTimeNom.setKey(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_NOM.name());
		exposureTimeNom.setTitle(R.string.settings_exposure_time_nom);
		exposureTimeNom.setMin(1);
		exposureTimeNom.setMax(200);
		exposureTimeNom.setSeekBarIncrement(1);
		exposureTimeNom.setShowSeekBarValue(true);
		exposureTimeNom.setUpdatesContinuously(false);
		config.addPreference(exposureTimeNom);

		SeekBarPreference exposureTimeMax = new SeekBarPreference(context, null);
		exposureTimeMax.setKey(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_MAX.name());
		exposureTimeMax.setTitle(R.string.settings_exposure_time_max);
		exposureTimeMax.setMin(1);
		exposureTimeMax.setMax(200);
		exposureTimeMax.setSeekBarIncrement(1);
		exposureTimeMax.setShowSeekBarValue(true);
		exposureTimeMax.setUpdatesContinuously(false);
		config.addPreference(exposureTimeMax);

		SeekBarPreference sensitivityNom = new SeekBarPreference(context, null);
		sensitivityNom.setKey(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_NOM.name());
		sensitivityNom.setTitle(R.string.settings_sensitivity_nom);
		sensitivityNom.setMin(30);
		sensitivityNom.setMax(1600);
		sensitivityNom.setSeekBarIncrement(10);
		sensitivityNom.setShowSeekBarValue(true);
		sensitivityNom.setUpdatesContinuously(false);
		config.addPreference(sensitivityNom);

		SeekBarPreference sensitivityMax = new SeekBarPreference(context, null);
		sensitivityMax.setKey(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_MAX.name());
		sensitivityMax.setTitle(R.string.settings_sensitivity_max);
		// setMax comes before setMin here because SeekBarPreference clamps a new minimum to the
		// current maximum. With the other order, setMin(200) would meet the default maximum of 100
		// and become 100.
		sensitivityMax.setMax(3200);
		sensitivityMax.setMin(200);
		sensitivityMax.setSeekBarIncrement(20);
		sensitivityMax.setShowSeekBarValue(true);
		sensitivityMax.setUpdatesContinuously(false);
		config.addPreference(sensitivityMax);

		SeekBarPreference sensitivityBoostNom = new SeekBarPreference(context, null);
		sensitivityBoostNom.setKey(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_NOM.name());
		sensitivityBoostNom.setTitle(R.string.settings_sensitivity_boost_nom);
		// setMin(100) equals the default maximum of 100, so it is not clamped, and setMax(300)
		// then widens the range; the same holds for the boost maximum below.
		sensitivityBoostNom.setMin(100);
		sensitivityBoostNom.setMax(300);
		sensitivityBoostNom.setSeekBarIncrement(5);
		sensitivityBoostNom.setShowSeekBarValue(true);
		sensitivityBoostNom.setUpdatesContinuously(false);
		config.addPreference(sensitivityBoostNom);

		SeekBarPreference sensitivityBoostMax = new SeekBarPreference(context, null);
		sensitivityBoostMax.setKey(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_MAX.name());
		sensitivityBoostMax.setTitle(R.string.settings_sensitivity_boost_max);
		sensitivityBoostMax.setMin(100);
		sensitivityBoostMax.setMax(300);
		sensitivityBoostMax.setSeekBarIncrement(5);
		sensitivityBoostMax.setShowSeekBarValue(true);
		sensitivityBoostMax.setUpdatesContinuously(false);
		config.addPreference(sensitivityBoostMax);

		SeekBarPreference exposureTolerance = new SeekBarPreference(context, null);
		exposureTolerance.setKey(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TOL.name());
		exposureTolerance.setTitle(R.string.settings_exposure_tol);
		exposureTolerance.setMin(0);
		exposureTolerance.setMax(100);
		exposureTolerance.setSeekBarIncrement(5);
		exposureTolerance.setShowSeekBarValue(true);
		exposureTolerance.setUpdatesContinuously(false);
		PreferenceSections.markLast(exposureTolerance);
		config.addPreference(exposureTolerance);

		SwitchPreferenceCompat manualFocus = new SwitchPreferenceCompat(context, null);
		manualFocus.setKey(CaptureKey.CAPTURE_VIDEO_MANUAL_FOCUS.name());
		manualFocus.setTitle(R.string.settings_manual_focus);
		manualFocus.setSummaryProvider(new ManualFocusSummary());
		PreferenceSections.markFirst(manualFocus);
		config.addPreference(manualFocus);

		SeekBarPreference focusDistance = new SeekBarPreference(context, null);
		focusDistance.setKey(CaptureKey.CAPTURE_VIDEO_FOCUS_DISTANCE.name());
		focusDistance.setTitle(R.string.settings_focus_distance);
		focusDistance.setMin(5);
		focusDistance.setMax(500);
		focusDistance.setSeekBarIncrement(5);
		focusDistance.setShowSeekBarValue(true);
		focusDistance.setUpdatesContinuously(false);
		PreferenceSections.markLast(focusDistance);
		config.addPreference(focusDistance);

		SwitchPreferenceCompat manualWhiteBalance = new SwitchPreferenceCompat(context, null);
		manualWhiteBalance.setKey(CaptureKey.CAPTURE_VIDEO_MANUAL_WHITE_BALANCE.name());
		manualWhiteBalance.setTitle(R.string.settings_manual_white_balance);
		manualWhiteBalance.setSummaryProvider(new ManualWhiteBalanceSummary());
		PreferenceSections.markFirst(manualWhiteBalance);
		config.addPreference(manualWhiteBalance);

		WhiteBalanceModePreference whiteBalanceMode = new WhiteBalanceModePreference(context);
		whiteBalanceMode.setKey(CaptureKey.CAPTURE_VIDEO_WHITE_BALANCE_MODE.name());
		whiteBalanceMode.setTitle(R.string.settings_white_balance_title);
		whiteBalanceMode.setDialogTitle(R.string.settings_white_balance_title);
		whiteBalanceMode.showsIconSummary = false;
		whiteBalanceMode.setSummaryProvider(EnumPreference.EnumSummaryProvider.Holder.INSTANCE);
		PreferenceSections.markLast(whiteBalanceMode);
		config.addPreference(whiteBalanceMode);

		// The fields are assigned only after every preference has been built and added, so if an
		// earlier step throws, none of them is set.
		this.exposureMode = exposureMode;
		this.exposureBias = exposureBias;
		this.exposureTimeLow = exposureTimeLow;
		this.exposureTimeNom = exposureTimeNom;
		this.exposureTimeMax = exposureTimeMax;
		this.sensitivityNom = sensitivityNom;
		this.sensitivityMax = sensitivityMax;
		this.sensitivityBoostNom = sensitivityBoostNom;
		this.sensitivityBoostMax = sensitivityBoostMax;
		this.exposureTolerance = exposureTolerance;
		this.manualFocus = manualFocus;
		this.focusDistance = focusDistance;
		this.manualWhiteBalance = manualWhiteBalance;
		this.whiteBalanceMode = whiteBalanceMode;
	}
}
