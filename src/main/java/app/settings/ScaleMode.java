/*
 * Lists the two scale modes offered as a setting, stretch and crop, each with a label resource and
 * no icon. Each is stored under its constant name and parsed back by name, and STRETCH is the
 * default.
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

public enum ScaleMode implements SerialValue<ScaleMode> {
    STRETCH(R.string.pref_scale_mode_stretch),
    CROP(R.string.pref_scale_mode_crop);

    public static final ScaleMode DEFAULT = STRETCH;

    public final int labelResId;

    ScaleMode(@StringRes int labelResId) {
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
    public @DrawableRes int getIcon() { return 0; }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable ScaleMode fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup.
        return EnumNameLookup.findByName(ScaleMode.class, value);
    }

    @Override
    public @Nullable ScaleMode fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(ScaleMode.class, value);
    }
}
