/*
 * Lists the video resolutions offered as a setting by height, from 480 to 2160, plus a maximum
 * option. Each has a label resource and no icon, is stored under its constant name and is parsed
 * back by name, and 1080 is the default.
 */
package app.settings;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.sysator.aicapture.R;

import app.options.SerialValue;
import app.settings2.ValueType;
import app.util2.EnumNameLookup;

public enum VideoResolution implements SerialValue<VideoResolution> {
    RES_480P(480, R.string.pref_video_resolution_480p),
    RES_720P(720, R.string.pref_video_resolution_720p),
    RES_1080P(1080, R.string.pref_video_resolution_1080p),
    RES_1440P(1440, R.string.pref_video_resolution_1440p),
    RES_2160P(2160, R.string.pref_video_resolution_2160p),
    /**
     * RES_MAX carries height 0. Code that sorts or compares by height therefore sees it as the
     * smallest entry, even though it is declared last.
     */
    RES_MAX(0, R.string.pref_video_resolution_max);

    public static final VideoResolution DEFAULT = RES_1080P;

    public final int height;
    public final int labelResId;

    VideoResolution(int height, @StringRes int labelResId) {
        this.height = height;
        this.labelResId = labelResId;
    }

    @NonNull
    @Override
    public String getKey() {
        return name();
    }

    @NonNull
    @Override
    public String getLabel(@NonNull Context context) {
        return context.getString(labelResId);
    }

    @Override
    public @DrawableRes int getIcon() { return 0; }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable VideoResolution fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup.
        return EnumNameLookup.findByName(VideoResolution.class, value);
    }

    @Override
    public @Nullable VideoResolution fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(VideoResolution.class, value);
    }
}
