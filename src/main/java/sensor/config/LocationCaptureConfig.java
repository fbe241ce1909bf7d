/*
 * Holds immutable location-capture settings copied from a mutable Builder. A new Builder enables
 * capture with a 1000 ms minimum interval and a 0 m minimum distance. DEFAULT turns capture off.
 */
package sensor.config;

import androidx.annotation.NonNull;

import app.settings.LocationProvider;

public final class LocationCaptureConfig {
	/**
	 * Used as the SensorCaptureConfig.Builder default, so location stays off unless a config is
	 * supplied.
	 */
	public static final @NonNull LocationCaptureConfig DEFAULT;
	static {
		// The default configuration has location capturing disabled
		final Builder builder = new Builder();
		builder.enabled = false;
		DEFAULT = new LocationCaptureConfig(builder);
	}

	public final boolean enabled;
	public final @NonNull LocationProvider accuracy;
	public final long minIntervalMillis;
	public final float minDistanceMeters;

	public LocationCaptureConfig(@NonNull Builder builder) {
		this.enabled = builder.enabled;
		this.accuracy = builder.accuracy;
		this.minIntervalMillis = builder.minIntervalMillis;
		this.minDistanceMeters = builder.minDistanceMeters;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final class Builder {
		public boolean enabled = true;
		public @NonNull LocationProvider accuracy = LocationProvider.DEFAULT;
		public long minIntervalMillis = 1000;
		/**
		 * Zero means updates are limited only by the time interval.
		 */
		public float minDistanceMeters = 0;
	}
}
