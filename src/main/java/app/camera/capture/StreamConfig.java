/*
 * Records one camera's capture values for a frame (timestamp, aperture, exposure time, ISO and
 * gain), fixed at construction, plus a replaceable latest frame snapshot.
 */
package app.camera.capture;

import app.hardware.CameraInfo2;

public final class StreamConfig {
    public final CameraInfo2 stream;
    public final long timestampNs;
    public final float aperture;
    public final long exposureTimeNs;
    public final int iso;
    public final int gain;
    /**
     * Null until a snapshot is assigned.
     */
    public FrameSnapshot latestFrame = null;

    public StreamConfig(final CameraInfo2 str, final long ts, final float ap, final long exp, final int is, final int gn) {
        stream = str;
        timestampNs = ts;
        aperture = ap;
        exposureTimeNs = exp;
        iso = is;
        gain = gn;
    }
}
