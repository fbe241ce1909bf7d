/*
 * Start clock readings that stopRecording compares against its stop readings.
 */
package recorder;

// Nanosecond timeline telemetry
public final class Timing {
    public long startElapsedNanos;
    public long startNanoTime;
    public long startDifferenceNanos;
}
