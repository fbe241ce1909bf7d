/*
 * Tailors generic settings behaviour to the camera and sensor hardware, picking each case by the
 * ordinal of the setting's CaptureKey. Loading some settings changes which capture toggles are
 * editable, item checks match camera ids or sensor names, and some integer reads are capped by
 * hardware limits.
 */
package settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import app.hardware.CameraInfo;
import app.hardware.SensorEntry;
import app.hardware.SensorHardwareInfo;
import app.hardware.SensorSummary;
import app.settings2.SettingInfo;
import app.settings2.SettingsManagerBase;

// Switches below go by CaptureKey ordinals.
public final class CaptureSettingsManager extends SettingsManagerBase<CaptureKey> {

    /**
     * Null until getSensitivityMax first runs; from then on it holds the computed ceiling.
     */
    public Integer sensitivityCache;

    /**
     * Lazy-holder idiom: INSTANCE is built once, when the JVM first initialises Holder.
     */
    public static final class Holder {
        public static final CaptureSettingsManager INSTANCE = new CaptureSettingsManager();
    }

    /**
     * Skips entries without a primary sensor; an empty entry list gives false.
     */
    public static boolean hasItemWithName(SensorSummary sensorSummary, String name) {
        for (SensorEntry sensor : sensorSummary.builtInEntries) {
            if (sensor.primarySensor != null && Objects.equals(sensor.primarySensor.uniqueName, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordinals 13 and 38 refresh the video and depth toggles from camera support; 44, 49 and 54
     * refresh the IMU, pose and other toggles from each group's matchesFilter; other keys change
     * nothing.
     */
    @Override
    public final void loadSetting(@NonNull final SettingInfo<CaptureKey> setting) {
        switch (setting.key.ordinal()) {
            case 13:
            case 38: {
                CameraInfo cameraInfo = CameraInfo.Holder.instance;
                setEditable(CaptureKey.CAPTURE_VIDEO_ENABLED, cameraInfo.videoSupported);
                setEditable(CaptureKey.CAPTURE_DEPTH_ENABLED, cameraInfo.depthSupported);
                break;
            }
            case 44:
            case 49:
            case 54: {
                SensorHardwareInfo hardwareInfo = SensorHardwareInfo.Holder.instance;
                setEditable(CaptureKey.CAPTURE_IMU_ENABLED, hardwareInfo.imuGroup.matchesFilter);
                setEditable(CaptureKey.CAPTURE_POSE_ENABLED, hardwareInfo.poseGroup.matchesFilter);
                setEditable(CaptureKey.CAPTURE_OTHER_ENABLED, hardwareInfo.otherGroup.matchesFilter);
                break;
            }
        }
    }

    /**
     * A camera value of zero or less falls back to the stored resource, read through super so this
     * class's override is bypassed.
     */
    public final int getSensitivityMax() {
        if (sensitivityCache == null) {
            int value = CameraInfo.Holder.instance.primaryInfo.maxAnalogSensitivity;
            if (value <= 0) {
                value = super.readIntResource(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_MAX, null);
            }
            sensitivityCache = value;
        }
        return sensitivityCache;
    }

    /**
     * For the listed ordinals the result is true only when setValue and readonly are both true;
     * other keys pass setValue through.
     */
    @Override
    public final boolean resolveValue(@NonNull final SettingInfo<CaptureKey> setting,
                                      final boolean readonly,
                                      final boolean setValue) {
        switch (setting.key.ordinal()) {
            case 13:
            case 38:
            case 40:
            case 44:
            case 49:
            case 54: {
                return setValue && readonly;
            }
        }
        return setValue;
    }

    /**
     * Ordinals 36 and 39 give false when that camera's info is null.
     */
    @Override
    public final boolean isItemSet(@NonNull final CaptureKey key, @NonNull final String item) {
        switch (key.ordinal()) {
            case 36: {
                final CameraInfo cameraInfo = CameraInfo.Holder.instance;
                return cameraInfo.primaryInfo != null
                        && Objects.equals(cameraInfo.primaryInfo.id, item);
            }
            case 39: {
                final CameraInfo cameraInfo = CameraInfo.Holder.instance;
                return cameraInfo.secondaryInfo != null
                        && Objects.equals(cameraInfo.secondaryInfo.id, item);
            }
            case 47:
                return hasItemWithName(SensorHardwareInfo.Holder.instance.imuGroup, item);
            case 52:
                return hasItemWithName(SensorHardwareInfo.Holder.instance.poseGroup, item);
            case 57:
                return hasItemWithName(SensorHardwareInfo.Holder.instance.otherGroup, item);
        }
        return super.isItemSet(key, item);
    }

    /**
     * Example for ordinal 27: a stored 3200 under a ceiling of 1600 reads as 1600. Ordinal 28
     * ignores the stored value entirely.
     */
    @Override
    public final int readIntResource(@NonNull final CaptureKey setting,
                                     @Nullable final String defaultKey) {
        switch (setting.ordinal()) {
            case 27:
                return Math.min(super.readIntResource(setting, defaultKey), getSensitivityMax());
            case 28:
                return getSensitivityMax();
            case 30:
                return Math.min(super.readIntResource(setting, defaultKey),
                        CameraInfo.Holder.instance.primaryInfo.maxPostRawBoost);
        }
        return super.readIntResource(setting, defaultKey);
    }
}
