/*
 * Mirrors FrameStages for recording state. The capture thread owns one mutable map. The copy
 * constructor clones every ResultHandler, so a posted copy does not change when the live map does.
 */
package app.camera.sensor;

import java.util.HashMap;
import java.util.Map;

/**
 * The recording state of each physical camera, keyed by camera id. The capture thread fills one
 * instance and posts copies of it to the UI.
 */
public final class ResultStages {
    public boolean dirty;
    public final HashMap<String, ResultHandler> handlers = new HashMap<>();

    public ResultStages() {
    }

    // A copy that the capture thread no longer changes
    public ResultStages(ResultStages other) {
        dirty = other.dirty;
        for (Map.Entry<String, ResultHandler> entry : other.handlers.entrySet()) {
            // A shallow clone is enough, since minTimestamp is an immutable Long and the other
            // fields are booleans.
            handlers.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * Enabled while the camera records; minTimestamp is the sensor timestamp of its first recorded
     * frame. configChanged stays set until the change is published.
     */
    public static final class ResultHandler implements Cloneable {
        public boolean enabled;
        public Long minTimestamp;
        public boolean configChanged;

        public ResultHandler copy() {
            try {
                return (ResultHandler) clone();
            } catch (CloneNotSupportedException e) {
                // Cannot be reached, because the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }
}
