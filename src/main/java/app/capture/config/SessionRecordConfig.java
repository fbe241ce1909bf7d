/*
 * Describes one session's request log: the session camera, its output directory and the CSV path.
 * The path defaults to a file named after the camera inside that directory.
 */
package app.capture.config;

import java.io.File;

import app.hardware.CameraInfo2;

public final class SessionRecordConfig {
    public final CameraInfo2 camera;
    public final String csvPath;
    public final String outputDir;

    public SessionRecordConfig(Builder builder) {
        this.camera = builder.camera;
        this.outputDir = builder.outputDir;
        String str = builder.csvPath;
        if (str == null) {
            // Example: outputDir "/rec" and camera id "1" give "/rec/session_1_requests.csv" on
            // Android, whose separator is '/'.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.outputDir);
            stringBuilder.append(File.separatorChar);
            stringBuilder.append("session_");
            stringBuilder.append(this.camera.id);
            stringBuilder.append("_requests.csv");
            str = stringBuilder.toString();
        }
        this.csvPath = str;
    }

    public static final class Builder {
        public final CameraInfo2 camera;
        /**
         * Set this before building to override the derived path.
         */
        public String csvPath = null;
        public final String outputDir;

        public Builder(CameraInfo2 cameraInfo2, String str) {
            this.camera = cameraInfo2;
            this.outputDir = str;
        }
    }
}
