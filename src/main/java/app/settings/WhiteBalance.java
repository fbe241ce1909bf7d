/*
 * Lists the white balance choices offered as a setting. Each constant carries the camera2 auto
 * white balance mode value of the same name and a label resource. Each is stored under its
 * constant name and parsed back by name, and DAYLIGHT is the default.
 */
package app.settings;

import android.content.Context;
import android.hardware.camera2.CameraMetadata;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.sysator.aicapture.R;

import app.options.SerialValue;
import app.settings2.ValueType;
import app.util2.EnumNameLookup;

public enum WhiteBalance implements SerialValue<WhiteBalance> {
    OFF(CameraMetadata.CONTROL_AWB_MODE_OFF, R.string.pref_white_balance_off),
    INCANDESCENT(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, R.string.pref_white_balance_incandescent),
    FLUORESCENT(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, R.string.pref_white_balance_fluorescent),
    WARM_FLUORESCENT(CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, R.string.pref_white_balance_warm_fluorescent),
    DAYLIGHT(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, R.string.pref_white_balance_daylight),
    CLOUDY_DAYLIGHT(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, R.string.pref_white_balance_cloudy_daylight),
    TWILIGHT(CameraMetadata.CONTROL_AWB_MODE_TWILIGHT, R.string.pref_white_balance_twilight),
    SHADE(CameraMetadata.CONTROL_AWB_MODE_SHADE, R.string.pref_white_balance_shade);

    public static final WhiteBalance DEFAULT = DAYLIGHT;

    /**
     * Holds the CameraMetadata constant, not the ordinal. The two need not agree, so pass code
     * wherever a camera2 mode value is needed.
     */
    public final int code;
    public final int labelResId;

    WhiteBalance(int code, @StringRes int labelResId) {
        this.code = code;
        this.labelResId  = labelResId;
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
    public @Nullable WhiteBalance fromString(@Nullable String value) {
        // Both parse methods delegate to the same name lookup and give the same result.
        return EnumNameLookup.findByName(WhiteBalance.class, value);
    }

    @Override
    public @Nullable WhiteBalance fromStringOrNull(@Nullable String value) {
        return EnumNameLookup.findByName(WhiteBalance.class, value);
    }
}
