package recorder;

import listeners.CaptureListener;
import json.JsonFields;

import android.hardware.Sensor;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.hardware.SensorEntry;
import app.hardware.SensorHardwareInfo;
import app.hardware.SensorInfo;
import app.hardware.SensorSummary;
import app.sensor.SensorCaptureThread;
import app.settings.LocationProvider;
import settings.CaptureKey;
import settings.CaptureSettingsManager;
import sensor.config.HardwareCaptureConfig;
import sensor.config.LocationCaptureConfig;
import sensor.config.RecordingConfig;
import sensor.config.SensorCaptureConfig;

import org.json.JSONArray;
import org.json.JSONObject;

// Manages the sensor capture thread and the capture metadata written for a recording.
public final class SensorRecorder {
    // Shared registry of the device's sensor hardware.
    public final SensorHardwareInfo sensorRegistry;
    public final RecorderManager host;
    public final CaptureSettingsManager settings;

    public final SensorCaptureThread captureThread;
    // True between startCapture() and stopCapture().
    public boolean capturing;
    // Set once capturing was started; writeConfig() only describes the recording files while this
    // is set.
    public boolean sensorsReady;
    // Set by writeConfig() once the recording and hardware sections are written.
    public boolean configWritten;
    // Set once the recording config was sent to the capture thread, until the recording stops.
    public boolean recording;
    public boolean finished;

    // The capture config built by startCapture().
    public SensorCaptureConfig captureConfig;
    // Run ID of the capture thread started by startCapture().
    public long captureRunId;

    // File layout of the current recording, built by writeConfig().
    public RecordingConfig recordingConfig;

    public SensorRecorder(RecorderManager host) {
        // Touches the registry class before its shared instance is read.
        Set<Integer> knownTypes = SensorHardwareInfo.sensorTypesWithHardware;
        this.sensorRegistry = SensorHardwareInfo.Holder.instance;
        this.captureThread = new SensorCaptureThread();
        this.host = host;
        this.settings = host.session;
        captureThread.listener = new CaptureListener(this);
    }

    public boolean locationEnabled;
    public boolean imuEnabled;
    public boolean poseEnabled;
    public boolean otherEnabled;

