package sensor.config;

import androidx.annotation.NonNull;

public final class RecordingConfig {
	/**
	 * Identity hash in hex, used as the session ID in log lines. Identity hashes of different
	 * instances can coincide.
	 */
	public final @NonNull String instanceId = Integer.toHexString(System.identityHashCode(this));

	public final @NonNull String sensorFilePath;
	public final @NonNull String locationFilePath;
	public final int valueCount;

	public RecordingConfig(@NonNull Builder builder) {
		this.sensorFilePath = builder.sensorFilePath;
		this.locationFilePath = builder.locationFilePath;
		this.valueCount = builder.valueCount;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final class Builder {
		public final @NonNull String sensorFilePath;
		public final @NonNull String locationFilePath;
		/**
		 * Number of "ValueN" header columns in the sensor file. Shorter rows are padded to this
		 * count, and longer rows are written in full, not truncated.
		 */
		public int valueCount = 4;

		/**
		 * Create a new builder for {@link RecordingConfig} instances.
		 *
		 * @param sensorFilePath The file to save sensor readings to.
		 * @param locationFilePath The file to save location readings to.
		 */
		public Builder(
				@NonNull String sensorFilePath,
				@NonNull String locationFilePath
		) {
			this.sensorFilePath = sensorFilePath;
			this.locationFilePath = locationFilePath;
		}
	}
}
