/*
 * Supplies the depth stream's enable key, icon and description to ChannelListSettingsFragment,
 * which builds the screen and calls populateChannelPreferences once the group categories exist.
 * Both groups add themselves to channelGroups when they are created. The primary group does so in
 * its field initializer, which runs right after the superclass constructor, and the secondary
 * group does so in the constructor body. As a result the physical group always appears above the
 * logical group.
 */
package com.sysator.aicapture.settings.fragments;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.sysator.aicapture.R;

import app.hardware.CameraInfo2;
import app.hardware.CameraInfo;
import app.settings2.SettingsManagerBase;
import settings.CaptureKey;

/**
 * Depth stream page with one checkbox per depth camera. Cameras with isLogical set go to the
 * secondary group, whose key is CAPTURE_CAMERA_CHANNEL_LIST_LOGICAL; all others go to
 * primaryChannelGroup.
 */
public class DepthSettingsFragment extends ChannelListSettingsFragment {

    public final ChannelGroup primaryChannelGroup =
        new ChannelGroup(
                CaptureKey.CAPTURE_CAMERA_CHANNEL_LIST_PHYSICAL,
                R.string.prefs_capture_cam_channels_title);
    public final ChannelGroup secondaryChannelGroup;

    public DepthSettingsFragment() {
        super(
                CaptureKey.CAPTURE_DEPTH_ENABLED,
                R.drawable.camera_frame_image_depth_w600,
                R.string.prefs_capture_depth_description);
        this.primaryChannelGroup.activeSummaryResId = R.string.fragment_prefs_generic_active;
        this.primaryChannelGroup.inactiveSummaryResId = R.string.fragment_prefs_generic_inactive;

        this.secondaryChannelGroup = new ChannelGroup(
                CaptureKey.CAPTURE_CAMERA_CHANNEL_LIST_LOGICAL,
                R.string.prefs_capture_cam_channels_logical_title);
        this.secondaryChannelGroup.activeSummaryResId = R.string.
                fragment_prefs_generic_active_2;
        this.secondaryChannelGroup.inactiveSummaryResId = R.string.
                fragment_prefs_generic_inactive_2;
    }

    @Override public final void populateChannelPreferences() {
        for (CameraInfo2 cam : CameraInfo.Holder.instance.depthChannels) {
            // The base onBindKey creates category before this method runs, so the context and the
            // target list are ready here.
            ChannelGroup group = cam.isLogical ? secondaryChannelGroup : primaryChannelGroup;

            Context context = group.category.getContext();

            Preference preference = new CheckBoxPreference(context, null);
            String channelId = cam.id;
            // One key per camera id, so each camera keeps its own enable flag.
            preference.setKey(SettingsManagerBase.keyName(
                    CaptureKey.CAPTURE_DEPTH_CHANNEL__ENABLED, channelId));
            preference.setTitle("Camera " + channelId);

            // Vertical field of view rounded to whole degrees, so 67.4 becomes "FOV 67°".
            String summary = "FOV " + Math.round(cam.verticalFov) + "°";
            preference.setSummary(summary);
            group.category.addPreference(preference);
        }
    }

    @Override public final String getTitle() {
        return getString(R.string.prefs_capture_depth_title);
    }
}
