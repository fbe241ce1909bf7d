/*
 * Keeps a sorted window of event timestamps in nanoseconds and turns it into a rate on demand.
 */
package app.capture.data;

import java.util.TreeSet;

/**
 * The event timestamps of one sensor over the last 5 s, from which its rate is estimated.
 */
public final class SensorData {
	public final TreeSet<Long> timestamps = new TreeSet<>();
	// Set by each event until the poller takes the estimate
	public boolean pending;
	public boolean stale;
	// Events per second over the window
	public float rate;

	/**
	 * The event listener trims the window to the 5 s before the newest timestamp; the poller takes
	 * the estimate, which clears pending. Example: 11 events 10 ms apart give 100 Hz.
	 */
	public void computeRate(boolean trim) {
		if (trim) {
			// headSet excludes its bound, so a timestamp exactly 5 s before the newest is kept;
			// last() throws on an empty set, so trimming needs at least one timestamp.
			timestamps.headSet(timestamps.last() - 5 * 1000_000_000L).clear();
		} else {
			pending = false;
		}
		// Because the set keeps only distinct values, two or more timestamps always span a
		// positive time, so the division never divides by zero; fewer than two give 0 Hz.
		rate = timestamps.size() < 2 ? 0 : (timestamps.size() - 1) * 1e9f / (timestamps.last() - timestamps.first());
	}
}
