/*
 * Turns a Boolean toggle from the view model into the start or stop of a capture. On start,
 * onChanged creates a timestamped folder, builds a JSON document describing the camera setup,
 * every hardware camera, the sensors, the app and the device, hands start messages to the camera
 * and sensor worker threads, and writes capture_info.json. All shared state lives on the manager:
 * recordingState, cameraState, sensorState and timing, which later steps read back in order. The
 * flags on the new RecordingState are chained: each step's result gates the next. When neither
 * recorder starts, the whole recording is stopped again.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import androidx.lifecycle.Observer;

import com.sysator.aicapture.capture.CaptureActivityViewModel;

import app.capture.config.CameraRecordConfig;
import app.capture.config.PhysicalRecordConfig;
import app.capture.config.SessionRecordConfig;
import app.hardware.DeviceInfo;
import app.capture.data.LocationData;
import app.debug.DebugLog;
import app.settings.OrientationLock;
import app.settings.ScaleMode;
import app.settings.VideoMaxResolution;
import app.util2.RotationDelta;
import recorder.CameraState;
import recorder.LogEvent;
import recorder.RecorderManager;
import recorder.StateSource;
import settings.CaptureKey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static json.JsonFields.put;
import static json.JsonFields.putBoolean;
import static json.JsonFields.putFloat;
import static json.JsonFields.putInt;
import static json.JsonFields.putList;
import static json.JsonFields.putLong;
import static json.JsonFields.putValue;

// Observer that starts or stops recording when the record toggle changes.
public final class CaptureStartObserver implements Observer, RecorderManager.Listener {

    /**
     * Every Log call in this class uses this tag, so the start messages and the JSON write error
     * are tagged with the manager's class name rather than this observer's.
     */
    private static final String TAG = "RecorderManager";

    // View model whose recording state is updated when this observer is notified.
    public final CaptureActivityViewModel viewModel;

    // Constructs a new observer for an activity view model.
    public CaptureStartObserver(CaptureActivityViewModel viewModel) {
        // Only the view model is stored. Each notification reads viewModel.recorderManager anew,
        // so whatever manager the view model holds at that moment is the one that gets started or
        // stopped.
        this.viewModel = viewModel;
    }

    // Notifies the observer that the record toggle changed.
    //
    // A true value starts a recording, a false value stops it.
    @Override public void onChanged(Object arg) {
        CaptureActivityViewModel viewModel = this.viewModel;
        // The argument is unboxed without a check. A null throws NullPointerException and a
        // non-Boolean throws ClassCastException, in both cases before any recording state is
        // touched.
        boolean capture = (Boolean) arg;
        // Every later read and write of recordingState, cameraState, sensorState and timing goes
        // through this single manager reference.
        RecorderManager manager = viewModel.recorderManager;
        // Start or stop the recording.
        if (capture) {
            // On the start path the orientation lock is applied before any other step, even when
            // the request ends up only refreshing the indicator. On the stop path it is applied
            // after stopRecording.
            viewModel.applyOrientationLock();
            // Without capturing, stop a running recording or refresh the indicator.
            if (!manager.capturing) {
                // Stop the recording when already recording without capturing.
                if (manager.recording) manager.stopRecording();
                // Otherwise only refresh the recording indicator.
                else manager.updateRecordingIndicator();
                // Returning here means no RecordingState, folder or JSON is created when the
                // manager is not in capturing mode.
                return;
            }
            // Ignore the request when already recording.
            if (manager.recording) return;
            // Marks the recording as running and updates the indicator.
            manager.recording = true;
            // The indicator switches on before any folder exists. If a later step fails, the
            // failure paths call stopRecording, which is then responsible for turning it back off.
            manager.updateRecordingIndicator();
            Log.d(TAG, "START RECORDING");
            // A previous recording state should have been cleared.
            if (manager.recordingState != null) {
                // The message is only logged. The stale state is not reused, because it is
                // overwritten by the fresh object assigned just below.
                Log.e(TAG, "Recording state should be null when performing start recording");
            }
            // Creates a new state when recording is being started.
            final var state = new RecorderManager.RecordingState();
            // Every field is reset explicitly, and each flag is set by a later step. started marks
            // a prepared camera config, finished marks a written sensor config, paused marks that
            // the camera start branch ran, and failed marks that the sensor start branch ran.
            state.recordingDirectory = null;
            state.outputFile = null;
            state.started = false;
            state.paused = false;
            state.finished = false;
            state.failed = false;
            // The state is published on the manager before any directory work. The failure checks
            // below read manager.recordingState.recordingDirectory and outputFile, so it must
            // already be non-null here.
            manager.recordingState = state;
            // Creates the output directory for the new recording.
            {
                // The application context is used rather than the activity, so directory lookup
                // does not depend on an activity being alive.
                final var context = manager.application;
                // Obtains the first external media directory, else the app's external files directory.
                File externalMediaDir = null;
                File[] externalMediaDirs = context.getExternalMediaDirs();
                // The first media directory is taken whenever the array has any entry. The app's
                // external files directory is used only when the array is empty.
                if (externalMediaDirs.length >= 1) externalMediaDir = externalMediaDirs[0];
                else externalMediaDir = context.getExternalFilesDir(null);
                // Obtains the directory for recordings inside this application's media directory.
                File captureMediaDir = new File(externalMediaDir, "captures");
                // mkdir returns false when the folder already exists. That is why the isDirectory
                // check follows: on a second recording, mkdir gives false, isDirectory gives true,
                // and the existing captures folder is reused. Only when neither holds does the
                // directory become null.
                final var success = captureMediaDir.mkdir();
                state.recordingDirectory = (success || captureMediaDir.isDirectory()) ? captureMediaDir : null;
            }
            // Fails to create the base media directory for recordings.
            if (manager.recordingState.recordingDirectory == null) {
                // Once the event is logged, the recording is stopped and the method returns with
                // outputFile still null, so no JSON or recorder start is attempted.
                manager.logEvent(new LogEvent("Failed to create main capture directory", 5));
                manager.stopRecording();
                return;
            }
            Log.d(TAG, "Main capture directory: " + manager.recordingState.recordingDirectory);
            // Creates a new timestamped folder inside the resulting directory.
            {
                // Creates a timestamped name using the current time.
                final var stampName = "capture_" + RecorderManager.fileNameFormat.format(new Date());
                // The folder is named capture_ plus the formatted current time. Two starts that
                // format to the same text would collide, and mkdir would then fail on the existing
                // folder.
                state.outputFile = new File(manager.recordingState.recordingDirectory, stampName);
                // Retries with a numbered suffix up to four times if the folder cannot be created.
                if (!state.outputFile.mkdir()) {
                    // outputFile is cleared first, so that if all four suffixed attempts fail it
                    // stays null and the check below reports the failure. For example, capture_T
                    // is tried, then capture_T_1 through capture_T_4.
                    state.outputFile = null;
                    for (int i = 1; i <= 4; ++i) {
                        final var backupName = stampName + "_" + i;
                        final var backupFile = new File(manager.recordingState.recordingDirectory, backupName);
                        // A failed mkdir on a suffixed name moves on to the next suffix. The first
                        // suffix that succeeds ends the loop.
                        if (!backupFile.mkdir()) continue;
                        state.outputFile = backupFile;
                        break;
                    }
                }
            }
            // Fails to create a directory when null.
            if (manager.recordingState.outputFile == null) {
                // The failure message includes the base captures directory, because the
                // timestamped name that failed is not kept once outputFile is reset.
                final var sb = new StringBuilder();
                sb.append("Failed to create new timestamped capture directory in: ");
                sb.append(manager.recordingState.recordingDirectory);
                manager.logEvent(new LogEvent(sb.toString(), 5));
                // Stops the recording directly.
                manager.stopRecording();
                return;
            }
            Log.d(TAG, "Stamped capture directory: " + manager.recordingState.outputFile);
            // Creates the camera and sensor information collectors.
            final var jsonCamera = new JSONObject();
            // jsonRecording stays empty until sensorState.writeConfig fills it. It is then
            // attached under the sensor key of the metadata.
            final var jsonRecording = new JSONObject();
            // Obtains the recording state that is in use for the next information.
            final var state1 = manager.recordingState;
            // state1 is the same object as state and manager.recordingState. camera1 gives access
            // to the camera configuration, the frame request and the recorder thread used below.
            final var camera1 = manager.cameraState;
            // Writes all general entries to the configuration file.
            putBoolean(jsonCamera, "videoEnabled", camera1.stopping);
            putBoolean(jsonCamera, "depthEnabled", camera1.hasTimestamp);
            // Obtains the top activity for relative UI orientation.
            {
                // activityRef.get() can return null. instanceof is false for null, so the source
                // then ends up null as well.
                Activity activity = camera1.recorder.activityRef.get();
                final StateSource source = activity instanceof StateSource ? (StateSource) activity : null;
                // A missing activity, or one that does not implement StateSource, yields
                // RotationDelta.UNKNOWN. camera1.state must be set here, before the orientation entries
                // below and the rotation sum used for the video hints read it.
                camera1.state = source != null ? source.getStreamState() : RotationDelta.UNKNOWN;
            }
            // Collects the general camera configuration.
            final var jsonCaptureGeneral = new JSONObject();
            {
                // session1 holds the persisted settings. getSerial returns the stored enum value
                // for each key, and its name() is what is written to the JSON.
                final var session1 = camera1.session;
                // Writes the orientation lock state and relative UI and display orientation.
                put(jsonCaptureGeneral, "orientationLockUI", session1.getSerial(CaptureKey.CAPTURE_ORIENTATION_LOCK, OrientationLock.class).name());
                // Degrees are written as stored. The rotation sum further down treats a negative
                // value as unknown, so a negative number here means that orientation could not be
                // determined.
                putInt(jsonCaptureGeneral, "orientationUI", camera1.state.degrees);
                putInt(jsonCaptureGeneral, "orientationDisplay", camera1.mode.degrees);
                // Writes the expected preview scaling mode and maximum preview resolution.
                put(jsonCaptureGeneral, "previewMode", session1.getSerial(CaptureKey.CAPTURE_VIDEO_PREVIEW_MODE, ScaleMode.class).name());
                // Only the maxHeight of the selected maximum preview resolution is recorded, under
                // the previewSizeMax key.
                putInt(jsonCaptureGeneral, "previewSizeMax", session1.getSerial(CaptureKey.CAPTURE_VIDEO_MAX_PREVIEW_SIZE, VideoMaxResolution.class).maxHeight);
                // Stores the capture general configuration as reference.
                put(jsonCamera, "generalConfig", jsonCaptureGeneral);
            }
            // Writes the camera configuration that is presented to the camera framework.
            if (camera1.initialized && camera1.frameRequest != null) {
                // Collects all session configurations into a bundle.
                final var cameraConfigs = new JSONObject();
                // The result nests twice, keyed first by the session's camera id and then by each
                // physical camera id. For example, sessions.0.physicalCameras.2 holds the entries
                // for physical camera 2 inside session 0.
                for (final var config : camera1.frameRequest.sessionConfigs) {
                    final var jsonCameras12 = new JSONObject();
                    for (final var config2 : config.physicalConfigs) {
                        final var jsonCameras34 = new JSONObject();
                        // Writes the output size configuration of the camera.
                        {
                            final var config2b = camera1.outputSizes.get(config2.camera);
                            // requireNonNull turns a missing outputSizes entry for this camera
                            // into an immediate NullPointerException, rather than a failure at the
                            // first field access below.
                            Objects.requireNonNull(config2b);
                            // Writes the local display part of this configuration.
                            {
                                // Writes the physical local display size relative to the camera.
                                final var jsonFrame = new JSONObject();
                                // This size comes from the outputSizes entry, while the
                                // recordingSize and previewSize blocks below read the physical
                                // config itself.
                                putInt(jsonFrame, "width", config2b.previewSize.getWidth());
                                putInt(jsonFrame, "height", config2b.previewSize.getHeight());
                                put(jsonCameras34, "displaySizeRelToCamera", jsonFrame);
                            }
                            // Writes the requested aspect ratio and size.
                            {
                                // The aspect ratio is written as text such as 16:9, built from the
                                // numerator and denominator, not as a decimal.
                                put(jsonCameras34, "requestedAspectRatio", config2b.aspectRatio.getNumerator() + ":" + config2b.aspectRatio.getDenominator());
                                final var intermediate = new JSONObject();
                                putInt(intermediate, "width", config2b.videoSize.getWidth());
                                putInt(intermediate, "height", config2b.videoSize.getHeight());
                                put(jsonCameras34, "requestedSize", intermediate);
                            }
                            // Writes the recording size.
                            {
                                final var native1 = new JSONObject();
                                putInt(native1, "width", config2.previewSize.getWidth());
                                putInt(native1, "height", config2.previewSize.getHeight());
                                put(jsonCameras34, "recordingSize", native1);
                            }
                            // Writes the preview size.
                            {
                                final var end = new JSONObject();
                                putInt(end, "width", config2.captureSize.getWidth());
                                putInt(end, "height", config2.captureSize.getHeight());
                                put(jsonCameras34, "previewSize", end);
                            }
                        }
                        // Each put from here to the end of the loop copies one physical-config
                        // field under a fixed JSON key. The pairing of field to key is defined
                        // only by these lines, so readers of the file depend on the keys as
                        // written.
                        putInt(jsonCameras34, "bitmapSize", config2.targetHeight);
                        putFloat(jsonCameras34, "fps", config2.frameRate);
                        putFloat(jsonCameras34, "bitrateScaler", config2.zoom);
                        // Writes the stabilization configuration as requested.
                        putBoolean(jsonCameras34, "useOIS", config2.autoFocus);
                        putBoolean(jsonCameras34, "useEIS", config2.stabilization);
                        // Writes the properties used for auto exposure.
                        put(jsonCameras34, "exposureMode", config2.encodingQuality.name());
                        putFloat(jsonCameras34, "exposureBias", config2.minExposure);
                        putFloat(jsonCameras34, "aperture", config2.maxExposure);
                        putLong(jsonCameras34, "exposureTimeLow", config2.minBitrate);
                        putLong(jsonCameras34, "exposureTimeNom", config2.targetBitrate);
                        putLong(jsonCameras34, "exposureTimeMax", config2.maxBitrate);
                        putInt(jsonCameras34, "sensitivityNom", config2.minHeight);
                        putInt(jsonCameras34, "sensitivityMax", config2.maxHeight);
                        putInt(jsonCameras34, "sensitivityBoostNom", config2.minWidth);
                        putInt(jsonCameras34, "sensitivityBoostMax", config2.maxWidth);
                        putFloat(jsonCameras34, "exposureTol", config2.threshold);
                        // Writes the properties used for focus.
                        putBoolean(jsonCameras34, "manualFocus", config2.flashEnabled);
                        putFloat(jsonCameras34, "focusDistance", config2.scale);
                        // Writes the properties used for white balance.
                        putBoolean(jsonCameras34, "manualWhiteBalance", config2.nightMode);
                        put(jsonCameras34, "whiteBalanceMode", config2.flashMode.name());
                        // The physical entry is keyed by its camera id inside the current
                        // session's physicalCameras object.
                        put(jsonCameras12, config2.camera.id, jsonCameras34);
                    }
                    // Writes the session configuration keyed by its camera.
                    final var jsonCamera34 = new JSONObject();
                    // Each session records which of its physical cameras is the main one, by id.
                    put(jsonCamera34, "mainPhysicalCamera", config.primaryPhysicalConfig.camera.id);
                    put(jsonCamera34, "physicalCameras", jsonCameras12);
                    put(cameraConfigs, config.camera.id, jsonCamera34);
                }
                final var cameraConfig = new JSONObject();
                final var config = camera1.frameRequest;
                // The request-wide entries name the main session camera and the main physical
                // camera across all sessions, next to the per-session map.
                put(cameraConfig, "audioRestriction", config.captureOption.name());
                put(cameraConfig, "mainSessionCamera", config.primarySessionConfig.camera.id);
                put(cameraConfig, "mainPhysicalCamera", config.primaryPhysicalConfig.camera.id);
                put(cameraConfig, "sessions", cameraConfigs);
                put(jsonCamera, "captureConfig", cameraConfig);
            }
            // Creates all files used for storing recordings and metadata.
            final boolean prepared;
            // Without a ready frame, prepared is false. The camera start step below is then
            // skipped and only the sensor recorder can start.
            if (camera1.frameReady) {
                final var recorderState = camera1.recorder.recordingState;
                // The output directory is read through the camera's recorder reference. A null
                // recording state and a null output file both lead to prepared being false.
                final File outputDir = recorderState != null ? recorderState.outputFile : null;
                if (outputDir != null) {
                    // Combined UI and display rotation, or MIN_VALUE when either is unknown.
                    final int deltaConfig;
                    {
                        final int uiDegrees = camera1.state.degrees;
                        final int displayDegrees = camera1.mode.degrees;
                        // The sum is kept only when both degrees are non-negative, otherwise
                        // MIN_VALUE marks it unknown. For example, UI 90 and display 180 give 270,
                        // while UI -1 gives MIN_VALUE and forces every orientation hint to 0.
                        deltaConfig = ((uiDegrees >= 0) && (displayDegrees >= 0)) ? (uiDegrees + displayDegrees) : Integer.MIN_VALUE;
                    }
                    final var sessionRecords = new ArrayList<SessionRecordConfig>();
                    final var cameraRecords = new ArrayList<PhysicalRecordConfig>();
                    for (final var session : camera1.frameRequest.sessionConfigs) {
                        // Base path for all files of a camera session.
                        final var cameraPath = outputDir.getPath() + File.separatorChar + "camera_" + session.camera.id;
                        // Writes the metadata files of a session config.
                        final var sessionRecord = new SessionRecordConfig.Builder(session.camera, outputDir.getPath());
                        // Session files share the prefix camera_<session id> inside the
                        // timestamped folder, for example camera_0_requests.csv.
                        sessionRecord.csvPath = cameraPath + "_requests.csv";
                        // The builder is turned into a SessionRecordConfig right away, so later
                        // changes to the builder do not reach the list.
                        sessionRecords.add(new SessionRecordConfig(sessionRecord));
                        // A physical config whose camera is the session's own camera object
                        // (compared by reference) uses the session prefix unchanged. Any other
                        // physical camera appends its own id, for example camera_0_2.
                        for (final var camera : session.physicalConfigs) {
                            // Writes the base output name of the camera.
                            final var outputPath = camera.camera == session.camera ? cameraPath :
                                (cameraPath + "_" + camera.camera.id);
                            // Video orientation hint from the camera's upright orientation and the device rotation.
                            final int orientationHint;
                            if (deltaConfig == Integer.MIN_VALUE) {
                                orientationHint = 0;
                            } else if (camera.camera.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                                // Back cameras subtract the rotation. Java's % keeps the sign of
                                // the dividend, so 360 is added and the modulo taken again. For
                                // example, sensor 90 and delta 270 give (90-270)%360 = -180, then
                                // 180, so the hint is 180.
                                orientationHint = ((camera.camera.sensorRotation.degrees - deltaConfig) % 360 + 360) % 360;
                            } else if (camera.camera.lensFacing != CameraCharacteristics.LENS_FACING_FRONT) {
                                orientationHint = 0;
                            } else {
                                // Front cameras add the rotation. For example, sensor 90 and delta
                                // 270 give 360%360 = 0, then (0+360)%360 = 0. Lenses that are
                                // neither back nor front get 0 from the branch above.
                                orientationHint = ((camera.camera.sensorRotation.degrees + deltaConfig) % 360 + 360) % 360;
                            }
                            final var camConfig = new PhysicalRecordConfig.Builder(camera.camera, outputPath);
                            // The frame and capture CSVs share the physical camera's output path
                            // as prefix. That same path is the base later reported as
                            // videoFileName.
                            camConfig.framesCsvPath = outputPath + "_frames.csv";
                            camConfig.capturesCsvPath = outputPath + "_captures.csv";
                            camConfig.orientationHint = orientationHint;
                            cameraRecords.add(new PhysicalRecordConfig(camConfig));
                        }
                    }
                    // Writes the compiled result for the recorder, including a location.
                    {
                        final var bundle = new CameraRecordConfig.Builder(sessionRecords, cameraRecords);
                        // The live data value can be null, for example before any location has
                        // been posted. The check below then leaves the builder's location fields
                        // untouched.
                        final LocationData location = camera1.recorder.syncController.status.getLiveData().getValue();
                        // Adds the current location when a fix is available.
                        if (location != null && location.fix.enabled && location.fix.timestampNanos != null) {
                            // Narrowing to float keeps about seven significant digits. Near
                            // longitude 180, the spacing between floats is about 1.5e-5 degrees,
                            // roughly 1.7 m at the equator.
                            final float latitude = (float) location.fix.latitude;
                            final float longitude = (float) location.fix.longitude;
                            bundle.latitude = latitude;
                            bundle.longitude = longitude;
                            // Validity is a range check only. For example, latitude 95 or
                            // longitude -181 marks the location invalid, while 0,0 passes.
                            bundle.locationValid = Math.abs(latitude) <= 90.0f && Math.abs(bundle.longitude) <= 180.0f;
                        }
                        // camera1.request is what the recordingConfig JSON below reads, and it is
                        // also the object sent to the camera thread in the start message.
                        camera1.request = new CameraRecordConfig(bundle);
                    }
                    // Writes the recording config to the bundle.
                    final var record = new JSONObject();
                    {
                        final var location = new JSONObject();
                        final var config3 = camera1.request;
                        putBoolean(location, "valid", config3.locationValid);
                        // When locationValid is false, zeros are written instead of the stored values.
                        putFloat(location, "latitude", config3.locationValid ? config3.latitude : 0.0f);
                        putFloat(location, "longitude", config3.locationValid ? config3.longitude : 0.0f);
                        put(record, "location", location);
                    }
                    // Writes the file names of every recorded session.
                    final var records = new JSONObject();
                    {
                        final var config2 = camera1.request;
                        for (final var session : config2.sessionRecordConfigs) {
                            final var bundle = new JSONObject();
                            // getName keeps only the last path component, so the JSON stores names
                            // relative to the capture folder rather than absolute paths.
                            put(bundle, "sessionDirName", new File(session.outputDir).getName());
                            put(bundle, "captureRequestsFileName", new File(session.csvPath).getName());
                            put(records, session.camera.id, bundle);
                        }
                    }
                    put(record, "sessions", records);
                    // Writes the file names and video properties of every recorded camera.
                    final var camerasJson = new JSONObject();
                    for (final var session : camera1.request.physicalRecordConfigs) {
                        final var cameraJson = new JSONObject();
                        {
                            final int index = session.index;
                            // Every recorded camera is reported with the same container type
                            // string.
                            put(cameraJson, "videoContainerType", "video/mp4");
                            put(cameraJson, "videoFileName", new File(session.outputPath).getName());
                            put(cameraJson, "videoFramesFileName", new File(session.framesCsvPath).getName());
                            put(cameraJson, "videoCapturesFileName", new File(session.capturesCsvPath).getName());
                            putInt(cameraJson, "videoOrientationHint", session.orientationHint);
                            // Writes the clock that the capture timestamps are based on.
                            final var apiClock = session.camera.characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
                            // Objects.equals tolerates a null characteristic. A camera that does
                            // not report a timestamp source therefore gets unknown, the same as
                            // any non-realtime source.
                            put(cameraJson, "capturesTimestampClock", Objects.equals(apiClock, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) ? "elapsedRealtimeNanos" : "unknown");
                        }
                        put(camerasJson, session.camera.id, cameraJson);
                    }
                    put(record, "cameras", camerasJson);
                    put(jsonCamera, "recordingConfig", record);
                    // Writes the camera hardware capabilities.
                    {
                        final var jsonCamera1 = new JSONObject();
                        // This section covers every camera in cameraInfo, not only the cameras
                        // that take part in the recording.
                        final var cameraInfo = camera1.cameraInfo;
                        putBoolean(jsonCamera1, "videoAvailable", cameraInfo.videoSupported);
                        putBoolean(jsonCamera1, "depthAvailable", cameraInfo.depthSupported);
                        // When there is no primary or secondary camera, an empty string is written
                        // instead of omitting the key.
                        put(jsonCamera1, "mainVideoCamera", cameraInfo.primaryInfo != null ? cameraInfo.primaryInfo.id : "");
                        put(jsonCamera1, "mainDepthCamera", cameraInfo.secondaryInfo != null ? cameraInfo.secondaryInfo.id : "");
                        final var configCameras = new JSONObject();
                        for (final var camera : cameraInfo.cameras) {
                            final var cameraId = camera.id;
                            final var config = new JSONObject();
                            putBoolean(config, "isSessionable", camera.isSelfListed);
                            putBoolean(config, "isLogical", camera.isLogical);
                            putBoolean(config, "isPartOfLogical", camera.partOfLogical);
                            putList(config, "childPhysicalCameras", camera.physicalIds);
                            // Writes the names of the available physical request keys.
                            final var requestKeys = new JSONArray();
                            // Only the key names are stored, one string per physical request key
                            // the camera advertises.
                            for (CaptureRequest.Key<?> key : camera.physicalRequestKeys) {
                                requestKeys.put(key.getName());
                            }
                            put(config, "availablePhysicalRequestKeys", requestKeys);
                            putBoolean(config, "canVideo", camera.backwardCompatible);
                            putBoolean(config, "canDepth", camera.depthOutput);
                            putBoolean(config, "canSimultaneouslyBoth", camera.depthNonExclusive);
                            putInt(config, "hardwareLevelRaw", camera.hardwareLevel);
                            putInt(config, "hardwareLevelInt", camera.normalizedHardwareLevel);
                            putList(config, "capabilities", camera.capabilities);
                            putBoolean(config, "manualSensorCapability", camera.manualSensor);
                            putBoolean(config, "motionTrackingCapability", camera.motionTracking);
                            // INFO_VERSION is read only on API 28 and above. Older devices, and
                            // cameras without the key, get an empty string.
                            put(config, "manufacturerVersionInfo", Build.VERSION.SDK_INT >= 28 ? camera.getCharacteristic(CameraCharacteristics.INFO_VERSION, "") : "");
                            // Any lens facing other than back or front, including a value not
                            // listed here, is written as external.
                            put(config, "facing", camera.lensFacing == CameraCharacteristics.LENS_FACING_BACK ? "back" : (camera.lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "external"));
                            // A missing sensor orientation is recorded as -1, so readers can tell
                            // it apart from a real 0.
                            put(config, "orientation", camera.getCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION, -1));
                            put(config, "deviceOrientationForCameraUpright", camera.sensorRotation.name());
                            putFloat(config, "megapixel", camera.megapixels);
                            // Writes the field of view of the camera.
                            {
                                final var localConfig = new JSONObject();
                                putFloat(localConfig, "horizontal", camera.horizontalFov);
                                putFloat(localConfig, "vertical", camera.verticalFov);
                                putFloat(localConfig, "diagonal", camera.diagonalFov);
                                put(config, "fov", localConfig);
                            }
                            // Writes the stabilization support of the camera.
                            {
                                final var localConfig = new JSONObject();
                                putBoolean(localConfig, "OIS", camera.hasOpticalStabilization);
                                putBoolean(localConfig, "EIS", camera.hasVideoStabilization);
                                put(config, "stabilization", localConfig);
                            }
                            // Collects the control properties of the camera.
                            final var controlConfig = new JSONObject();
                            putValue(controlConfig, "modes", camera.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES));
                            // Writes individual camera auto exposure properties as config.
                            {
                                final var exposureConfig = new JSONObject();
                                putBoolean(exposureConfig, "canEnable", camera.hasAeOnMode);
                                putBoolean(exposureConfig, "canDisable", camera.hasAeOffMode);
                                put(exposureConfig, "lockable", camera.getCharacteristic(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, Boolean.FALSE));
                                putValue(exposureConfig, "modes", camera.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
                                putValue(exposureConfig, "antibandingModes", camera.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES));
                                {
                                    final var fpsRange = new JSONArray();
                                    final var fpsRanges = camera.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                                    // A camera without target FPS ranges gets an empty array
                                    // rather than a missing key. Each range becomes an object with
                                    // min and max.
                                    if (fpsRanges != null) {
                                        for (final var range : fpsRanges) {
                                            final var config2 = new JSONObject();
                                            put(config2, "min", range.getLower());
                                            put(config2, "max", range.getUpper());
                                            fpsRange.put(config2);
                                        }
                                    }
                                    put(exposureConfig, "fpsRanges", fpsRange);
                                }
                                {
                                    final var exposureStep = camera.exposureCompensationStep;
                                    final var localConfig = new JSONObject();
                                    // Compensation limits are converted from steps to EV by
                                    // multiplying by the step size. For example, min -12 steps
                                    // with a step of 1/6 gives -2.0.
                                    putFloat(localConfig, "min", camera.minExposureCompensation * exposureStep);
                                    putFloat(localConfig, "max", camera.maxExposureCompensation * exposureStep);
                                    putFloat(localConfig, "step", exposureStep);
                                    put(exposureConfig, "extraCompensation", localConfig);
                                }
                                put(controlConfig, "autoExposure", exposureConfig);
                            }
                            // Writes individual camera auto focus properties as config.
                            {
                                final var localConfig = new JSONObject();
                                putList(localConfig, "modes", camera.afModes);
                                put(controlConfig, "autoFocus", localConfig);
                            }
                            // Writes individual camera auto white balance properties as config.
                            {
                                final var localConfig = new JSONObject();
                                put(localConfig, "lockable", camera.getCharacteristic(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, Boolean.FALSE));
                                putValue(localConfig, "modes", camera.characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));
                                put(controlConfig, "autoWhiteBalance", localConfig);
                            }
                            // Writes individual camera video stabilization modes as config.
                            {
                                final var localConfig = new JSONObject();
                                putValue(localConfig, "modes", camera.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES));
                                put(controlConfig, "videoEIS", localConfig);
                            }
                            put(controlConfig, "maxRequestSyncLatency", camera.getCharacteristic(CameraCharacteristics.SYNC_MAX_LATENCY, -1));
                            put(config, "control", controlConfig);
                            // Writes individual camera lens properties as config.
                            final var lensConfig = new JSONObject();
                            {
                                // Writes the base properties of a camera lens.
                                putFloat(lensConfig, "apertureMin", camera.defaultAperture);
                                // apertures is written from the camera's list, next to the single
                                // default aperture stored as apertureMin.
                                putList(lensConfig, "apertures", camera.apertures);
                                putValue(lensConfig, "focalLengths", camera.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS));
                                // Converts the focus calibration to a string.
                                final var calibration = camera.getCharacteristic(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED).intValue();
                                // Any calibration value other than calibrated or approximate,
                                // including the uncalibrated default for a missing key, is written
                                // as uncalibrated.
                                put(lensConfig, "focusCalibration", calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED ? "calibrated" : calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE ? "approximate" : "uncalibrated");
                                // Writes the focus distances of the lens.
                                put(lensConfig, "hyperfocalDistance", camera.getCharacteristic(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.0f));
                                put(lensConfig, "minimumFocusDistance", camera.getCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0.0f));
                                // Converts the pose reference and sources.
                                {
                                    int poseReference = 2;
                                    // The reference defaults to 2 below API 28 and when the key is
                                    // missing. It is then mapped as 0 to primary_camera, 1 to
                                    // gyroscope, and anything else to undefined.
                                    if (Build.VERSION.SDK_INT >= 28) poseReference = camera.getCharacteristic(CameraCharacteristics.LENS_POSE_REFERENCE, 2).intValue();
                                    put(lensConfig, "poseTranslationReference", poseReference == 0 ? "primary_camera" : poseReference == 1 ? "gyroscope" : "undefined");
                                    putValue(lensConfig, "poseTranslation", camera.characteristics.get(CameraCharacteristics.LENS_POSE_TRANSLATION));
                                    // Converts the rotation reference to string.
                                    putValue(lensConfig, "poseRotationReference", poseReference == 2 ? "undefined" : "gyroscope");
                                    putValue(lensConfig, "poseRotation", camera.characteristics.get(CameraCharacteristics.LENS_POSE_ROTATION));
                                }
                                // Writes the calibration properties of the lens.
                                putValue(lensConfig, "intrinsicCalibration", camera.characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION));
                                // LENS_DISTORTION is read only on API 28 and above. Older devices
                                // pass null to putValue.
                                putValue(lensConfig, "distortionParams", Build.VERSION.SDK_INT >= 28 ? camera.characteristics.get(CameraCharacteristics.LENS_DISTORTION) : null);
                            }
                            put(config, "lens", lensConfig);
                            // Writes the resulting stream configuration.
                            {
                                final var localConfig = new JSONObject();
                                final var streamConfig = camera.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                // A missing stream configuration map gives null output formats and
                                // an empty outputSizes array below.
                                putValue(localConfig, "outputFormats", streamConfig != null ? streamConfig.getOutputFormats() : null);
                                // Contains all encoder output sizes of the stream configuration.
                                final var configArray = new JSONArray();
                                if (streamConfig != null) {
                                    final StreamConfigurationMap configMap = streamConfig;
                                    // Only the sizes supported for MediaCodec outputs are listed,
                                    // as width and height pairs.
                                    final Size[] outputSizes = configMap.getOutputSizes(MediaCodec.class);
                                    if (outputSizes != null) {
                                        for (final var size : outputSizes) {
                                            final var config2 = new JSONObject();
                                            putInt(config2, "width", size.getWidth());
                                            putInt(config2, "height", size.getHeight());
                                            configArray.put(config2);
                                        }
                                    }
                                }
                                put(localConfig, "outputSizes", configArray);
                                put(config, "streamConfigurationMap", localConfig);
                            }
                            // Writes the sensor properties of the camera.
                            {
                                final var physicalSize = camera.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                                final var configSensor = new JSONObject();
                                // Writes basic pixel properties about the camera sensor.
                                {
                                    final var localConfig = new JSONObject();
                                    {
                                        final var localConfig2 = new JSONObject();
                                        putInt(localConfig2, "width", camera.pixelArraySize.getWidth());
                                        putInt(localConfig2, "height", camera.pixelArraySize.getHeight());
                                        put(localConfig, "arraySize", localConfig2);
                                    }
                                    {
                                        final var localConfig2 = new JSONObject();
                                        // The physical sensor size is reported by the framework in
                                        // millimetres. A missing value is written as 0 for both
                                        // dimensions.
                                        putFloat(localConfig2, "width", physicalSize != null ? physicalSize.getWidth() : 0.0f);
                                        putFloat(localConfig2, "height", physicalSize != null ? physicalSize.getHeight() : 0.0f);
                                        put(localConfig, "physicalSize", localConfig2);
                                    }
                                    put(configSensor, "pixels", localConfig);
                                }
                                // Gets the pre-distortion boundary rectangle to print.
                                {
                                    final var boundary = new Rect(0, 0, 0, 0);
                                    // The zero Rect is the default for a camera without this key,
                                    // so the four edges are written as 0.
                                    final var bounds = camera.getCharacteristic(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, boundary);
                                    final var localConfig2 = new JSONObject();
                                    putInt(localConfig2, "left", bounds.left);
                                    putInt(localConfig2, "right", bounds.right);
                                    putInt(localConfig2, "top", bounds.top);
                                    putInt(localConfig2, "bottom", bounds.bottom);
                                    put(configSensor, "activeArrayPreDistortionCorrection", localConfig2);
                                }
                                // Gets the post-distortion boundary rectangle to print.
                                {
                                    final var boundary = new Rect(0, 0, 0, 0);
                                    final var bounds = camera.getCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, boundary);
                                    final var localConfig2 = new JSONObject();
                                    putInt(localConfig2, "left", bounds.left);
                                    putInt(localConfig2, "right", bounds.right);
                                    putInt(localConfig2, "top", bounds.top);
                                    putInt(localConfig2, "bottom", bounds.bottom);
                                    put(configSensor, "activeArrayPostDistortionCorrection", localConfig2);
                                }
                                // Writes the maximum frame duration of the sensor.
                                put(configSensor, "frameDurationMax", camera.getCharacteristic(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 0L));
                                // Writes the exposure time range of the sensor.
                                {
                                    final var exposureRange = camera.characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                                    // A missing exposure range writes 0 for both bounds.
                                    // Sensitivity below follows the same rule.
                                    putLong(configSensor, "exposureTimeMin", exposureRange != null ? exposureRange.getLower() : 0L);
                                    putLong(configSensor, "exposureTimeMax", exposureRange != null ? exposureRange.getUpper() : 0L);
                                }
                                // Writes the sensitivity properties of the sensor.
                                {
                                    final var sensitivityRange = camera.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                    putInt(configSensor, "sensitivityMin", sensitivityRange != null ? sensitivityRange.getLower() : 0);
                                    putInt(configSensor, "sensitivityMax", sensitivityRange != null ? sensitivityRange.getUpper() : 0);

                                    putInt(configSensor, "sensitivityMaxAnalog", camera.maxAnalogSensitivity);
                                    putInt(configSensor, "sensitivityBoostMin", camera.minPostRawBoost);
                                    putInt(configSensor, "sensitivityBoostMax", camera.maxPostRawBoost);
                                }
                                // Writes the clock that the sensor timestamps are based on.
                                final var apiClock = camera.getCharacteristic(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN).intValue();
                                // The sensor's timestamp source is written as elapsedRealtimeNanos
                                // only for the realtime value. The unknown default is used when
                                // the key is absent.
                                put(configSensor, "timestampSource", apiClock == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME ? "elapsedRealtimeNanos" : "unknown");
                                put(config, "sensor", configSensor);
                            }
                            // Writes the available correction modes of the camera.
                            {
                                final var corrections = new JSONObject();
                                // Distortion correction modes are queried only on API 28 and
                                // above.
                                putValue(corrections, "distortionCorrectionModes", Build.VERSION.SDK_INT >= 28 ? (camera.characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES)) : null);
                                putValue(corrections, "edgeEnhancementModes", camera.characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES));
                                putValue(corrections, "hotPixelCorrectionModes", camera.characteristics.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES));
                                putValue(corrections, "lensShadingModes", camera.characteristics.get(CameraCharacteristics.SHADING_AVAILABLE_MODES));
                                putValue(corrections, "noiseReductionModes", camera.characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES));

                                put(config, "corrections", corrections);
                            }
                            // Each camera's object is stored under its id in the hardware cameras
                            // map.
                            put(configCameras, cameraId, config);
                        }
                        // Writes the hardware cameras to the camera info.
                        put(jsonCamera1, "cameras", configCameras);
                        put(jsonCamera, "hardware", jsonCamera1);
                    }
                    // torchOn is set only when the whole prepared branch completes. The camera
                    // start step reads it as its precondition.
                    camera1.torchOn = true;
                    prepared = true;
                } else {
                    prepared = false;
                }
            } else {
                prepared = false;
            }
            // started records whether the camera side was prepared, and it gates the camera start
            // block below.
            state1.started = prepared;
            // Writes the sensor configuration and remembers whether it was prepared.
            final var sensorState = manager.sensorState;
            // writeConfig both fills jsonRecording and reports success. The result is kept in
            // finished, which gates the sensor start block.
            manager.recordingState.finished = sensorState.writeConfig(jsonRecording);
            // Starts the camera recording when its configuration was prepared.
            final var state2 = manager.recordingState;
            if (state2.started) {
                boolean value;
                // The resulting flag depends only on torchOn. The start message is sent only when
                // the processor has a pending preview and its controller is ready, but recorded
                // and the flag are set either way.
                if (!camera1.torchOn) {
                    value = false;
                } else {
                    final var request = camera1.request;
                    final var thread = camera1.processor;
                    if (thread.hasPendingPreview && thread.isControllerReady()) {
                        final Handler handler = thread.messageHandler;
                        // obtainMessage takes what, arg1, arg2 and obj. The CameraRecordConfig
                        // built above travels as obj to the processor's handler.
                        handler.sendMessage(handler.obtainMessage(3, 3, 0, request));
                    }
                    camera1.recorded = true;
                    value = true;
                }
                state2.paused = value;
            }
            // Starts the sensor recording when its configuration was written.
            final var state3 = manager.recordingState;
            if (state3.finished) {
                boolean value;
                if (!sensorState.configWritten) {
                    value = false;
                } else {
                    final var recordingConfig = sensorState.recordingConfig;
                    final var thread = sensorState.captureThread;
                    // && short-circuits, so awaitConfigured is called only when stopRequested is
                    // already true.
                    if (thread.stopRequested && thread.awaitConfigured()) {
                        final Handler handler = thread.controlHandler;
                        // The sensor's recording config travels as the message object to the
                        // capture thread's control handler.
                        handler.sendMessage(handler.obtainMessage(1, 3, 0, recordingConfig));
                    }
                    sensorState.recording = true;
                    value = true;
                }
                // failed is set only inside this block. When the sensor config was not written it
                // stays false from creation.
                state3.failed = value;
            }
            // Samples the elapsed realtime clock between two monotonic readings to estimate their offset.
            {
                final var timing = manager.timing;
                // elapsedRealtimeNanos is read between two nanoTime readings, and their midpoint
                // is taken as the matching nanoTime. For example, readings 1000 and 1100 around an
                // elapsed value of 5050 give a midpoint of 1050 and a difference of 4000.
                final long nanoTime = System.nanoTime();
                timing.startElapsedNanos = SystemClock.elapsedRealtimeNanos();
                timing.startNanoTime = (System.nanoTime() + nanoTime) / 2L;
                timing.startDifferenceNanos = timing.startElapsedNanos - timing.startNanoTime;
            }
            // Creates the metadata object as top-level.
            final var jsonMetadata = new JSONObject();
            // Writes details about the git commit and build.
            {
                final var jsonGit = new JSONObject();
                // These source-control and build values are fixed literals. Nothing in this block
                // is read from the runtime.
                put(jsonGit, "commitStamp", "2024-07-21 15:39:44 +0200");
                put(jsonGit, "commitHash", "e2391d1");
                put(jsonGit, "commitSymbolic", "tags/v4^0");
                put(jsonGit, "trackedChanges", "2 files changed, 9 insertions(+), 1 deletion(-)");
                putInt(jsonGit, "untrackedFiles", 0);
                // Writes version properties of the app.
                final var jsonApp = new JSONObject();
                put(jsonApp, "buildType", "release");
                put(jsonApp, "buildStamp", "2024-07-21 16:03:03 +0200");
                put(jsonApp, "version", "1.3");
                putInt(jsonApp, "versionCode", 4);
                // Writes the settings version to the app info.
                final var settings = manager.session;
                // The settings version is checked once, only if it was not initialized yet, before
                // its value is read.
                if (!settings.initialized) settings.checkVersion();
                putInt(jsonApp, "settingsVersion", settings.version);
                put(jsonApp, "git", jsonGit);
                // Adds the application info to the metadata.
                put(jsonMetadata, "app", jsonApp);
            }
            // Writes basic hardware properties of the underlying device.
            {
                // Device details come from a shared holder instance, not from a fresh query.
                final var info = DeviceInfo.Holder.instance;
                final var deviceJson = new JSONObject();
                put(deviceJson, "model", info.model);
                put(deviceJson, "name", info.deviceName);
                put(deviceJson, "android", Build.VERSION.RELEASE);
                putInt(deviceJson, "api", Build.VERSION.SDK_INT);
                // The device id is written into the metadata of every capture.
                put(deviceJson, "id", info.androidId);
                put(jsonMetadata, "device", deviceJson);
            }
            // Merges the camera and sensor info into the JSON object.
            put(jsonMetadata, "camera", jsonCamera);
            // The camera and sensor objects are attached last, after all their contents are
            // complete.
            put(jsonMetadata, "sensor", jsonRecording);
            // Serializes the metadata object to text.
            String text = null;
            try {
                // The text is indented two spaces per level. If JSONException is thrown, text
                // stays null and the fallback below writes an empty object.
                text = jsonMetadata.toString(2);
            } catch (JSONException e) {
            }
            // Falls back to an empty object when serialization failed.
            if (text == null) text = "{}";
            // Creates an info file and writes the JSON contents to disk.
            final var textFile = new File(manager.recordingState.outputFile, "capture_info.json");
            // FileWriter replaces any existing file with this name. try-with-resources closes both
            // writers, and closing the BufferedWriter flushes the text to disk.
            try (FileWriter writer = new FileWriter(textFile);
                 BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                bufferedWriter.write(text);
            } catch (IOException e) {
                final var message = "Failed to write start JSON file (" + textFile + ") due to " + e;
                // A write failure is only logged. The recording goes on without its info file.
                Log.println(Log.ERROR, TAG, DebugLog.levelName(6) + ": " + message);
            }
            // Stops the recording when no recorder could be started.
            LogEvent event = null;
            final var state4 = manager.recordingState;
            // Recording continues when either the camera branch or the sensor branch ran. When
            // both flags are false, for example with no ready frame and no written sensor config,
            // the event is logged and the recording is stopped. The folder and JSON stay on disk.
            if (state4.paused || state4.failed) {
            } else {
                event = new LogEvent("All recorders failed to start recording", 4);
            }
            if (event != null) {
                manager.logEvent(event);
                manager.stopRecording();
            }
        } else {
            // Requests that capture stops immediately.
            manager.stopRecording();
            // Refreshes the view model state immediately.
            viewModel.applyOrientationLock();
        }
    }
}
