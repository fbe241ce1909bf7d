/*
 * Lists the capture categories and ties each one to the string resource that labels it.
 * CaptureTypeAdapter uses their ordinal order as page ids.
 */
package app.capture;

import com.sysator.aicapture.R;

public enum CaptureType {
    LOC(R.string.capture_type_loc),
    VIDEO(R.string.capture_type_video),
    DEPTH(R.string.capture_type_depth),
    IMU(R.string.capture_type_imu),
    POSE(R.string.capture_type_pose),
    OTHER(R.string.capture_type_other);

    public final int labelResId;

    private CaptureType(int labelResId) {
        this.labelResId = labelResId;
    }
}
