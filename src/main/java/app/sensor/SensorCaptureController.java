/*
 * Coordinates sensor and location capture on Android, with optional recording of both to text
 * files. On prepare it builds two child controllers, each gated by its own permit flag, and
 * attaches recording beneath capturing. CapturingController registers a SensorHandler for each
 * configured sensor and a LocationHandler for location updates. Each event updates a rate estimate
 * or the last fix and, once a recording session is open, appends one comma-separated line to that
 * session's writer. SensorPoller runs every 125 ms on the control handler, turns the collected
 * timestamps into rates, and posts a snapshot to LiveData whenever anything changed. The handlers,
 * the poller and both children all share the controller's fields.
 */
package app.sensor;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import app.context.AppContextHolder;
import app.flags.BaseController;
import app.flags.BaseFlag;
import app.flags.LevelFlag;
import app.hardware.SensorHardwareInfo;
import app.hardware.SensorInfo;
import app.settings.LocationProvider;
import app.capture.data.LocationData;
import app.capture.data.SensorData;
import app.util.HandlerUtils;
import androidx.core.content.ContextCompat;
import sensor.config.HardwareCaptureConfig;
import sensor.config.RecordingConfig;
import sensor.config.SensorCaptureConfig;

public final class SensorCaptureController extends BaseController {
	public final @NonNull Application application = AppContextHolder.Holder.INSTANCE.application;
	/**
	 * Either manager may be null; onPrepare gives up only when both are missing, so capture can
	 * still run with just one source.
	 */
	public final @Nullable SensorManager sensorManager;
	public final @Nullable LocationManager locationManager;

	/**
	 * Provides the control handler, the capture executor, the LiveData buffer and the recording
	 * hooks that the nested classes use.
	 */
	public final @NonNull SensorCaptureThread hardwareInput;

	/**
	 * Created once with the controller, so its state object outlives each run of the child
	 * controllers.
	 */
	public final @NonNull SensorPoller sensorPoller = new SensorPoller();

	public final @NonNull SensorCaptureConfig captureConfig;

	/**
	 * These four stay null until onPrepare, and onReset does not clear them, so the handlers check
	 * them against null on every event.
	 */
	public LevelFlag capturingFlag = null;
	public LevelFlag recordingFlag = null;
	public CapturingController capturingController = null;
	public RecordingController recordingController = null;

////////////////////////////////////////////////////////////////////////////////////////////////////

	public SensorCaptureController(
			@NonNull SensorCaptureThread hardwareInput,
			@NonNull SensorCaptureConfig captureConfig
	) {
		super("ConfigureController", "sensor");
		this.sensorManager = SensorHardwareInfo.Holder.instance.sensorManager;
		this.locationManager = app.hardware.LocationProvider.Holder.instance.locationManager;
		this.hardwareInput = hardwareInput;
		this.captureConfig = captureConfig;
	}

	@Override
	public void onCleanup() {
		// The looper is quit only while the thread has no live recording controller, so an
		// unfinished recording keeps the thread running. Looper.myLooper() needs the calling
		// thread to have a looper.
		super.onCleanup();

		SensorCaptureThread thread = this.hardwareInput;
		BaseController recordingController = thread.recordingController;
		if (recordingController == null || recordingController.isStopped()) {
			thread.releaseRecording();
			Looper.myLooper().quitSafely();
		}
	}

	/**
	 * Can be called at any time: each child method checks its own registered flag or writer before
	 * acting, so repeated calls are harmless.
	 */
	public void unregisterListeners() {
		Log.i("ConfigureController", "Raw clean-up is ensuring all sensor/location listeners are unregistered");

		final CapturingController capturingController = this.capturingController;
		if (capturingController != null) {
			capturingController.unregisterSensors();
			capturingController.stopLocationUpdates();
		}

		final RecordingController recordingController = this.recordingController;
		if (recordingController != null) {
			recordingController.closeSensorWriter();
			recordingController.closeLocationWriter();
		}
	}

