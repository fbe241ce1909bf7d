package com.sysator.aicapture.settings.fragments;

import summaries.ManualFocusSummary;
import summaries.ManualWhiteBalanceSummary;

import app.capture.PreferenceHandler;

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
		return o(R.string.settings_video_title);
	}

	/**
	 * Channels with noPhysicalIds set are listed here; every other video channel goes to
	 * logicalChannelList.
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

	/**
	 * Reads fields that are only assigned at the end of addExtraPreferences, so that method must
	 * have completed first or these are null. Each listener is applied once to the current value
	 * before it is attached, so the loaded state takes effect without waiting for a change.
	 */
	@Override
	public final void onBindingFinished() {
		VideoPreferenceListener listener = new VideoPreferenceListener(this, 0);
		listener.apply(exposureMode.value);
		exposureMode.e = listener;

		PreferenceHandler manualFocusListener = new PreferenceHandler(3, this);
		manualFocusListener.apply(manualFocus.M);
		manualFocus.e = manualFocusListener;

		VideoPreferenceListener whiteBalanceListener = new VideoPreferenceListener(this, 1);
		whiteBalanceListener.apply(manualWhiteBalance.M);
		manualWhiteBalance.e = whiteBalanceListener;
	}

	@Override
	public final void populateChannelPreferences() {
		CameraInfo hardwareInfo = CameraInfo.CameraInfoHolder.instance;
		for (CameraInfo2 channel : hardwareInfo.videoChannels) {

			ChannelGroup group = channel.noPhysicalIds ? physicalChannelList : logicalChannelList;
			Context context = group.category.a;

			CheckBoxPreference preference = new CheckBoxPreference(context, null);
			// One checkbox per video channel, keyed by the enabled setting combined with the
			// channel id.
			String channelKey = SettingsManagerBase.keyName(CaptureKey.CAPTURE_VIDEO_CHANNEL__ENABLED, channel.id);
			preference.C(channelKey);

			final String prefix;
			// isLogical takes precedence over the field-of-view bands. Otherwise the bands are: 94
			// and up is ultra-wide, 74 to 94 is wide, 50 to 74 is standard, and below 50 is
			// telephoto. An 80 degree back lens gives the title "Wide back camera".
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
			// Only 0 and 1 map to front and back; any other value is labelled external.
			switch (channel.lensFacing) {
				case 0: position = "front "; break;
				case 1: position = "back "; break;
				default: position = "external "; break;
			}

			preference.H(prefix + position + "camera");

			// Builds a line such as "ID 0 (2 + 3), 12MP, f/1.8, FOV 80°, OIS/EIS". Sections with
			// no data are left out, except the ID, megapixels and FOV.
			StringBuilder summaryBuilder = new StringBuilder();
			summaryBuilder.append("ID " + channel.id);
			if (!channel.physicalIds.isEmpty()) {
				// Copied before sorting so channel.physicalIds is not reordered. Sorting is by
				// string, so "10" comes before "2".
				List<String> physicalIds = new ArrayList<>(channel.physicalIds);
				Collections.sort(physicalIds);
				summaryBuilder.append(" (");
				// addedOne starts true only to suppress the separator before the first id; every
				// later id is preceded by " + ".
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
			// Below 9.95 one decimal is kept. From 9.95 up, "%.1f" would already print "10.0", so
			// whole numbers are shown instead: 4.96 gives "5.0" and 12.3 gives "12". Locale.ROOT
			// keeps the dot as the decimal separator on every device locale.
			if (mp < 9.95f) {
				megapixelString = String.format(Locale.ROOT, "%.1f", mp);
			} else {
				megapixelString = String.format(Locale.ROOT, "%.0f", mp);
			}
			summaryBuilder.append(megapixelString + "MP");

			List<Float> apertures = channel.apertures;
			int apertureCount = apertures.size();
			// A single aperture prints as "f/1.8". With two or more, only the first and last
			// entries are shown, as in "f/1.5-2.4", and any in between are skipped.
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
			// Rounded to whole degrees, so 78.6 prints as "FOV 79°".
			summaryBuilder.append("FOV " + Math.round(channel.diagonalFov) + "\u00b0");

			boolean hasVideoStabilization = channel.hasVideoStabilization;
			boolean hasOpticalStabilization = channel.hasOpticalStabilization;
			// Both flags give "OIS/EIS"; with neither flag nothing is appended.
			if (hasOpticalStabilization && hasVideoStabilization) {
				summaryBuilder.append(", OIS/EIS");
			} else if (hasOpticalStabilization) {
				summaryBuilder.append(", OIS");
			} else if (hasVideoStabilization) {
				summaryBuilder.append(", EIS");
			}
			preference.E(summaryBuilder.toString());

			group.category.M(preference);
		}
	}

	@Override
	public final void addExtraPreferences(PreferenceScreen config) {
		Context context = config.a;

		PreviewModePreference previewMode = new PreviewModePreference(context);
		previewMode.C(CaptureKey.CAPTURE_VIDEO_PREVIEW_MODE.name());
		previewMode.B(R.drawable.preview);
		previewMode.G(R.string.setting_preview_mode);
		previewMode.M(R.string.setting_preview_mode);
		previewMode.showsIconSummary = false;
		previewMode.setSummaryProvider(EnumPreference.EntrySummaryProvider.Holder.INSTANCE);
		// markFirst and markLast calls pair up in call order: preview mode to max preview size,
		// aspect ratio to bitrate, OIS to EIS, exposure mode to exposure tolerance, and manual
		// focus to focus distance. Moving a block past one of these calls changes which pair it
		// sits between.
		PreferenceSections.markFirst(previewMode);
		config.M(previewMode);

		MaxPreviewSizePreference maxPreviewSize = new MaxPreviewSizePreference(context);
		maxPreviewSize.C(CaptureKey.CAPTURE_VIDEO_MAX_PREVIEW_SIZE.name());
		maxPreviewSize.G(R.string.setting_preview_size);
		maxPreviewSize.M(R.string.setting_preview_size);
		maxPreviewSize.showsIconSummary = false;
		maxPreviewSize.setSummaryProvider(EnumPreference.EntrySummaryProvider.Holder.INSTANCE);
		PreferenceSections.markLast(maxPreviewSize);
		config.M(maxPreviewSize);

		AspectRatioPreference aspectRatio = new AspectRatioPreference(context);
		aspectRatio.C(CaptureKey.CAPTURE_VIDEO_ASPECT_RATIO.name());
		aspectRatio.B(R.drawable.aspect_ratio);
		aspectRatio.G(R.string.settings_video_aspect_ratio_title);
		aspectRatio.M(R.string.settings_video_aspect_ratio_title);
		aspectRatio.showsIconSummary = false;
		aspectRatio.setSummaryProvider(EnumPreference.EntrySummaryProvider.Holder.INSTANCE);
		PreferenceSections.markFirst(aspectRatio);
		config.M(aspectRatio);

		ResolutionPreference maxSize = new ResolutionPreference(context);
		maxSize.C(CaptureKey.CAPTURE_VIDEO_RESOLUTION.name());
		maxSize.B(R.drawable.resolution);
		maxSize.G(R.string.settings_video_resolution_title);
		maxSize.M(R.string.settings_video_resolution_title);
		maxSize.showsIconSummary = false;
		maxSize.setSummaryProvider(EnumPreference.EntrySummaryProvider.Holder.INSTANCE);
		config.M(maxSize);

		SeekBarPreference fps = new SeekBarPreference(context, null);
		fps.C(CaptureKey.CAPTURE_VIDEO_FPS.name());
		fps.G(R.string.settings_fps_title);
		fps.D(R.string.settings_fps_summary);
		fps.N(1);
		fps.M(60);
		fps.O(1);
		fps.P();
		fps.V = false;
		config.M(fps);

		SeekBarPreference bitrateScale = new SeekBarPreference(context, null);
		bitrateScale.C(CaptureKey.CAPTURE_VIDEO_BITRATE_SCALER.name());
		bitrateScale.B(R.drawable.bitrate);
		bitrateScale.G(R.string.settings_bitrate_title);
		bitrateScale.D(R.string.settings_bitrate_summary);
		bitrateScale.N(25);
		bitrateScale.M(250);
		bitrateScale.O(5);
		bitrateScale.P();
		bitrateScale.V = false;
		PreferenceSections.markLast(bitrateScale);
		config.M(bitrateScale);

		// Typed as Preference although built as a SwitchPreferenceCompat, because only base-class
		// calls are made on it.
		Preference useOis = new SwitchPreferenceCompat(context, null);
		useOis.C(CaptureKey.CAPTURE_VIDEO_USE_OIS.name());
		useOis.G(R.string.settings_use_ois_title);
		useOis.D(R.string.settings_use_ois_summary);
		PreferenceSections.markFirst(useOis);
		config.M(useOis);

		Preference useEis = new SwitchPreferenceCompat(context, null);
		useEis.C(CaptureKey.CAPTURE_VIDEO_USE_EIS.name());
		useEis.B(R.drawable.model);
		useEis.G(R.string.settings_use_eis_title);
		useEis.D(R.string.settings_use_eis_summary);
		PreferenceSections.markLast(useEis);
		config.M(useEis);

		// This local shadows the field of the same name, as do the other locals below. The fields
		// are only set in the assignments at the end of the method.
		ExposureModePreference exposureMode = new ExposureModePreference(context);
		exposureMode.C(CaptureKey.CAPTURE_VIDEO_EXPOSURE_MODE.name());
		exposureMode.G(R.string.settings_exposure_mode_title);
		exposureMode.M(R.string.settings_exposure_mode_title);
		exposureMode.showsIconSummary = false;
		exposureMode.setSummaryProvider(EnumPreference.EntrySummaryProvider.Holder.INSTANCE);
		PreferenceSections.markFirst(exposureMode);
		config.M(exposureMode);

		SeekBarPreference exposureBias = new SeekBarPreference(context, null);
		exposureBias.C(CaptureKey.CAPTURE_VIDEO_EXPOSURE_BIAS.name());
		exposureBias.G(R.string.settings_exposure_bias_title);
		exposureBias.N(-30);
		exposureBias.M(30);
		exposureBias.O(1);
		exposureBias.P();
		exposureBias.V = false;
		config.M(exposureBias);

		SeekBarPreference exposureTimeLow = new SeekBarPreference(context, null);
		exposureTimeLow.C(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_LOW.name());
		exposureTimeLow.G(R.string.settings_exposure_time_low);
		exposureTimeLow.N(1);
		exposureTimeLow.M(100);
		exposureTimeLow.O(1);
		exposureTimeLow.P();
		exposureTimeLow.V = false;
		config.M(exposureTimeLow);

		SeekBarPreference exposureTimeNom = new SeekBarPreference(context, null);
		exposureTimeNom.C(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_NOM.name());
		exposureTimeNom.G(R.string.settings_exposure_time_nom);
		exposureTimeNom.N(1);
		exposureTimeNom.M(200);
		exposureTimeNom.O(1);
		exposureTimeNom.P();
		exposureTimeNom.V = false;
		config.M(exposureTimeNom);

		SeekBarPreference exposureTimeMax = new SeekBarPreference(context, null);
		exposureTimeMax.C(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_MAX.name());
		exposureTimeMax.G(R.string.settings_exposure_time_max);
		exposureTimeMax.N(1);
		exposureTimeMax.M(200);
		exposureTimeMax.O(1);
		exposureTimeMax.P();
		exposureTimeMax.V = false;
		config.M(exposureTimeMax);

		SeekBarPreference sensitivityNom = new SeekBarPreference(context, null);
		sensitivityNom.C(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_NOM.name());
		sensitivityNom.G(R.string.settings_sensitivity_nom);
		sensitivityNom.N(30);
		sensitivityNom.M(1600);
		sensitivityNom.O(10);
		sensitivityNom.P();
		sensitivityNom.V = false;
		config.M(sensitivityNom);

		SeekBarPreference sensitivityMax = new SeekBarPreference(context, null);
		sensitivityMax.C(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_MAX.name());
		sensitivityMax.G(R.string.settings_sensitivity_max);
		sensitivityMax.N(200);
		sensitivityMax.M(3200);
		sensitivityMax.O(20);
		sensitivityMax.P();
		sensitivityMax.V = false;
		config.M(sensitivityMax);

		SeekBarPreference sensitivityBoostNom = new SeekBarPreference(context, null);
		sensitivityBoostNom.C(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_NOM.name());
		sensitivityBoostNom.G(R.string.settings_sensitivity_boost_nom);
		sensitivityBoostNom.N(100);
		sensitivityBoostNom.M(300);
		sensitivityBoostNom.O(5);
		sensitivityBoostNom.P();
		sensitivityBoostNom.V = false;
		config.M(sensitivityBoostNom);

		SeekBarPreference sensitivityBoostMax = new SeekBarPreference(context, null);
		sensitivityBoostMax.C(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_MAX.name());
		sensitivityBoostMax.G(R.string.settings_sensitivity_boost_max);
		sensitivityBoostMax.N(100);
		sensitivityBoostMax.M(300);
		sensitivityBoostMax.O(5);
		sensitivityBoostMax.P();
		sensitivityBoostMax.V = false;
		config.M(sensitivityBoostMax);

		SeekBarPreference exposureTolerance = new SeekBarPreference(context, null);
		exposureTolerance.C(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TOL.name());
		exposureTolerance.G(R.string.settings_exposure_tol);
		exposureTolerance.N(0);
		exposureTolerance.M(100);
		exposureTolerance.O(5);
		exposureTolerance.P();
		exposureTolerance.V = false;
		PreferenceSections.markLast(exposureTolerance);
		config.M(exposureTolerance);

		SwitchPreferenceCompat manualFocus = new SwitchPreferenceCompat(context, null);
		manualFocus.C(CaptureKey.CAPTURE_VIDEO_MANUAL_FOCUS.name());
		manualFocus.G(R.string.settings_manual_focus);
		manualFocus.setSummaryProvider(new ManualFocusSummary());
		PreferenceSections.markFirst(manualFocus);
		config.M(manualFocus);

		SeekBarPreference focusDistance = new SeekBarPreference(context, null);
		focusDistance.C(CaptureKey.CAPTURE_VIDEO_FOCUS_DISTANCE.name());
		focusDistance.G(R.string.settings_focus_distance);
		focusDistance.N(5);
		focusDistance.M(500);
		focusDistance.O(5);
		focusDistance.P();
		focusDistance.V = false;
		PreferenceSections.markLast(focusDistance);
		config.M(focusDistance);

		SwitchPreferenceCompat manualWhiteBalance = new SwitchPreferenceCompat(context, null);
		manualWhiteBalance.C(CaptureKey.CAPTURE_VIDEO_MANUAL_WHITE_BALANCE.name());
		manualWhiteBalance.G(R.string.settings_manual_white_balance);
		manualWhiteBalance.setSummaryProvider(new ManualWhiteBalanceSummary());
		PreferenceSections.markFirst(manualWhiteBalance);
		config.M(manualWhiteBalance);

		WhiteBalanceModePreference whiteBalanceMode = new WhiteBalanceModePreference(context);
		whiteBalanceMode.C(CaptureKey.CAPTURE_VIDEO_WHITE_BALANCE_MODE.name());
		whiteBalanceMode.G(R.string.settings_white_balance_title);
		whiteBalanceMode.M(R.string.settings_white_balance_title);
		whiteBalanceMode.showsIconSummary = false;
		whiteBalanceMode.setSummaryProvider(EnumPreference.EntrySummaryProvider.Holder.INSTANCE);
		config.M(whiteBalanceMode);

		// Fields are assigned only after every preference has been built. onBindingFinished relies
		// on exposureMode, manualFocus and manualWhiteBalance being set here.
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
