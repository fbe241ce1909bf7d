package com.sysator.aicapture.settings.fragments;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.sysator.androidp.preferences.LongSummaryPreferenceCategory;

import settings.BaseSettingsFragment;
import settings.CaptureKey;

import app.settings2.SettingsManagerBase;

import toggles.EnableListener;

import java.util.ArrayList;

/**
 * ChannelListSettingsFragment
 * <p>
 * Generic fragment for capture streams, which are backed by accessible hardware units, which offer
 * any number of discrete channels.
 * <p>
 * The base implementation provides an "enable" switch, and groups of checkboxes which are bound
 * to the hardware channels.
 */
public abstract class ChannelListSettingsFragment extends BaseSettingsFragment {
    /**
     * Each group adds itself to channelGroups when constructed, so groups appear in creation
     * order. channelGroups is initialised in this class, before any subclass field, so subclass
     * field initialisers can create groups.
     */
    public final class ChannelGroup {

        public final CaptureKey channelType;
        public final int titleResId;
        /**
         * Null until onBindKey creates it; populateChannelPreferences relies on it being set.
         */
        public LongSummaryPreferenceCategory category;
        /**
         * 0 means no summary is set for that state.
         */
        public int activeSummaryResId = 0;
        public int inactiveSummaryResId = 0;

        public ChannelGroup(CaptureKey channelType, int titleResId) {
            this.channelType = channelType;
            this.titleResId = titleResId;
            channelGroups.add(this);
        }
    }

    // parameters to construct this instance
    public final CaptureKey channelType;
    public final int titleResId;
    public final int summaryResId;

    // our controlled surface in ui
    public final ArrayList<ChannelGroup> channelGroups = new ArrayList<>();

    public ChannelListSettingsFragment(CaptureKey channelType, int titleResId, int summaryResId) {
        this.channelType = channelType;
        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
    }

    /**
     * The screen is built in code in this order: enable switch, one category per group, channel
     * entries, group summaries, extra preferences.
     */
    @Override
    public final void onBindKey(String rootKey) {
        final PreferenceManager mgr = getPreferenceManager();
        final Context context = mgr.getContext();
        final PreferenceScreen screen = mgr.createPreferenceScreen(context);

        Preference streamEnabled = new SwitchPreferenceCompat(context, null);
        // The switch stores under the enum name, the same name as the stream's setting.
        streamEnabled.setKey(channelType.name()); // this maps to settings parameters
        // The constructor's titleResId becomes the icon and summaryResId the title.
        streamEnabled.setIcon(titleResId);
        streamEnabled.setTitle(summaryResId);
        streamEnabled.setSummaryProvider(EnableListener.Holder.instance);
        screen.addPreference(streamEnabled);

        for (ChannelGroup group: channelGroups) {
            // add a preference category for each channel group
            group.category = new LongSummaryPreferenceCategory(context, null);
            group.category.setKey(group.channelType.name());
            group.category.setTitle(group.titleResId);
            screen.addPreference(group.category);
        }

        // populate the channel lists
        SettingsManagerBase store = this.store;
        // Channel entries are added only when getEditable2 returns true for the stream setting.
        // Otherwise every category stays empty and takes its inactive summary.
        if (store.getEditable2(store.getSetting(channelType))) {
            populateChannelPreferences();
        }

        for (ChannelGroup group: channelGroups) {
            int resId = 0;
            // A category with at least one entry gets the active summary and an empty one gets the
            // inactive summary; a 0 id leaves the summary unset.
            if (group.category.getPreferenceCount() >= 1) {
                resId = group.activeSummaryResId;
            } else {
                resId = group.inactiveSummaryResId;
            }
            if (resId != 0) {
                group.category.setSummary(resId);
            }
        }
        addExtraPreferences(screen);

        setPreferenceScreen(screen);
    }

    /**
     * Called after every category exists; implementations add their entries to group.category.
     */
    public abstract void populateChannelPreferences();
    /**
     * Hook for preferences placed after the channel groups; the default adds nothing.
     */
    public void addExtraPreferences(PreferenceScreen screen) {
        // noop
    }
}
