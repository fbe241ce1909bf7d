/*
 * Holds the immutable capture settings for one physical camera. These cover the camera, preview
 * and capture sizes, frame rate, zoom, bitrate and size bounds, exposure bounds and assorted
 * flags. The builder takes the camera and the two sizes up front and supplies defaults for
 * everything else, which callers overwrite field by field before passing the builder to the
 * constructor. The constructor copies every field as is, with no validation or clamping.
 */
package app.capture.config;

import android.util.Size;

import app.hardware.CameraInfo2;
import app.settings.ExposureMode;
import app.settings.WhiteBalance;

public final class PhysicalCaptureConfig {
    public static final int NONE = 0;
    /**
     * Its sortKey decides which physical config becomes a session's primary.
     */
    public final CameraInfo2 camera;
    public final Size captureSize;
    public final long maxBitrate;
    public final int maxHeight;
    public final int maxWidth;
    public final long minBitrate;
    public final int minHeight;
    public final int minWidth;
    public final Size previewSize;
    public final long targetBitrate;
    public final int targetHeight;
    public final boolean autoFocus;
    public final boolean stabilization;
    public final ExposureMode encodingQuality;
    public final float frameRate;
    public final float zoom;
    public final float minExposure;
    public final float maxExposure;
    public final float threshold;
    public final boolean flashEnabled;
    public final float scale;
    public final boolean nightMode;
    public final WhiteBalance flashMode;

    public PhysicalCaptureConfig(Builder builder) {
        this.camera = builder.camera;
        this.previewSize = builder.previewSize;
        this.captureSize = builder.captureSize;
        this.targetHeight = builder.targetHeight;
        this.frameRate = builder.frameRate;
        this.zoom = builder.zoom;
        this.autoFocus = builder.autoFocus;
        this.stabilization = builder.stabilization;
        this.encodingQuality = builder.encodingQuality;
        this.minExposure = builder.minExposure;
        this.maxExposure = builder.maxExposure;
        this.minBitrate = builder.minBitrate;
        this.targetBitrate = builder.targetBitrate;
        this.maxBitrate = builder.maxBitrate;
        this.minHeight = builder.minHeight;
        this.maxHeight = builder.maxHeight;
        this.minWidth = builder.minWidth;
        this.maxWidth = builder.maxWidth;
        this.threshold = builder.threshold;
        this.flashEnabled = builder.flashEnabled;
        this.scale = builder.scale;
        this.nightMode = builder.nightMode;
        this.flashMode = builder.flashMode;
    }

    public static final class Builder {
        public final CameraInfo2 camera;
        public final Size captureSize;
        public final Size previewSize;
        public boolean autoFocus = true;
        public boolean stabilization = true;
        public ExposureMode encodingQuality = ExposureMode.DEFAULT;
        /**
         * The default target height of 288 falls within the default height bounds of 240 to 800.
         */
        public int targetHeight = 288;
        public float frameRate = 30.0f;
        public float zoom = 1.0f;
        /**
         * Both exposure bounds default to 0.0 and stay equal unless a caller sets them.
         */
        public float minExposure = 0.0f;
        public float maxExposure = 0.0f;
        /**
         * The defaults keep min ≤ target ≤ max (500000, 2000000, 5000000). The constructor does
         * not enforce that order if a caller changes one of them.
         */
        public long minBitrate = 500000L;
        public long targetBitrate = 2000000L;
        public long maxBitrate = 5000000L;
        public int minHeight = 240;
        public int maxHeight = 800;
        /**
         * The default width bounds of 100 to 200 are independent of the height bounds, and nothing
         * ties either pair to previewSize or captureSize.
         */
        public int minWidth = 100;
        public int maxWidth = 200;
        public float threshold = 0.35f;
        public boolean flashEnabled = false;
        public float scale = 1.0f;
        public boolean nightMode = false;
        public WhiteBalance flashMode = WhiteBalance.OFF;

        /**
         * The second argument becomes previewSize and the third becomes captureSize. Swapping them
         * compiles without complaint, because both are Size.
         */
        public Builder(CameraInfo2 cameraInfo2, Size size, Size size2) {
            this.camera = cameraInfo2;
            this.previewSize = size;
            this.captureSize = size2;
        }
    }
}
