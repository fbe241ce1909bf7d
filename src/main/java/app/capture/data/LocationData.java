/*
 * Keeps one mutable sensor and location snapshot and builds copies of it for posting. The copy
 * constructor makes new SensorPollState objects and clones the fix. publish() swaps in an empty
 * fix and flags the snapshot, so the next post carries the cleared state.
 */
package app.capture.data;

import java.util.HashMap;
import java.util.Map;

import app.hardware.SensorInfo;

/**
 * The sensor status that the sensor capture thread posts: the rate of each captured sensor and the
 * last location fix. The thread keeps one and posts copies of it.
 */
public final class LocationData {
	public final HashMap<SensorInfo, SensorPollState> sensors = new HashMap<>();
	public LocationFix fix = new LocationFix();
	// Set when the snapshot changed since it was last posted
	public boolean dirty;

	public LocationData() {
	}

	public LocationData(LocationData state) {
		for (Map.Entry<SensorInfo, SensorPollState> entry : state.sensors.entrySet()) {
			// The copy carries only active and value of each sensor; its own dirty flags and the
			// snapshot's dirty stay false.
			SensorPollState copy = new SensorPollState();
			copy.active = entry.getValue().active;
			copy.value = entry.getValue().value;
			// The SensorInfo keys are the same objects as in the source map; only the values are
			// new.
			sensors.put(entry.getKey(), copy);
		}
		// A clone is enough for the fix, since its fields are primitives and an immutable Long.
		fix = state.fix.copy();
	}

	// Empties the fix and marks the snapshot for the next post.
	public void publish() {
		// A new fix has enabled false, a null timestamp and zero coordinates and accuracy.
		fix = new LocationFix();
		dirty = true;
	}

	public static final class SensorPollState {
		public boolean active;
		// Rate estimate in Hz
		public float value;
		public boolean dirty;
	}

	public static final class LocationFix implements Cloneable {
		// Location updates were requested
		public boolean enabled;
		// elapsedRealtimeNanos of the last fix, null before the first one
		public Long timestampNanos;
		// Seconds since the fix before it
		public float deltaSeconds;
		public double latitude;
		public double longitude;
		public float accuracy;

		public LocationFix copy() {
			try {
				return (LocationFix) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