    // Reads the capture settings, builds the capture configuration and starts
    // the sensor capture thread. Returns false if nothing is enabled or configured.
    public boolean startCapture() {
        // Determine which categories of sensors the settings want to monitor.
        locationEnabled = settings.getBoolean(CaptureKey.CAPTURE_LOC_ENABLED);
        imuEnabled = settings.getBoolean(CaptureKey.CAPTURE_IMU_ENABLED);
        poseEnabled = settings.getBoolean(CaptureKey.CAPTURE_POSE_ENABLED);
        otherEnabled = settings.getBoolean(CaptureKey.CAPTURE_OTHER_ENABLED);
        // With nothing enabled this returns before touching captureConfig or capturing, so both
        // keep their values from any earlier run.
        if (!locationEnabled && !imuEnabled && !poseEnabled && !otherEnabled) {
            return false;
        }

        // Build a config object capturing the user's chosen location settings,
        // starting from defaults.
        LocationCaptureConfig locationConfig = LocationCaptureConfig.DEFAULT;
        if (locationEnabled) {
            LocationCaptureConfig.Builder locationBuilder = new LocationCaptureConfig.Builder();
            locationBuilder.enabled = true;
            locationBuilder.accuracy = settings.getSerial(CaptureKey.CAPTURE_LOC_TYPE, LocationProvider.class);
            // The setting is read in seconds. Multiplying by a long keeps large values from
            // overflowing int, e.g. 5 becomes 5000 ms.
            locationBuilder.minIntervalMillis = settings.getInt(CaptureKey.CAPTURE_LOC_UPDATE_TIME) * 1000L;
            locationBuilder.minDistanceMeters = settings.getInt(CaptureKey.CAPTURE_LOC_UPDATE_DISTANCE);
            locationConfig = new LocationCaptureConfig(locationBuilder);
            // Location stays enabled only if the built config is enabled.
            locationEnabled &= locationConfig.enabled;
        }

        // Configure each enabled sensor group, then assemble the full capture config.
        ArrayList<HardwareCaptureConfig> hardwareConfigs = new ArrayList<>();
        if (imuEnabled) {
            // Each group stays enabled only if at least one of its sensors was actually added to
            // hardwareConfigs.
            imuEnabled &= configureSensors(hardwareConfigs, sensorRegistry.imuGroup.sortedSensors, "IMU", CaptureKey.CAPTURE_IMU_CHANNEL__ENABLED, CaptureKey.CAPTURE_IMU_SAMPLE_RATE, CaptureKey.CAPTURE_IMU_MAX_LATENCY);
        }
        if (poseEnabled) {
            poseEnabled &= configureSensors(hardwareConfigs, sensorRegistry.poseGroup.sortedSensors, "pose", CaptureKey.CAPTURE_POSE_CHANNEL__ENABLED, CaptureKey.CAPTURE_POSE_SAMPLE_RATE, CaptureKey.CAPTURE_POSE_MAX_LATENCY);
        }
        if (otherEnabled) {
            otherEnabled &= configureSensors(hardwareConfigs, sensorRegistry.otherGroup.sortedSensors, "other", CaptureKey.CAPTURE_OTHER_CHANNEL__ENABLED, CaptureKey.CAPTURE_OTHER_SAMPLE_RATE, CaptureKey.CAPTURE_OTHER_MAX_LATENCY);
        }
        SensorCaptureConfig.Builder sensorBuilder = new SensorCaptureConfig.Builder(hardwareConfigs);
        sensorBuilder.locationConfig = locationConfig;
        captureConfig = new SensorCaptureConfig(sensorBuilder);

        // Require at least one stream to be enabled.
        if (captureConfig.hardwareConfigs.isEmpty() && !captureConfig.locationConfig.enabled) return false;

        // Stop any running capture and wait for it to end, then start a new
        // capture thread under the next run ID.
        SensorCaptureThread thread = captureThread;
        SensorCaptureConfig config = captureConfig;
        // The stop request has to come before the wait, or a running thread would never clear
        // ready and this would block forever.
        thread.requestStop();
        long runId;
        synchronized (thread) {
            // A loop rather than a single wait, so a spurious wakeup cannot start a second run
            // early.
            while (thread.ready) {
                try {
                    // An interrupt is swallowed and the wait resumes; the new run never starts
                    // while the old one is still marked ready.
                    thread.wait();
                } catch (InterruptedException e) {}
            }
            thread.stopRequested = true;
            thread.config = config;
            // The run ID is bumped under the thread's lock, so each started run gets the previous
            // ID plus one.
            runId = thread.threadId + 1L;
            thread.threadId = runId;
            thread.ready = true;
        }
        Log.i("SensorCaptureThread", "Starting sensor capture thread ID " + runId);
        Thread worker = new Thread(thread.captureRunnable, "SensorCaptureThread");
        // Every started worker is tracked; finished ones are pruned below rather than at their
        // exit.
        thread.threads.add(worker);
        worker.setUncaughtExceptionHandler(thread.uncaughtHandler);
        worker.start();
        // Drop threads that have already ended.
        Iterator<?> iterator = thread.threads.iterator();
        while (iterator.hasNext()) {
            if (!((Thread) iterator.next()).isAlive()) {
                iterator.remove();
            }
        }
        // captureRunId and capturing change only once the worker has been started.
        captureRunId = runId;
        capturing = true;
        return true;
    }

    // Adds a config for each listed sensor whose per-sensor enabled setting is
    // on. Returns true if at least one sensor was added.
    // sensorGroupLabel names the sensor group in log messages.
    public boolean configureSensors(ArrayList<HardwareCaptureConfig> configs, List<SensorInfo> sensors, String sensorGroupLabel, CaptureKey enabledKey, CaptureKey rateKey, CaptureKey latencyKey) {
        boolean addedSensor = false;
        for (SensorInfo sensor : sensors) {
            // Skip this sensor if its per-sensor enabled subkey is false.
            HardwareCaptureConfig config = null;
            // The enabled setting is looked up per sensor by its uniqueName. The rate and latency
            // settings are shared by the whole group.
            if (settings.getBoolean2(settings.getBooleanSubkey(enabledKey, sensor.uniqueName))) {
                // The latency setting counts sample periods; convert it to microseconds.
                int rateHz = settings.getInt(rateKey);
                int maxLatency = settings.getInt(latencyKey);
                HardwareCaptureConfig.Builder builder = new HardwareCaptureConfig.Builder(sensor);
                builder.rateHz = rateHz;
                // For 50 Hz, round(1000000 / 50) = 20000 µs per sample, so a latency setting of 10
                // gives 200000 µs.
                builder.maxReportLatencyMicros = maxLatency * Math.round(1000000f / rateHz);
                config = new HardwareCaptureConfig(builder);
            }
            if (config != null) {
                Log.i("SensorRecorder", "Configured " + sensorGroupLabel + " sensor: ID " + config.id + ", Run ID " + config.type + ", " + config.rateHz + "Hz");
                // Sensors are added in the order of the list passed in, which for the groups is
                // sortedSensors.
                addedSensor = true; configs.add(config);
            }
        }
        return addedSensor;
    }

