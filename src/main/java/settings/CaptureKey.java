/*
 * Each key carries its storage type, the resource holding its default, whether it is subkeyed,
 * and, for SERIAL keys, the value class. Three constructors fill these: VOID rows get id 0, typed
 * keys get a default resource, and SERIAL keys get a value class with id 0. The trailing comments
 * mark ordinals, counted from CONTACT at 0.
 */
package settings;

import static app.settings2.SettingType.BOOLEAN;
import static app.settings2.SettingType.INT;
import static app.settings2.SettingType.SERIAL;
import static app.settings2.SettingType.VOID;

import com.sysator.aicapture.R;

import app.settings.AspectRatio;
import app.settings.ExposureMode;
import app.settings.LocationProvider;
import app.settings.OrientationLock;
import app.settings.ScaleMode;
import app.settings.VibrationMode;
import app.settings.VideoMaxResolution;
import app.settings.VideoResolution;
import app.settings.WhiteBalance;
import app.settings2.SettingKey;
import app.settings2.SettingType;
import app.settings2.ValueType;

/**
 * The keys of the app's settings. The order is load-bearing: CaptureSettingsManager and the
 * settings pages switch on ordinal(). getId() is the resource holding the key's default value.
 * The *_CHANNEL__CAPTURE keys hold no value; they keep the ordinals of the keys after them.
 */
