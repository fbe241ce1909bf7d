/*
 * Lists the aspect ratios offered as a setting, each with its ratio and a string resource for its
 * label. Each is stored under its constant name and parsed back through a name lookup, and 16:9 is
 * the default.
 */
package app.settings;

import android.content.Context;
import android.util.Rational;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.sysator.aicapture.R;

import app.options.SerialValue;
import app.settings2.ValueType;
import app.util2.EnumNameLookup;

public enum AspectRatio implements SerialValue<AspectRatio> {
    // RATIO_DISPLAY has no fixed ratio
    RATIO_SQUARE(new Rational(1, 1), R.string.pref_aspect_1x1),
    RATIO_4_3(new Rational(4, 3), R.string.pref_aspect_4x3),
    RATIO_16_9(new Rational(16, 9), R.string.pref_aspect_16x9),
    /**
     * This is the only constant with a null ratio, so code reading ratio must check for null.
     */
    RATIO_DISPLAY(null, R.string.pref_aspect_actual_size);

    public static final AspectRatio DEFAULT = RATIO_16_9;

    public final Rational ratio;
    public final int labelResId;

    AspectRatio(@Nullable Rational ratio, @StringRes int labelResId) {
        this.ratio = ratio;
        this.labelResId = labelResId;
    }

    @NonNull
    @Override
    public String getKey() { return name(); }

    @NonNull
    @Override
    public String getLabel(@NonNull Context context) { return context.getString(labelResId); }

    @Override
    public @DrawableRes int getIcon() { return 0; }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable AspectRatio fromString(@Nullable String value) {
        // Both parse methods use the same name lookup and return the same result.
        return EnumNameLookup.findByName(AspectRatio.class, value);
    }

    @Override
    public @Nullable AspectRatio fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(AspectRatio.class, value);
    }
}