	@Override
	public boolean onPrepare() {
		if (sensorManager == null) {
			Log.e("ConfigureController", "Failed to retrieve sensor manager system service");
		}
		if (locationManager == null) {
			Log.e("ConfigureController", "Failed to retrieve location manager system service");
		}
		// Fails only when neither system service exists; with one missing, that source's setup is
		// simply skipped in CapturingController.onPrepare.
		if (sensorManager == null && locationManager == null) {
			return false;
		}

		// Flags granting the capturing and recording controllers permission to run
		capturingFlag = new LevelFlag("PermitCapturingFlag", "", false);
		capturingFlag.addParent(this, BaseFlag.StopMode.STOP_EXIT);
		recordingFlag = new LevelFlag("PermitRecordingFlag", "", false);
		recordingFlag.addParent(this, BaseFlag.StopMode.STOP_EXIT);

		// Child controllers; recording depends on capturing
		capturingController = new CapturingController();
		capturingController.attach(this, BaseFlag.StopMode.STOP_EXIT, BaseFlag.EnterMode.BASE_EXIT);
		capturingController.addFlag(capturingFlag, BaseFlag.EnterMode.BASE, true);
		recordingController = new RecordingController();
		recordingController.attach(this, BaseFlag.StopMode.STOP_EXIT, BaseFlag.EnterMode.BASE_EXIT);
		recordingController.addFlag(recordingFlag, BaseFlag.EnterMode.BASE, true);
		// RecordingController.onPrepare reads sensorsRegistered and locationRequested, so capturing
		// must be started first.
		recordingController.addParent(capturingController);
		refreshChildren();

		// Marks only this parent as started; the children start through their flags and the attach
		// modes passed above.
		markStarted(true);
		return true;
	}

