package app.camera.capture;

import app.hardware.CameraInfo2;

/**
 * Holds one stream's settings, fixed at construction; only latestFrame changes, and it starts
 * null.
 */
public final class StreamConfig {
    public final CameraInfo2 stream;
    public final long durationNs;
    public final float frameRate;
    public final long timestampNs;
    public final int width;
    public final int height;
    public FrameSnapshot latestFrame = null;

    public StreamConfig(final CameraInfo2 str, final long dur, final float fps, final long ts, final int wdt, final int hgt) {
        stream = str;
        durationNs = dur;
        frameRate = fps;
        timestampNs = ts;
        width = wdt;
        height = hgt;
    }
}
