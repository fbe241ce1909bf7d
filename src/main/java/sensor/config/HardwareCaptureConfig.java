package sensor.config;

import androidx.annotation.NonNull;

import app.hardware.SensorInfo;

/**
 * Immutable settings for one hardware sensor. The period and ID are derived from the builder and
 * sensor at construction, so later builder changes do not affect an instance that already exists.
 */
public final class HardwareCaptureConfig {
	/** Sensor to configure. */
	public final @NonNull SensorInfo sensor;
	/** Unique identifier of this sensor and its configuration. */
	public final @NonNull String id;
	/** Sensor type. */
	public final int type;

	/** Acquisition rate in Hertz. */
	public final int rateHz;
	/** Interval between samples in microseconds. */
	public final int periodMicros;
	/** Desired max delay in delivering readings via the {@link android.hardware.SensorEventListener} in microseconds. */
	public final int maxReportLatencyMicros;

	public HardwareCaptureConfig(@NonNull Builder builder) {
		this.sensor = builder.sensor;
		// The ID comes from the sensor itself, so two configs for the same sensor share an ID and
		// SensorCaptureConfig keeps only the first.
		this.id = this.sensor.uniqueName;
		this.type = this.sensor.index;
		this.rateHz = builder.rateHz;
		// Example: 50 Hz gives round(1e6 / 50) = 20000 µs and 3 Hz gives 333333 µs. A rate of 0
		// divides to float infinity, which Math.round turns into Integer.MAX_VALUE.
		this.periodMicros = Math.round(1e6f / rateHz);
		this.maxReportLatencyMicros = builder.maxReportLatencyMicros;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Builder for {@link HardwareCaptureConfig} instances.
	 * <p>
	 * Initialized to produce instances sampling at a rate of 50 Hz and disallowing latency in
	 * reporting captured data.
	 */
	public static final class Builder {
		public final @NonNull SensorInfo sensor;
		public int rateHz = 50;
		public int maxReportLatencyMicros = 0;

		/**
		 * Create a new builder for {@link HardwareCaptureConfig} instances referencing the given
		 * {@link SensorInfo}.
		 *
		 * @param sensor The <code>{@link SensorInfo}</code> to configure.
		 */
		public Builder(@NonNull SensorInfo sensor) {
			this.sensor = sensor;
		}
	}
}