    // Signals the sensor capture thread to stop and blocks until it exits.
    public void stopCapture() {
        SensorCaptureThread thread = captureThread;
        thread.requestStop();
        synchronized (thread) {
            // Same wait as in startCapture. Interrupts are ignored until the worker reports that
            // it is no longer running.
            while (thread.ready) {
                try {
                    thread.wait();
                } catch (InterruptedException e) {}
            }
        }
        // This is cleared only after the worker has stopped, so writeConfig stops emitting
        // captureConfig from then on.
        capturing = false;
    }

    // Writes the enabled flags, the active capture config, the recording file
    // layout and the sensor hardware inventory into the given JSON object.
    // Returns false if storage isn't ready or there is no output folder.
    public boolean writeConfig(JSONObject json) {
        // Record the user's sensor enabled/disabled choices (booleans only).
        JsonFields.putBoolean(json, "locEnabled", locationEnabled);
        JsonFields.putBoolean(json, "imuEnabled", imuEnabled);
        JsonFields.putBoolean(json, "poseEnabled", poseEnabled);
        JsonFields.putBoolean(json, "otherEnabled", otherEnabled);

        // Record the capture configuration, if capture was started.
        if (capturing && captureConfig != null) {
            JSONObject captureConfigJson = new JSONObject();

            JSONObject hardwareJson = new JSONObject();
            for (HardwareCaptureConfig config : captureConfig.hardwareConfigs) {
                JSONObject sensorJson = new JSONObject();
                JsonFields.putInt(sensorJson, "runID", config.type);
                JsonFields.putInt(sensorJson, "sampleRate", config.rateHz);
                JsonFields.putInt(sensorJson, "samplingPeriodUs", config.periodMicros);
                JsonFields.putInt(sensorJson, "maxReportLatencyUs", config.maxReportLatencyMicros);
                JsonFields.put(hardwareJson, config.id, sensorJson);
            }
            JsonFields.put(captureConfigJson, "sensors", hardwareJson);

            JSONObject locationJson = new JSONObject();
            JsonFields.putBoolean(locationJson, "enabled", captureConfig.locationConfig.enabled);
            LocationProvider provider = captureConfig.locationConfig.accuracy;
            // Fall back to the enum name if provider is null so the label is
            // always stored in a readable lowercase form.
            String providerName = provider.provider != null ? provider.provider : provider.name();
            JsonFields.put(locationJson, "type", providerName.toLowerCase(Locale.ROOT));
            JsonFields.putLong(locationJson, "updateTime", captureConfig.locationConfig.minIntervalMillis);
            JsonFields.putDouble(locationJson, "updateDistance", captureConfig.locationConfig.minDistanceMeters);
            JsonFields.put(captureConfigJson, "location", locationJson);

            JsonFields.put(json, "captureConfig", captureConfigJson);
        }

        // On either early return the flags and capture config are already in json, recordingConfig
        // keeps its old value and configWritten stays unchanged.
        if (!sensorsReady) return false;
        File recordingDir = (host.recordingState != null) ? host.recordingState.outputFile : null;
        if (recordingDir == null) return false;

        String sep = File.separator;
        RecordingConfig.Builder recordingBuilder = new RecordingConfig.Builder(recordingDir.getPath() + sep + "sensors.csv",
                recordingDir.getPath() + sep + "location.csv");
        recordingBuilder.valueCount = settings.getInt(CaptureKey.CAPTURE_SENSOR_DATA_COLUMNS);
        recordingConfig = new RecordingConfig(recordingBuilder);
        JSONObject recordingJson = new JSONObject();
        // Only the file names are stored, not the full paths under recordingDir.
        JsonFields.put(recordingJson, "sensorFilePath", new File(recordingConfig.sensorFilePath).getName());
        JsonFields.putInt(recordingJson, "sensorDataColumns", recordingConfig.valueCount);
        // Both files are described as timestamped with elapsedRealtimeNanos.
        JsonFields.put(recordingJson, "sensorTimestampClock", "elapsedRealtimeNanos");
        JsonFields.put(recordingJson, "locationFilePath", new File(recordingConfig.locationFilePath).getName());
        JsonFields.put(recordingJson, "locationTimestampClock", "elapsedRealtimeNanos");
        JsonFields.put(json, "recordingConfig", recordingJson);

        // Describe the device's sensor hardware: streams, types and sensors.
        JSONObject hardwareJson = new JSONObject();
        {
            JSONObject sensorGroupsJson = new JSONObject();
            // Each stream is keyed by its category's typeCode.
            for (SensorSummary group : sensorRegistry.groupsByType.values()) {
                String name = group.category.label;
                JSONObject groupJson = new JSONObject();
                JsonFields.putBoolean(groupJson, "anyAvailable", group.hasEntries);
                JsonFields.putBoolean(groupJson, "partlyAvailable", group.matchesFilter);
                JsonFields.putBoolean(groupJson, "fullyAvailable", group.matchesAllRequired);
                
                JSONArray typesArray = new JSONArray();
                for (SensorEntry type : group.entriesByType.values()) typesArray.put(type.type.typeCode);
                JsonFields.put(groupJson, "availableTypes", typesArray);
                
                JSONArray sensorsArray = new JSONArray();
                for (SensorInfo sensor : group.sortedSensors) sensorsArray.put(sensor.uniqueName);
                JsonFields.put(groupJson, "availableSensors", sensorsArray);
                
                JsonFields.put(sensorGroupsJson, name, groupJson);
            }
            JsonFields.put(hardwareJson, "sensorStreams", sensorGroupsJson);
        }

        // Per-type availability summaries.
        {
            JSONObject groupsJson = new JSONObject();
            for (SensorEntry entry : sensorRegistry.sensorsByType.values()) {
                // The integer type code becomes a string because JSON object keys must be strings.
                String key = String.valueOf(entry.type.typeCode);
                JSONObject entryJson = new JSONObject();
                JsonFields.put(entryJson, "type", entry.type.displayName);
                JsonFields.put(entryJson, "stream", entry.type.category.label);
                JsonFields.putBoolean(entryJson, "requiredByStream", entry.type.standard);
                JsonFields.putBoolean(entryJson, "isTriggerType", entry.type.oneShot);
                JsonFields.putBoolean(entryJson, "anyAvailable", entry.hasPrimary);
                // An empty string stands in when a type has no primary sensor, so the key is
                // always present.
                JsonFields.put(entryJson, "mainSensor", entry.primarySensor != null ? entry.primarySensor.uniqueName : "");
                JSONArray allSensorNames = new JSONArray();
                for (SensorInfo sensor : entry.sensors) allSensorNames.put(sensor.uniqueName);
                JsonFields.put(entryJson, "allSensors", allSensorNames);
                JsonFields.put(groupsJson, key, entryJson);
            }
            JsonFields.put(hardwareJson, "sensorTypes", groupsJson);
        }

        JSONObject sensorListJson = new JSONObject();
        for (SensorInfo sensorInfo : sensorRegistry.sensors) {
            String name = sensorInfo.uniqueName;
            JSONObject sensorJson = new JSONObject();
            JsonFields.putInt(sensorJson, "runID", sensorInfo.index);
            JsonFields.putInt(sensorJson, "type", sensorInfo.type.typeCode);
            
            Sensor sensor = sensorInfo.sensor;
            JsonFields.put(sensorJson, "name", sensor.getName());
            JsonFields.put(sensorJson, "vendor", sensor.getVendor());
            JsonFields.putInt(sensorJson, "version", sensor.getVersion());
            JsonFields.putInt(sensorJson, "reportingMode", sensor.getReportingMode());
            JsonFields.putBoolean(sensorJson, "isWakeUp", sensor.isWakeUpSensor());
            // isDynamicSensor exists only from API 24. The && short-circuits, so older releases
            // record false without calling it.
            JsonFields.putBoolean(sensorJson, "isDynamic", Build.VERSION.SDK_INT >= 24 && sensor.isDynamicSensor());
            
            JSONObject timeJson = new JSONObject();
            JsonFields.putInt(timeJson, "min", sensor.getMinDelay());
            JsonFields.putInt(timeJson, "max", sensor.getMaxDelay());
            JsonFields.put(sensorJson, "timeBetweenEvents", timeJson);
            
            JsonFields.putDouble(sensorJson, "dataResolution", sensor.getResolution());
            JsonFields.putDouble(sensorJson, "dataRange", sensor.getMaximumRange());
            JsonFields.putDouble(sensorJson, "electricalCurrentWhenOn", sensor.getPower());
            
            // Sensors are keyed by uniqueName, so two entries with the same name would share one
            // key.
            JsonFields.put(sensorListJson, name, sensorJson);
        }
        JsonFields.put(hardwareJson, "sensorList", sensorListJson);
        JsonFields.put(json, "hardware", hardwareJson);
        configWritten = true;
        return true;
    }
}
