/*
 * Keeps per-camera frame statistics in one mutable map and makes deep copies of it. The copy
 * constructor clones every FrameHandler, so a posted copy shares no mutable handler with the live
 * map. A shallow clone of a handler is enough, because every field is a primitive or an immutable
 * Long.
 */
package app.camera.sensor;

import java.util.HashMap;
import java.util.Map;

/**
 * The latest frame statistics of each physical camera, keyed by camera id. The capture thread
 * fills one instance and posts copies of it to the UI.
 */
public final class FrameStages {
    public boolean dirty;
    public final HashMap<String, FrameHandler> handlers = new HashMap<>();

    public FrameStages() {
    }

    // A copy that the capture thread no longer changes
    public FrameStages(FrameStages other) {
        dirty = other.dirty;
        for (Map.Entry<String, FrameHandler> entry : other.handlers.entrySet()) {
            // The keys are immutable strings and can be shared; only the handlers need cloning so
            // that later writes stay out of the copy.
            handlers.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * One camera's statistics: enabled while it captures, dirty from a new frame until published.
     * focusDistance is in metres, exposureTimeNanos in ns, isoBoost in percent.
     */
    public static final class FrameHandler implements Cloneable {
        public boolean enabled, dirty;
        public Long timestamp;
        public float frameRate, focusDistance, aperture, exposureCompensation;
        public boolean autoFocus, autoExposure, autoWhiteBalance, opticalStabilization, videoStabilization;
        public long exposureTimeNanos;
        public int iso, isoBoost, width, height;

        // Clears the statistics; the cleared state is to be published
        public void reset() {
            enabled = autoFocus = autoExposure = autoWhiteBalance = false;
            opticalStabilization = videoStabilization = false;
            frameRate = focusDistance = aperture = exposureCompensation = 0f;
            exposureTimeNanos = 0L;
            iso = isoBoost = width = height = 0;
            timestamp = null;
            // dirty is set to true rather than false, so a camera that stops still has its cleared
            // state published.
            dirty = true;
        }

        public FrameHandler copy() {
            try {
                return (FrameHandler) clone();
            } catch (CloneNotSupportedException e) {
                // Cannot be reached, because the class implements Cloneable; the error only covers
                // the checked exception.
                throw new AssertionError(e);
            }
        }
    }
}
