/*
 * Holds plain mutable state with no behaviour of its own. Because history is a TreeSet, its
 * timestamps stay sorted, and a timestamp that repeats is kept once.
 */
package app.camera.sensor;

import java.util.TreeSet;

/**
 * The frame rate estimate of one camera: history holds its recent sensor timestamps, error is set
 * once there are enough of them for a fit, and focalDistance holds the fitted frames per second.
 * preview is set by each new frame; sequence counts the updater ticks of frameDurationNs without
 * one.
 */
public final class OutputHandler {
    public final TreeSet<Long> history = new TreeSet<>();
    public boolean error;
    public float focalDistance;
    public boolean preview;
    public int sequence;
    public long frameDurationNs;
}
