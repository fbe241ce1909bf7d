/*
 * Small static helpers that append to a caller's StringBuilder or read a fixed name table. logLine
 * and appendField both grow the builder the caller passes in, so one builder collects a whole
 * line.
 */
package app.debug;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

/**
 * Log lines built in a StringBuilder, CSV fields of a capture result, and the names of the
 * recorder's log event levels.
 */
public final class DebugLog {

    // Names of the LogEvent levels 1..9; only CAM_CONFIGURE_WARN (7) is logged as a warning
    private static final String[] LEVEL_NAMES = {"NULL_ACTIVITY", "ALL_CONFIGURE_FAILED",
        "ALL_CAPTURING_FAILED", "ALL_RECORDING_FAILED", "CAPTURE_DIR_FAILED", "JSON_WRITE_FAILED",
        "CAM_CONFIGURE_WARN", "CAM_NONE_VALID", "CAM_PERMISSIONS"};

    // Appends the text to the line and logs it at INFO under the tag
    public static void logLine(StringBuilder builder, String text, String tag) {
        // The text stays appended to the builder after it is logged.
        Log.i(tag, builder.append(text).toString());
    }

    // Appends the result's value for the key ("null" when absent), then the separator
    public static <T> void appendField(CaptureResult result, CaptureResult.Key<T> key,
            StringBuilder builder, String separator) {
        builder.append(result.get(key)).append(separator);
    }

    public static String levelName(int level) {
        // Levels start at 1: level 7 reads index 6, CAM_CONFIGURE_WARN. A level outside 1..9
        // throws ArrayIndexOutOfBoundsException.
        return LEVEL_NAMES[level - 1];
    }
}