public enum CaptureKey implements SettingKey {
    /**
     * These rows and the other VOID keys store nothing, so their id is 0. RESET_SETTINGS and
     * CAPTURE_SELECT_STREAMS are the rows that CaptureListener's reset click and streams summary
     * describe.
     */
    CONTACT(VOID, 0),
    RESET_SETTINGS(VOID, 0),
    CAPTURE(VOID, 0),
    GALLERY(VOID, 0),
    ABOUT(VOID, 0),
    CAPTURE_SELECT_STREAMS(VOID, 0),
    /**
     * Passing a value class makes the key SERIAL; every other key keeps valueType null.
     */
    CAPTURE_ORIENTATION_LOCK(OrientationLock.class),
    CAPTURE_CAMERA_AUDIO_RESTRICTION(VibrationMode.class),
    CAPTURE_CAMERA_CHANNEL_LIST_PHYSICAL(VOID, 0),
    CAPTURE_CAMERA_CHANNEL_LIST_LOGICAL(VOID, 0),
    CAPTURE_SENSOR_CHANNEL_LIST_PRIMARY(VOID, 0),
    CAPTURE_SENSOR_CHANNEL_LIST_SECONDARY(VOID, 0),
    CAPTURE_STREAM_CHANNEL_LIST(VOID, 0),
    /**
     * The six stream switches, at ordinals 13, 38, 40, 44, 49 and 54, are the keys that
     * CaptureListener.STREAMS lists, in the same order.
     */
    CAPTURE_VIDEO_ENABLED(BOOLEAN, R.bool.capture_video_enabled),                       // 13
    CAPTURE_VIDEO_PREVIEW_MODE(ScaleMode.class),
    CAPTURE_VIDEO_MAX_PREVIEW_SIZE(VideoMaxResolution.class),
    CAPTURE_VIDEO_ASPECT_RATIO(AspectRatio.class),
    CAPTURE_VIDEO_RESOLUTION(VideoResolution.class),
    CAPTURE_VIDEO_FPS(INT, R.integer.capture_video_fps),
    CAPTURE_VIDEO_BITRATE_SCALER(INT, R.integer.capture_video_bitrate_scaler),
    CAPTURE_VIDEO_USE_OIS(BOOLEAN, R.bool.capture_video_use_ois),
    CAPTURE_VIDEO_USE_EIS(BOOLEAN, R.bool.capture_video_use_eis),
    CAPTURE_VIDEO_EXPOSURE_MODE(ExposureMode.class),
    CAPTURE_VIDEO_EXPOSURE_BIAS(INT, R.integer.capture_video_exposure_bias),
    CAPTURE_VIDEO_EXPOSURE_TIME_LOW(INT, R.integer.capture_video_exposure_time_low),
    CAPTURE_VIDEO_EXPOSURE_TIME_NOM(INT, R.integer.capture_video_exposure_time_nom),
    CAPTURE_VIDEO_EXPOSURE_TIME_MAX(INT, R.integer.capture_video_exposure_time_max),
    CAPTURE_VIDEO_SENSITIVITY_NOM(INT, R.integer.capture_video_sensitivity_nom),         // 27
    CAPTURE_VIDEO_SENSITIVITY_MAX(INT, R.integer.capture_video_sensitivity_max),
    CAPTURE_VIDEO_SENSITIVITY_BOOST_NOM(INT, R.integer.capture_video_sensitivity_boost_nom),
    CAPTURE_VIDEO_SENSITIVITY_BOOST_MAX(INT, R.integer.capture_video_sensitivity_boost_max),
    CAPTURE_VIDEO_EXPOSURE_TOL(INT, R.integer.capture_video_exposure_tol),
    CAPTURE_VIDEO_MANUAL_FOCUS(BOOLEAN, R.bool.capture_video_manual_focus),
    CAPTURE_VIDEO_FOCUS_DISTANCE(INT, R.integer.capture_video_focus_distance),
    CAPTURE_VIDEO_MANUAL_WHITE_BALANCE(BOOLEAN, R.bool.capture_video_manual_white_balance),
    CAPTURE_VIDEO_WHITE_BALANCE_MODE(WhiteBalance.class),
    /**
     * The third argument, true, marks the channel keys as subkeyed. Every *_CHANNEL__ENABLED key
     * shares the capture_channel_enabled default, so changing that resource changes every stream's
     * channel default.
     */
    CAPTURE_VIDEO_CHANNEL__ENABLED(BOOLEAN, R.bool.capture_channel_enabled, true),       // 36
    CAPTURE_VIDEO_CHANNEL__CAPTURE(VOID, 0, true),
    CAPTURE_DEPTH_ENABLED(BOOLEAN, R.bool.capture_depth_enabled),                       // 38
    CAPTURE_DEPTH_CHANNEL__ENABLED(BOOLEAN, R.bool.capture_channel_enabled, true),
    CAPTURE_LOC_ENABLED(BOOLEAN, R.bool.capture_loc_enabled),                           // 40
    CAPTURE_LOC_TYPE(LocationProvider.class),
    CAPTURE_LOC_UPDATE_TIME(INT, R.integer.capture_loc_update_time),
    CAPTURE_LOC_UPDATE_DISTANCE(INT, R.integer.capture_loc_update_distance),
    CAPTURE_IMU_ENABLED(BOOLEAN, R.bool.capture_imu_enabled),                           // 44
    /**
     * IMU and POSE share capture_sample_rate while OTHER has capture_other_sample_rate; all three
     * max latencies share capture_max_latency.
     */
    CAPTURE_IMU_SAMPLE_RATE(INT, R.integer.capture_sample_rate),
    CAPTURE_IMU_MAX_LATENCY(INT, R.integer.capture_max_latency),
    CAPTURE_IMU_CHANNEL__ENABLED(BOOLEAN, R.bool.capture_channel_enabled, true),
    CAPTURE_IMU_CHANNEL__CAPTURE(VOID, 0, true),
    CAPTURE_POSE_ENABLED(BOOLEAN, R.bool.capture_pose_enabled),                         // 49
    CAPTURE_POSE_SAMPLE_RATE(INT, R.integer.capture_sample_rate),
    CAPTURE_POSE_MAX_LATENCY(INT, R.integer.capture_max_latency),
    CAPTURE_POSE_CHANNEL__ENABLED(BOOLEAN, R.bool.capture_channel_enabled, true),
    CAPTURE_POSE_CHANNEL__CAPTURE(VOID, 0, true),
    CAPTURE_OTHER_ENABLED(BOOLEAN, R.bool.capture_other_enabled),                       // 54
    CAPTURE_OTHER_SAMPLE_RATE(INT, R.integer.capture_other_sample_rate),
    CAPTURE_OTHER_MAX_LATENCY(INT, R.integer.capture_max_latency),
    CAPTURE_OTHER_CHANNEL__ENABLED(BOOLEAN, R.bool.capture_channel_enabled, true),
    CAPTURE_OTHER_CHANNEL__CAPTURE(VOID, 0, true),
    /**
     * The ABOUT_* rows, ordinals 59 to 66, hold no setting value.
     */
    ABOUT_VERSION_NAME(VOID, 0),                                                        // 59
    ABOUT_VERSION_CODE(VOID, 0),
    ABOUT_GIT(VOID, 0),
    ABOUT_BUILD_STAMP(VOID, 0),
    ABOUT_DEVICE_MODEL(VOID, 0),
    ABOUT_DEVICE_NAME(VOID, 0),
    ABOUT_OS_VERSION(VOID, 0),
    ABOUT_ANDROID_ID(VOID, 0),                                                          // 66
    /**
     * The last key, ordinal 67, follows the ABOUT rows; keys added at the end leave every marked
     * ordinal unchanged.
     */
    CAPTURE_SENSOR_DATA_COLUMNS(INT, R.integer.capture_sensor_data_columns);

    /**
     * All four fields are public and final, and the getters below return them unchanged for the
     * SettingKey interface.
     */
    public final SettingType type;
    public final int id;
    public final boolean subkeyed;
    public final Class<? extends ValueType<?>> valueType;

    CaptureKey(SettingType type, int id, boolean subkeyed) {
        this.type = type;
        this.id = id;
        this.subkeyed = subkeyed;
        // Only the class constructor sets valueType, so keys that are not SERIAL report null.
        this.valueType = null;
    }

    CaptureKey(SettingType type, int id) {
        // Keys built with two arguments are never subkeyed.
        this(type, id, false);
    }

    /** A SERIAL key, whose default is the value type's getDefault(). */
    CaptureKey(Class<? extends ValueType<?>> valueType) {
        this.type = SERIAL;
        // The class constructor always leaves id at 0 and subkeyed false.
        this.id = 0;
        this.subkeyed = false;
        this.valueType = valueType;
    }

    @Override public SettingType getType() { return type; }
    @Override public boolean isSubkeyed() { return subkeyed; }
    @Override public Class<? extends ValueType<?>> getValueType() { return valueType; }
    @Override public int getId() { return id; }
}
