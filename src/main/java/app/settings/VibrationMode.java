/*
 * Lists the vibration setting choices, each holding an int mode, a label resource and an icon
 * resource. Each is stored under its constant name and parsed back by name, and the default
 * depends on the platform version.
 */
package app.settings;

import android.content.Context;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.sysator.aicapture.R;

import app.options.SerialValue;
import app.settings2.ValueType;
import app.util2.EnumNameLookup;

/**
 * The VibrationMode defines the modes of the vibrate setting.
 */
public enum VibrationMode implements SerialValue<VibrationMode> {
    NONE(0, R.string.pref_vibration_none, R.drawable.ic_volume_up_24dp),
    NO_VIBRATION(1, R.string.pref_vibration_all, R.drawable.ic_vibration_24dp),
    /**
     * The mode values are 0, 1 and 3, so they differ from the ordinals: NO_VIBRATION_AUDIO has
     * ordinal 2 but mode 3. Use mode, not ordinal(), wherever the number matters.
     */
    NO_VIBRATION_AUDIO(3, R.string.pref_vibration_audio, R.drawable.ic_vibration_24dp_audio);

    /**
     * Chosen once at class initialization: NO_VIBRATION_AUDIO on Android 11 (API 30,
     * VERSION_CODES.R) or later, otherwise NONE.
     */
    public static final VibrationMode DEFAULT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? NO_VIBRATION_AUDIO : NONE;

    public final int mode;
    public final int labelResId;
    public final int iconResId;

    VibrationMode(int aMode, @StringRes int labelResId, @DrawableRes int iconResId) {
        this.mode = aMode;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    @Override
    public @NonNull
    String getKey() {
        return name();
    }

    @NonNull
    @Override
    public String getLabel(@NonNull Context context) {
        return context.getString(labelResId);
    }

    @Override
    public int getIcon() {
        // Every constant supplies an icon, and NO_VIBRATION and NO_VIBRATION_AUDIO use different
        // drawables.
        return iconResId;
    }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable VibrationMode fromString(@Nullable String value) {
        return EnumNameLookup.findByName(VibrationMode.class, value);
    }

    @Override
    public @Nullable VibrationMode fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(VibrationMode.class, value);
    }
}
