/*
 * Describes one physical camera's recording output: a video path plus two CSV side files derived
 * from it unless set explicitly. The builder appends .mp4 to the given base path. The constructor
 * then fills any unset CSV path by appending a suffix to that full name.
 */
package app.capture.config;

import app.hardware.CameraInfo2;

public final class PhysicalRecordConfig {
    public final CameraInfo2 camera;
    public final String capturesCsvPath;
    public final String framesCsvPath;
    public final int index;
    public final String outputPath;
    public final int orientationHint;

    public PhysicalRecordConfig(Builder builder) {
        this.camera = builder.camera;
        this.index = builder.index;
        this.outputPath = builder.outputPath;
        String str = builder.framesCsvPath;
        if (str == null) {
            // Example: base "rec/cam2" gives outputPath "rec/cam2.mp4" and framesCsvPath
            // "rec/cam2.mp4.frames.csv".
            str = this.outputPath + ".frames.csv";
        }
        this.framesCsvPath = str;
        String str2 = builder.capturesCsvPath;
        if (str2 == null) {
            str2 = this.outputPath + ".captures.csv";
        }
        this.capturesCsvPath = str2;
        this.orientationHint = builder.orientationHint;
    }

    public static final class Builder {
        public String capturesCsvPath;
        public final CameraInfo2 camera;
        public String framesCsvPath;
        public int orientationHint;
        /**
         * Always 0, because this final field has no other assignment.
         */
        public final int index = 0;
        public final String outputPath;

        public Builder(CameraInfo2 cameraInfo2, String str) {
            String str2 = str + ".mp4";
            this.framesCsvPath = null;
            this.capturesCsvPath = null;
            this.orientationHint = 0;
            this.camera = cameraInfo2;
            this.outputPath = str2;
        }
    }
}
