/*
 * Lists the orientation lock choices for a setting. Each constant pairs a RotationDelta with a
 * label resource and an icon resource. Each is stored under its constant name and parsed back by
 * name, and LEFT_LANDSCAPE is the default.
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
import app.util2.RotationDelta;

/**
 * The OrientationLock gives the preferred orientations.
 */
public enum OrientationLock implements SerialValue<OrientationLock> {
    /**
     * NOT_LOCKED carries RotationDelta.UNKNOWN rather than a fixed rotation.
     */
    NOT_LOCKED(RotationDelta.UNKNOWN, R.string.pref_orientation_not_locked , R.drawable.ic_orientation_any_24dp),
    PORTRAIT(RotationDelta.UNROTATED, R.string.pref_orientation_portrait , R.drawable.ic_orientation_up_24dp),
    LEFT_LANDSCAPE(RotationDelta.ROTATED_CCW, R.string.pref_orientation_landscape_90 , R.drawable.ic_orientation_left_24dp),
    RIGHT_LANDSCAPE(RotationDelta.ROTATED_CW, R.string.pref_orientation_landscape_270 , R.drawable.ic_orientation_right_24dp),
    INVERTED_PORTRAIT(RotationDelta.INVERTED, R.string.pref_orientation_portrait_inverted , R.drawable.ic_orientation_upside_down_24dp);

    /**
     * The default is a landscape lock, not NOT_LOCKED.
     */
    public static final OrientationLock DEFAULT = LEFT_LANDSCAPE;

    public final RotationDelta rotation;
    public final int labelResId;
    public final int iconResId;

    /**
     * rotation is annotated non-null, and every constant passes one.
     */
    OrientationLock(
            @NonNull RotationDelta rotation,
            @StringRes final int labelResId,
            @DrawableRes final int iconResId) {
        this.rotation = rotation;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    @NonNull
    @Override
    public String getKey() {
        // The constant name is the stored key, so renaming a constant changes stored values.
        return name();
    }

    @Override
    public @NonNull String getLabel(@NonNull Context context) {
        return context.getString(labelResId);
    }

    @Override
    public int getIcon() {
        // Unlike several other setting enums here, this returns a real drawable resource for every
        // constant.
        return iconResId;
    }

    @Override
    public @NonNull Enum<?> getDefault() { return DEFAULT; }

    @Override
    public @Nullable OrientationLock fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup and return the same result.
        return EnumNameLookup.findByName(OrientationLock.class, value);
    }

    @Override
    public @Nullable OrientationLock fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(OrientationLock.class, value);
    }
}