	@Override
	public void onReset(boolean clean) {
		// Detaches in the reverse of build order, recording before capturing, so nothing is left
		// writing to a file while capture is torn down.
		recordingController.detach(true);
		capturingController.detach(true);
		recordingFlag.detach(true);
		capturingFlag.detach(true);
		refreshChildren();
		markStopped();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final class SensorRunState {
		/**
		 * Holds the per-sensor state for one capture run. sensorData collects event timestamps for
		 * the rate estimate, and sampleCount counts poll ticks with no new event. runState is the
		 * same object stored in sensorPoller.state.sensors, so changes here reach the next
		 * published snapshot.
		 */
		public final @NonNull SensorInfo sensor;
		public final @NonNull SensorData sensorData;
		public int sampleCount;
		public final @NonNull LocationData.SensorPollState runState;

		public SensorRunState(@NonNull SensorInfo sensor) {
			this.sensor = sensor;
			this.sensorData = new SensorData();
			this.sampleCount = 0;
			this.runState = new LocationData.SensorPollState();
		}
	}

	/**
	 * Listener registration passes the control handler, so events arrive on the same thread as
	 * SensorPoller. That is why the shared counters are read and written with no locking.
	 */
	public final class SensorHandler implements SensorEventListener {
		@Override
		public void onSensorChanged(@NonNull SensorEvent event) {
			final CapturingController capturingController = SensorCaptureController.this.capturingController;
			if (capturingController == null) {
				return;
			}
			// Events from sensors absent from the current map are dropped; after
			// CapturingController.onReset clears the map, late events stop here.
			SensorRunState sampled = capturingController.sensorStates.get(event.sensor);
			if (sampled == null) {
				return;
			}

			// active is true only when at least one listener was registered (see
			// CapturingController.onPrepare).
			if (sampled.runState.active) {
				// Add every timestamp received this round, and record the sensor as pending
				long timestamp = event.timestamp;
				SensorData data = sampled.sensorData;
				TreeSet<Long> timestamps = data.timestamps;
				// A timestamp older than the newest one stored is treated as a restart, so the old
				// history and rate are discarded rather than mixed with the new stream.
				if (!timestamps.isEmpty() && timestamp < timestamps.last()) {
					timestamps.clear();
					data.pending = true;
					data.stale = false;
					data.rate = 0;
				}
				timestamps.add(timestamp);
				data.pending = true;
				// Triggers once the window spans more than 5 s. For example, with the oldest
				// sample at 0 ns and a new event at 5,100,000,000 ns, computeRate(true) runs.
				if (timestamps.first() < timestamp - 5 * 1000_000_000L) {
					data.computeRate(true);
				}
			}

			final RecordingController recordingController = SensorCaptureController.this.recordingController;
			// Writing does not depend on the active flag, only on an open session with an open
			// sensor file.
			if (recordingController != null && recordingController.activeConfig != null && recordingController.sensorWriter != null) {
				final char accuracyHint;
				switch (event.accuracy) {
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					accuracyHint = 'H';
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					accuracyHint = 'M';
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					accuracyHint = 'L';
					break;
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
					accuracyHint = 'U';
					break;
				default:
					accuracyHint = 'X';
					break;
				}

				// Get timestamp relative to the first event we receive
				if (recordingController.sensorStartNanos == -1L) {
					recordingController.sensorStartNanos = event.timestamp;
				}

				StringBuilder line = new StringBuilder();
				// Columns are sensor index, raw timestamp, seconds since the session start and the
				// accuracy letter. An event 1,500,000,000 ns after the start writes 1.500000.
				// Locale.ROOT keeps the decimal point a dot on every device.
				line.append(sampled.sensor.index).append(", ").append(event.timestamp).append(", ").append(String.format(Locale.ROOT, "%.6f", (double)(event.timestamp - recordingController.sensorStartNanos) / 1e9d)).append(", ").append(accuracyHint);
				for (int i = 0; i < event.values.length; i++) {
					// %.7G writes seven significant digits and uses an uppercase exponent when one
					// is needed.
					line.append(String.format(Locale.ROOT, ", %.7G", event.values[i]));
				}
				// Pad with empty columns up to the configured value count
				for (int i = event.values.length; i < recordingController.activeConfig.valueCount; i++) {
					line.append(", ");
				}

				try {
					recordingController.sensorWriter.write(line.toString());
					recordingController.sensorWriter.newLine();
				} catch (IOException e) {
					// A failed write loses that line only; the count is logged when the writer is
					// closed.
					recordingController.sensorWriteErrors++;
				}
			}
		}

		/**
		 * Accuracy is read from each event in onSensorChanged instead, so nothing is tracked here.
		 */
		@Override
		public void onAccuracyChanged(@NonNull Sensor sensor, int accuracy) {

		}
	}

	public static final class LocationHandler implements LocationListener {
		/**
		 * A weak reference, so this registered listener does not by itself keep the controller
		 * reachable; once the controller is collected, callbacks return at once.
		 */
		public final @NonNull WeakReference<SensorCaptureController> controllerRef;

		public LocationHandler(@NonNull SensorCaptureController controller) {
			this.controllerRef = new WeakReference<>(controller);
		}

		@Override
		public void onLocationChanged(@NonNull Location location) {
			SensorCaptureController controller = controllerRef.get();
			if (controller == null) {
				return;
			}
			CapturingController capturingController = controller.capturingController;
			if (capturingController == null) {
				return;
			}

			// fix.enabled is set from locationRequested when capture starts; while it is false,
			// only the file output below can happen.
			final LocationData.LocationFix fix = controller.sensorPoller.state.fix;
			if (fix.enabled) {
				long timestamp = location.getElapsedRealtimeNanos();
				// deltaSeconds is the time since the previous fix, capped at 999 s. For example,
				// 10.0 s then 12.5 s gives 2.5. It is 0 for the first fix or when time runs
				// backwards.
				if (fix.timestampNanos != null && fix.timestampNanos <= timestamp) {
					fix.deltaSeconds = Math.min((timestamp - fix.timestampNanos) / 1e9f, 999f);
				} else {
					fix.deltaSeconds = 0;
				}
				fix.timestampNanos = timestamp;
				fix.latitude = location.getLatitude();
				fix.longitude = location.getLongitude();
				fix.accuracy = location.getAccuracy();
				// The dirty flag makes the next dispatchState post a snapshot.
				controller.sensorPoller.state.dirty = true;
			}

			final RecordingController recordingController = controller.recordingController;
			if (recordingController != null && recordingController.activeConfig != null && recordingController.locationWriter != null) {
				// Get timestamp relative to the first event we receive
				final long timestamp = location.getElapsedRealtimeNanos();
				if (recordingController.locationStartNanos == -1L) {
					// Reset to -1 for each session in RecordingController.onPrepare, like
					// sensorStartNanos.
					recordingController.locationStartNanos = timestamp;
				}
				// Columns match the header written in RecordingController.onPrepare. Fields
				// unavailable on older API levels are written as 0.
				final String line = String.format(Locale.ROOT, "%s, %s, %d, %.0f, %.6f, %.8f, %.8f, %.3f, %.3f, %.3f, %.3f, %.3f, %.1f, %.1f",
						controller.capturingController.locationProviderName,
						location.getProvider(),
						timestamp, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q? (double)location.getElapsedRealtimeUncertaintyNanos() : 0d,
						(double)(timestamp - recordingController.locationStartNanos) / 1e9d,
						location.getLatitude(),
						location.getLongitude(), location.getAccuracy(),
						location.getAltitude(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.O? location.getVerticalAccuracyMeters() : 0f,
						location.getSpeed(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.O? location.getSpeedAccuracyMetersPerSecond() : 0f,
						location.getBearing(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.O? location.getBearingAccuracyDegrees() : 0f);
				// The Type column is the configured provider name, and the Provider column is what
				// the platform reports for this fix.
				try {
					recordingController.locationWriter.write(line);
					recordingController.locationWriter.newLine();
				} catch (IOException e) {
					recordingController.locationWriteErrors++;
				}
			}
		}

		@Override
		public void onProviderEnabled(@NonNull String provider) {
			Log.i("ConfigureController", "Location provider '" + provider + "' is enabled");
		}
		@Override
		public void onProviderDisabled(@NonNull String provider) {
			Log.i("ConfigureController", "Location provider '" + provider + "' is disabled");
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public final class CapturingController extends BaseController {
		// Runtime state
		public boolean sensorsRegistered = false;
		/**
		 * Filled from the capture config in onPrepare; one-shot sensors also get an entry even
		 * though no listener is registered for them.
		 */
		public final @NonNull HashMap<Sensor, SensorRunState> sensorStates = new HashMap<>();
		public final @NonNull SensorHandler sensorListener = new SensorHandler();
		public boolean locationRequested = false;
		/**
		 * Lowercased configured provider name; it is used in the log and as the Type column of the
		 * location file.
		 */
		public @Nullable String locationProviderName = null;
		public final @NonNull LocationHandler locationListener = new LocationHandler(SensorCaptureController.this);

		public CapturingController() {
			super("CapturingController", SensorCaptureController.this.label);
		}

		/**
		 * A single unregisterListener call removes the listener from every sensor. The flag is
		 * cleared even when there is no manager, so state stays consistent.
		 */
		public void unregisterSensors() {
			if (sensorManager != null && this.sensorsRegistered) {
				Log.i("CapturingController", "Unregistering all sensor listeners");
				sensorManager.unregisterListener(this.sensorListener);
			}
			this.sensorsRegistered = false;
		}
		/**
		 * Clears locationRequested on every path, including the error path in onPrepare.
		 */
		public void stopLocationUpdates() {
			if (locationManager != null && this.locationRequested) {
				Log.i("CapturingController", "Stopping any running location updates");
				//noinspection MissingPermission
				locationManager.removeUpdates(this.locationListener);
			}
			this.locationRequested = false;
		}

		@Override
		public boolean onPrepare() {
			// Starts from empty state, so preparing again does not keep entries from the previous
			// run.
			this.sensorsRegistered = false;
			this.sensorStates.clear();
			final SensorManager sensorManager = SensorCaptureController.this.sensorManager;
			final Handler controlHandler = SensorCaptureController.this.hardwareInput.controlHandler;
			if (sensorManager != null) {
				Log.i("CapturingController", "Starting capturing sensor data");
				boolean isRegistered = false;
				for (HardwareCaptureConfig config : SensorCaptureController.this.captureConfig.hardwareConfigs) {
					String msg;
					// Only the first config for a given Sensor object is used; later ones are
					// logged and skipped.
					if (this.sensorStates.containsKey(config.sensor.sensor)) {
						msg = "Encountered duplicate sensor instance while establishing mapping from sensor to integral run ID: " + config.sensor.sensor;
					} else {
						this.sensorStates.put(config.sensor.sensor, new SensorRunState(config.sensor));
						if (config.sensor.type.oneShot) {
							msg = "Ignoring sensor as trigger sensors are so far unimplemented: " + config.sensor.sensor;
						} else {
							try {
								// Set before registering, so a throw still leaves it true. The
								// check after the loop clears it if no registration succeeded.
								this.sensorsRegistered = true;
								// Passing controlHandler makes sensor events arrive on the control
								// thread, and the sampling period and maximum latency come from
								// the config.
								sensorManager.registerListener(this.sensorListener, config.sensor.sensor, config.periodMicros, config.maxReportLatencyMicros, controlHandler);
								isRegistered = true;
								// Skips the warning that every other branch of the loop logs.
								continue;
							} catch (Exception ex) {
								msg = "Attempt to register sensor listener for " + config.sensor.sensor + " resulted in " + ex;
							}
						}
					}
					//noinspection CallToAndroidLogPrint
					Log.w("CapturingController", msg);
				}
				// If every registration failed, unregisterSensors clears the flag that was set
				// before the throw.
				if (!isRegistered) {
					this.unregisterSensors();
				}
			}
			this.locationRequested = false;
			this.locationProviderName = null;
			if (locationManager != null && SensorCaptureController.this.captureConfig.locationConfig.enabled) {
				final Application application = SensorCaptureController.this.application;
				// Either permission on its own is enough.
				if (ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					//noinspection CallToAndroidLogPrint
					Log.w("CapturingController", "Cannot request location updates as both the ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION permissions are not granted");
				} else {
					// An option with no explicit provider falls back to its name(); for example,
					// an option named GPS with no provider gives "gps".
					String providerName = captureConfig.locationConfig.accuracy.provider;
					if (providerName == null) {
						providerName = captureConfig.locationConfig.accuracy.name();
					}
					locationProviderName = providerName.toLowerCase(Locale.ROOT);
					Log.i("CapturingController", String.format(Locale.ROOT, "Requesting " + locationProviderName + " location updates every %.1fs with a minimum update distance of %.1fm", ((float) captureConfig.locationConfig.minIntervalMillis / 1000), captureConfig.locationConfig.minDistanceMeters));
					try {
						// Set before the request so that, if it throws, stopLocationUpdates in the
						// catch actually calls removeUpdates.
						locationRequested = true;
						LocationProvider providerOption = captureConfig.locationConfig.accuracy;
						if (providerOption.provider != null) {
							// From API 30, callbacks run on hardwareInput.captureLoop. Older
							// versions use the looper of the thread running onPrepare.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								//noinspection MissingPermission
								locationManager.requestLocationUpdates(providerOption.provider, captureConfig.locationConfig.minIntervalMillis, captureConfig.locationConfig.minDistanceMeters, hardwareInput.captureLoop, locationListener);
							} else {
								//noinspection MissingPermission
								locationManager.requestLocationUpdates(providerOption.provider, captureConfig.locationConfig.minIntervalMillis, captureConfig.locationConfig.minDistanceMeters, locationListener, Looper.myLooper());
							}
						} else {
							// With no named provider, the platform picks one from Criteria built
							// on the option's priority.
							final Criteria criteria = new Criteria();
							criteria.setAccuracy(captureConfig.locationConfig.accuracy.priority);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								//noinspection MissingPermission
								locationManager.requestLocationUpdates(captureConfig.locationConfig.minIntervalMillis, captureConfig.locationConfig.minDistanceMeters, criteria, hardwareInput.captureLoop, locationListener);
							} else {
								//noinspection MissingPermission
								locationManager.requestLocationUpdates(captureConfig.locationConfig.minIntervalMillis, captureConfig.locationConfig.minDistanceMeters, criteria, locationListener, Looper.myLooper());
							}
						}
					} catch (Exception ex) {
						//noinspection CallToAndroidLogPrint
						Log.w("CapturingController", "Attempt to request location updates resulted in " + ex);
						stopLocationUpdates();
					}
				}
			}
			// Capture counts as started if at least one source is running; with neither, prepare
			// fails.
			if (!this.sensorsRegistered && !this.locationRequested) {
				return false;
			}
			final SensorPoller sensorPoller = SensorCaptureController.this.sensorPoller;
			final LocationData state = sensorPoller.state;
			// Entries from the previous run are removed before the current sensors are added.
			state.sensors.clear();
			state.publish();
			CapturingController controller = SensorCaptureController.this.capturingController;
			state.fix.enabled = controller.locationRequested;
			for (SensorRunState sensorState : controller.sensorStates.values()) {
				// Every sensor entry is listed, but marked active only when some listener is
				// registered. With location alone, sensors appear but stay inactive.
				sensorState.runState.active = SensorCaptureController.this.capturingController.sensorsRegistered;
				state.sensors.put(sensorState.sensor, sensorState.runState);
			}
			// scheduled must be true before reschedule, or reschedule would remove the run instead
			// of posting the first poll 125 ms later.
			sensorPoller.scheduled = true;
			sensorPoller.dispatchState();
			sensorPoller.reschedule();
			markStarted(true);
			return true;
		}

		@Override
		public void onReset(boolean clean) {
			// Listeners are removed before the poller stops, so no new events arrive while the
			// state is cleared.
			this.unregisterSensors();
			this.stopLocationUpdates();
			Log.i("CapturingController", "Stopped capturing sensor data");
			SensorPoller sensorPoller = SensorCaptureController.this.sensorPoller;
			LocationData state = sensorPoller.state;
			state.sensors.clear();
			state.publish();
			// With scheduled false, reschedule removes any pending poll run instead of posting
			// one.
			sensorPoller.scheduled = false;
			sensorPoller.dispatchState();
			sensorPoller.reschedule();
			// Cleared last; a poll run that slips through then loops over an empty map.
			this.sensorStates.clear();
			this.markStopped();
		}
	}

	/**
	 * Runs on the control handler every 125 ms while scheduled. Each run refreshes the rates,
	 * publishes changes and posts itself again.
	 */
	public final class SensorPoller implements Runnable {
		public final @NonNull LocationData state;
		public boolean scheduled;

		public SensorPoller() {
			this.state = new LocationData();
			this.scheduled = false;
		}

		@Override
		public final void run() {
			// capturingController is non-null here, because polling is only scheduled from
			// CapturingController.onPrepare.
			for (SensorRunState sampled : SensorCaptureController.this.capturingController.sensorStates.values()) {
				SensorData data = sampled.sensorData;
				LocationData.SensorPollState runState = sampled.runState;
				// A tick with new events computes a fresh rate and resets the idle count.
				// Otherwise the rate is zeroed after max(round((1 - n/100) * 20), 2) idle ticks,
				// where n is the number of stored timestamps. For example, n = 0 gives 20 ticks
				// (2.5 s), n = 50 gives 10, and n of 90 or more gives 2.
				if (data.pending) {
					data.computeRate(false);
					runState.value = data.rate;
					runState.dirty = true;
					sampled.sampleCount = 0;
				} else if (++sampled.sampleCount == Math.max((int) Math.round(
						(1.0 - data.timestamps.size() / 100.0) * (5 * (long) 500_000_000)
								/ (long) 125_000_000
				), 2)) {
					// No new samples for a while: reset the sensor's rate estimate
					data.timestamps.clear();
					data.pending = false;
					data.stale = false;
					data.rate = 0;

					runState.value = 0;
					runState.dirty = true;
				}
			}
			// Publishes any changes and then posts the next run, which keeps the poll loop going.
			this.dispatchState();
			this.reschedule();
		}

		/**
		 * Clears every dirty flag and posts a copy built from state rather than state itself.
		 * postValue may be called off the main thread, and when several posts come before the main
		 * thread runs, observers see only the latest.
		 */
		public void dispatchState() {
			final LocationData state = this.state;
			boolean shouldPublish = state.dirty;
			state.dirty = false;
			// The loop never breaks early, so every entry's flag is cleared even after the first
			// dirty entry is found.
			for (LocationData.SensorPollState sensorState : state.sensors.values()) {
				if (sensorState.dirty) {
					sensorState.dirty = false;
					shouldPublish = true;
				}
			}
			if (shouldPublish) {
				final MutableLiveData<LocationData> liveData = (MutableLiveData<LocationData>) SensorCaptureController.this.hardwareInput.sensorBuffer.getLiveData();
				liveData.postValue(new LocationData(state));
			}
		}

		/**
		 * Does nothing without a handler. While scheduled, whether to post is left to
		 * HandlerUtils.canPost; otherwise pending runs are removed.
		 */
		public void reschedule() {
			Handler controlHandler = SensorCaptureController.this.hardwareInput.controlHandler;
			if (controlHandler != null) {
				if (this.scheduled) {
					if (HandlerUtils.canPost(controlHandler, this)) {
						// A 125 ms delay, matching the 125,000,000 ns tick length used in run's
						// idle threshold.
						controlHandler.postDelayed(this, 125);
					}
				} else {
					controlHandler.removeCallbacks(this);
				}
			}
		}
	}

	/**
	 * Becomes active only after a pendingConfig is supplied; the handlers write only while
	 * activeConfig and the matching writer are non-null.
	 */
	public final class RecordingController extends BaseController {
		public RecordingController() {
			super("RecordingController", SensorCaptureController.this.label);
		}

		// Configuration for the next recording session
		public @Nullable RecordingConfig pendingConfig = null;
		// Configuration of the running recording session
		public @Nullable RecordingConfig activeConfig = null;
		public @Nullable String sessionId = null;

		public @Nullable BufferedWriter sensorWriter = null;
		public long sensorWriteErrors = 0;  // number of write exceptions
		/**
		 * -1 means no event has arrived yet in this session.
		 */
		public long sensorStartNanos = -1L;

		public @Nullable BufferedWriter locationWriter = null;
		public long locationWriteErrors = 0;  // number of write exceptions
		public long locationStartNanos = -1L;

		/**
		 * Sets the writer to null even when close throws, so the handler stops writing; calling it
		 * again does nothing.
		 */
		public void closeLocationWriter() {
			if (this.locationWriter != null) {
				try {
					this.locationWriter.close();
				} catch (IOException e) {
					//noinspection CallToAndroidLogPrint
					Log.w("RecordingController", "Attempt to close location output file resulted in " + e);
				}
				this.locationWriter = null;
				Log.i("RecordingController", "Stopped location recording " + this.sessionId);
				if (this.locationWriteErrors > 0) {
					//noinspection CallToAndroidLogPrint
					Log.w("RecordingController", this.locationWriteErrors + " write exceptions occurred while recording location data");
				}
			}
		}

		/**
		 * Same contract as closeLocationWriter, applied to the sensor file.
		 */
		public void closeSensorWriter() {
			if (this.sensorWriter != null) {
				try {
					this.sensorWriter.close();
				} catch (IOException e) {
					//noinspection CallToAndroidLogPrint
					Log.w("RecordingController", "Attempt to close sensor output file resulted in " + e);
				}
				this.sensorWriter = null;
				Log.i("RecordingController", "Stopped sensor recording " + this.sessionId);
				if (this.sensorWriteErrors > 0) {
					//noinspection CallToAndroidLogPrint
					Log.w("RecordingController", this.sensorWriteErrors + " write exceptions occurred while recording sensor data");
				}
			}
		}

		@Override
		public boolean onPrepare() {
			// The pending config is used only once; preparing again without a new one fails.
			this.activeConfig = this.pendingConfig;
			this.pendingConfig = null;
			if (this.activeConfig == null) {
				return false;
			}
			this.sessionId = this.activeConfig.instanceId;

			boolean recordingStarted = false;
			// A sensor file opens only if capturing registered sensors, which is why capturing
			// must already be prepared.
			if (SensorCaptureController.this.capturingController.sensorsRegistered) {
				// Write common header
				final StringBuilder builder = new StringBuilder().append("Sensor, Timestamp, Time, Accuracy");
				for (int i = 0; i < this.activeConfig.valueCount; i++) {
					builder.append(", Value").append(i);
				}
				final String line = builder.toString();
				// Open the local sensor output file
				this.sensorWriteErrors = 0;
				this.sensorStartNanos = -1L;
				try {
					Log.i("RecordingController", "Starting sensor recording " + this.activeConfig.instanceId);
					// FileWriter replaces any existing file at this path.
					this.sensorWriter = new BufferedWriter(new FileWriter(this.activeConfig.sensorFilePath));
					this.sensorWriter.write(line);
					this.sensorWriter.newLine();
					recordingStarted = true;
				} catch (IOException e) {
					//noinspection CallToAndroidLogPrint
					Log.w("RecordingController", "Attempt to open sensor output file for writing resulted in " + e);
					// A failed sensor file does not stop the session; the location file can still
					// make it start.
					this.closeSensorWriter();
				}
			}
			boolean locationActive = false;
			if (SensorCaptureController.this.capturingController.locationRequested) {
				this.locationWriteErrors = 0;
				this.locationStartNanos = -1L;
				try {
					Log.i("RecordingController", "Starting location recording " + this.activeConfig.instanceId);
					this.locationWriter = new BufferedWriter(new FileWriter(this.activeConfig.locationFilePath));
					this.locationWriter.write("Type, Provider, Timestamp, Uncertainty, Time, Latitude, Longitude, Accuracy, Altitude, Altitude Accuracy, Speed, Speed Accuracy, Bearing, Bearing Accuracy");
					this.locationWriter.newLine();
					locationActive = true;
				} catch (IOException e) {
					//noinspection CallToAndroidLogPrint
					Log.w("RecordingController", "Attempt to open location output file for writing resulted in " + e);
					this.closeLocationWriter();
				}
			}
			if (!recordingStarted && !locationActive) {
				return false;
			}
			this.markStarted(true);
			return true;
		}

		@Override
		public void onReset(boolean clean) {
			if (this.activeConfig != null) {
				// sessionId is set before closing so the close log lines name this session.
				// Clearing activeConfig afterwards stops the handlers writing.
				this.sessionId = this.activeConfig.instanceId;
				this.closeSensorWriter();
				this.closeLocationWriter();
				this.activeConfig = null;
			}
			markStopped();
		}
	}
}
