/*
 * Builds the immutable set of hardware and location capture settings that the capture controller
 * reads. It keeps hardware configs in the caller's order, drops null entries, and keeps only the
 * first config for each id, logging a warning for each one dropped. It also warns, but still
 * builds, when there are no hardware configs and location is disabled.
 */
package sensor.config;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SensorCaptureConfig {
	public final @NonNull LocationCaptureConfig locationConfig;
	public final @NonNull List<HardwareCaptureConfig> hardwareConfigs;

	public SensorCaptureConfig(@NonNull Builder builder) {
		this.locationConfig = builder.locationConfig;
		ArrayList<HardwareCaptureConfig> providersList = new ArrayList<>();
		{
			// LinkedHashMap finds repeated ids, while providersList keeps the order of insertion.
			Map<String, HardwareCaptureConfig> providersMap = new LinkedHashMap<>();
			String msg;
			for (HardwareCaptureConfig config : builder.hardwareConfigs) {
				if (config == null) {
					msg = "SensorCaptureConfig constructor: Ignoring null HardwareCaptureConfig";
				} else {
					String id = config.id;
					if (!providersMap.containsKey(id)) {
						providersList.add(config);
						providersMap.put(id, config);
						continue;
					}
					msg = "SensorCaptureConfig constructor: Ignoring HardwareCaptureConfig that has the same ID ("
							+ id + ") as a previous HardwareCaptureConfig";
				}
				//noinspection CallToAndroidLogPrint
				Log.w("SensorCaptureConfig", msg);
			}
			Collections.unmodifiableMap(providersMap);
		}
		// The list is read once, when the config is built, so later changes to the builder's list
		// do not affect the result.
		this.hardwareConfigs = Collections.unmodifiableList(providersList);

		if (this.hardwareConfigs.isEmpty() && !this.locationConfig.enabled) {
			//noinspection CallToAndroidLogPrint
			Log.w("SensorCaptureConfig", "SensorCaptureConfig constructor: Neither an enabled LocationCaptureConfig nor a valid HardwareCaptureConfig was specified");
		}
	}

	public static final class Builder {
		/**
		 * Defaults to LocationCaptureConfig.DEFAULT, which has location capture disabled.
		 */
		public @NonNull LocationCaptureConfig locationConfig = LocationCaptureConfig.DEFAULT;
		public final @NonNull List<HardwareCaptureConfig> hardwareConfigs;

		public Builder(@NonNull ArrayList<HardwareCaptureConfig> hardwareConfigs) {
			// Keeps the caller's list itself rather than a copy, so changes made before the build
			// are included.
			this.hardwareConfigs = hardwareConfigs;
		}
	}
}
