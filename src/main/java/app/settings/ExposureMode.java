/*
 * Lists the exposure modes offered as a setting, each with a string resource label and no icon.
 * Each is stored under its constant name and parsed back by name, and shutter priority is the
 * default.
 */
package app.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.sysator.aicapture.R;

import app.options.SerialValue;
import app.settings2.ValueType;
import app.util2.EnumNameLookup;

/**
 * Represents the exposure mode.
 */
public enum ExposureMode implements SerialValue<ExposureMode> {
    AUTO_OEM(R.string.pref_exposure_mode_auto_oem),
    AUTO_SHUTTER_PRI(R.string.pref_exposure_mode_shutter_priority),
    AUTO_SHUTTER_MIN(R.string.pref_exposure_mode_shutter_minimum),
    MANUAL(R.string.pref_exposure_mode_manual),
    ;

    public static final ExposureMode DEFAULT = AUTO_SHUTTER_PRI;

    public final int labelResId;

    ExposureMode(@StringRes int labelResId) {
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
    public String getLabel(@NonNull Context context) { return context.getString(labelResId); }

    @Override
    public int getIcon() {
        // Returns 0 in place of a drawable resource id, since none of these modes has an icon.
        return 0;
    }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable ExposureMode fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup.
        return EnumNameLookup.findByName(ExposureMode.class, value);
    }

    @Override
    public @Nullable ExposureMode fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(ExposureMode.class, value);
    }
}
