/*
 * Lists the caps on video height offered as a setting, 480, 720 and 1080, each with a label
 * resource and no icon. Each is stored under its constant name and parsed back by name, and 720 is
 * the default.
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

public enum VideoMaxResolution implements SerialValue<VideoMaxResolution> {
    MAX_480P(480, R.string.pref_video_max_resolution_480p),
    MAX_720P(720, R.string.pref_video_max_resolution_720p),
    MAX_1080P(1080, R.string.pref_video_max_resolution_1080p);

    public static final VideoMaxResolution DEFAULT = MAX_720P;

    /**
     * Values rise in declaration order, so ordinal order matches maxHeight order.
     */
    public final int maxHeight;
    public final int labelResId;

    VideoMaxResolution(int height, @StringRes int labelResId) {
        this.maxHeight = height;
        this.labelResId = labelResId;
    }

    @NonNull
    @Override
    public String getKey() {
        // The constant name is the stored key, so renaming a constant changes stored values.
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
    public @Nullable VideoMaxResolution fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup.
        return EnumNameLookup.findByName(VideoMaxResolution.class, value);
    }

    @Override
    public @Nullable VideoMaxResolution fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(VideoMaxResolution.class, value);
    }
}
