/*
 * Coordinates a capture session across a CameraState and a SensorRecorder, each built with this
 * manager as owner, and couples the camera thread's sensor live data with the sensor buffer
 * through a SyncController. It tracks three phases with the enabled, capturing and recording
 * flags, each paired with a state object that its stop method sets back to null. Teardown runs
 * inside out: stopCapturing calls stopRecording first, and disable resets both sides and waits for
 * the camera thread. UI feedback goes through stateSource, whose owner and host are cast to
 * concrete types, and ending a recording writes clock and result JSON into the output directory.
 */
package recorder;

import app.camera.capture.CaptureThread;
import app.capture.CaptureStartObserver;
import app.context.AppContextHolder;
import app.debug.DebugLog;
import json.JsonFields;
import app.listener.CaptureListener;
import app.sensor.SensorCaptureThread;
import app.sync.SyncController;
import app.util2.Rotation;
import app.util2.RotationDelta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.sysator.aicapture.R;
import com.sysator.aicapture.capture.CaptureActivityViewModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import settings.CaptureSettingsManager;

public final class RecorderManager {

    public static final class EnabledState {
        public boolean cameraConfigured;
        public boolean sensorConfigured;
    }

    public static final class CaptureState {
        public boolean cameraArmed;
        public boolean cameraStarted;
        public boolean sensorArmed;
        public boolean sensorStarted;
    }

    public static final class RecordingState {
        public boolean paused;
        public boolean started;
        public boolean failed;
        public boolean finished;
        public File recordingDirectory;
        public File outputFile;
    }

    public static final class Dependencies {
        public Listener owner;
        public Host host;
    }

    public interface Listener { }

    public interface Host { }

    /**
     * Locale.ROOT keeps the digits and layout of this pattern independent of the device language.
     */
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);

    public final Application application = AppContextHolder.Holder.INSTANCE.application;
    public final CaptureSettingsManager session;
    public final CameraState cameraState;
    public final SensorRecorder sensorState;
    public final SyncController syncController;
    /**
     * Weak so the manager does not keep an activity alive; stopRecording falls back to the
     * application context once it is cleared.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * May be null; both UI update methods return early while it or the member they need is null.
     */
    public Dependencies stateSource;

    public boolean enabled = false;
    public boolean capturing = false;
    public boolean recording = false;

    public EnabledState enabledState = null;
    public CaptureState captureState = null;
    public RecordingState recordingState = null;

    /**
     * Start fields are zero after construction; stopRecording reads them, so if nothing sets them
     * the JSON start values are written as 0.
     */
    public final Timing timing;

    public  RecorderManager(CaptureSettingsManager session) {
        this.session = session;

        Timing timing = new Timing();
        timing.startNanoTime = 0;
        timing.startElapsedNanos = 0;
        timing.startDifferenceNanos = 0;
        this.timing = timing;

        this.cameraState = new CameraState(this);
        this.sensorState = new SensorRecorder(this);

        this.syncController = new SyncController(this.cameraState.processor.sensorLiveData, this.sensorState.captureThread.sensorBuffer);
    }

    /**
     * Copies enabled into the owner view model's mutableRecording live data.
     */
    public final void updateEnabledState() {
        Dependencies stateSource = this.stateSource;
        if (stateSource == null) {
            return;
        }

        Listener listener = stateSource.owner;
        if (listener == null) {
            return;
        }

        boolean enabled = this.enabled;
        // owner must be a CaptureStartObserver or the cast throws. Only a value that is already
        // non-null and different from enabled is replaced.
        MutableLiveData<Boolean> enabledLive = ((CaptureStartObserver) listener).viewModel.mutableRecording;
        Boolean currentValue = enabledLive.getValue();
        // currentValue is unboxed for the comparison, so this compares the values, not Boolean
        // references.
        if (currentValue == null || currentValue == enabled) {
            return;
        }

        enabledLive.setValue(enabled);
    }

    /**
     * Prefixes the message with the level's name and prints it under the RecorderManager tag at
     * the event's priority.
     */
    public final void logEvent(LogEvent logEvent) {
        String formattedMessage = DebugLog.levelName(logEvent.level) + ": " + logEvent.message;
        Log.println(logEvent.priority, "RecorderManager", formattedMessage);
    }

    /**
     * Mirrors recording into the view model's capture toggle, then plays the start or stop sound
     * if one is loaded. The sound plays even when the toggle already matched; for example, with
     * recording true and the toggle already true, nothing is set but the start sound still plays.
     * host must be a CaptureListener whose viewModel is a CaptureActivityViewModel, otherwise the
     * casts throw.
     */
    public final void updateRecordingIndicator() {
        Dependencies stateSource = this.stateSource;
        if (stateSource == null) {
            return;
        }

        Host listener = stateSource.host;
        if (listener == null) {
            return;
        }

        boolean recording = this.recording;
        CaptureActivityViewModel viewModel = (CaptureActivityViewModel) ((CaptureListener) listener).viewModel;

        MutableLiveData<Boolean> recordingLive = viewModel.isCaptureToggleChecked;
        Boolean currentValue = recordingLive.getValue();
        if (currentValue != null && currentValue != recording) {
            recordingLive.setValue(recording);
        }

        Integer soundId;
        if (recording) {
            soundId = viewModel.soundIds.get(CaptureActivityViewModel.SoundEvent.RECORDING_START);
            if (soundId == null) {
                return;
            }
        } else {
            soundId = viewModel.soundIds.get(CaptureActivityViewModel.SoundEvent.RECORDING_STOP);
            if (soundId == null) {
                return;
            }
        }

        // Full volume on both channels, priority 1, loop 0 so it plays once, at normal rate.
        viewModel.soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Requires enabledState; without it only an error is logged and nothing is reset. It clears
     * camera sizes, requests and timestamps, asks the sensor thread to stop and clears its flags,
     * then waits for the camera thread before marking the camera uninitialized and dropping
     * enabledState.
     */
    public final void disable() {
        Log.d("RecorderManager", "DISABLE RECORDER");

        EnabledState enabledState = this.enabledState;
        if (enabledState == null) {
            Log.e("RecorderManager", "Enabled state should not be null when performing disable");
            return;
        }

        CameraState cameraState = this.cameraState;
        cameraState.processor.resetPreviews();
        cameraState.stopping = false;
        cameraState.hasTimestamp = false;
        cameraState.cameraClass = null;
        cameraState.mode = Rotation.UNKNOWN;
        cameraState.previewSize = null;
        cameraState.outputSizes.clear();
        cameraState.frameSizes.clear();
        cameraState.frameRequest = null;
        cameraState.lastTimestamp = 0;

        SensorRecorder sensorState = this.sensorState;
        sensorState.captureThread.requestStop();
        sensorState.locationEnabled = false;
        sensorState.imuEnabled = false;
        sensorState.poseEnabled = false;
        sensorState.otherEnabled = false;
        sensorState.captureConfig = null;
        sensorState.captureRunId = 0;

        CaptureThread processor = cameraState.processor;
        processor.resetPreviews();
        // Blocks the caller until threadRunning turns false; this relies on the capture thread
        // notifying on this same monitor, and an interrupt is swallowed so the loop just checks
        // again.
        synchronized (processor) {
            while (processor.threadRunning) {
                try {
                    processor.wait();
                } catch (InterruptedException ignored) {
                }
            }

            // Runs while still holding the lock, so previews are cleared only after the thread has
            // stopped.
            processor.clearPreviews();
        }
        cameraState.initialized = false;

        this.sensorState.stopCapture();

        this.enabledState = null;
    }

    /**
     * Ends any recording first so its results are written while capture is still running. Returns
     * early unless capturing; a missing captureState only clears the flag. The camera message
     * (what 3, arg1 2) is sent only when a preview is pending and the controller is ready, and the
     * sensor message (what 1, arg1 2) only when both sensor conditions hold.
     */
    public final void stopCapturing() {
        stopRecording();

        if (!capturing) {
            return;
        }

        Log.d("RecorderManager", "STOP CAPTURING");

        CaptureState captureState = this.captureState;
        if (captureState == null) {
            Log.e("RecorderManager", "Capturing state should not be null when performing stop capture");
            this.capturing = false;
            return;
        }

        CameraState cameraState = this.cameraState;
        CaptureThread processor = cameraState.processor;
        if (processor.hasPendingPreview && processor.isControllerReady()) {
            Handler handler = processor.messageHandler;
            handler.sendMessage(handler.obtainMessage(3, 2, 0, null));
        }
        cameraState.frameReady = false;

        SensorRecorder sensorState = this.sensorState;
        SensorCaptureThread captureThread = sensorState.captureThread;
        if (captureThread.stopRequested && captureThread.awaitConfigured()) {
            Handler handler = captureThread.controlHandler;
            handler.sendMessage(handler.obtainMessage(1, 2, 0, null));
        }
        sensorState.sensorsReady = false;

        this.captureState = null;
        this.capturing = false;
    }

    /**
     * No-op unless recording. Otherwise it shows a toast, records start and stop clock readings,
     * sends the camera and sensor threads the same message codes as stopCapturing but with arg1 4,
     * reads and resets each side's recorded flag, writes capture_results.json and then clears the
     * recording state.
     */
    public final void stopRecording() {
        if (!recording) {
            return;
        }

        Log.d("RecorderManager", "STOP RECORDING");

        RecordingState recordingState = this.recordingState;
        if (recordingState == null) {
            Log.e("RecorderManager", "Recording state should not be null when performing stop recording");
            this.recording = false;
            // Keeps the UI toggle in step even on this error path.
            this.updateRecordingIndicator();
            return;
        }

        Activity activity = this.activityRef.get();
        Context toastContext;
        if (activity != null) {
            toastContext = activity;
        } else {
            toastContext = this.application;
        }

        // Only the file name of outputFile is shown, and getString fills it into the
        // recording_saved text.
        Toast.makeText(toastContext, toastContext.getString(R.string.recording_saved, recordingState.outputFile.getName()), Toast.LENGTH_SHORT).show();

        JSONObject root = new JSONObject();
        JSONObject cameraResults = new JSONObject();
        JSONObject sensorResults = new JSONObject();

        Timing timing = this.timing;
        long stopNanoTime = System.nanoTime();
        long stopElapsedNanos = SystemClock.elapsedRealtimeNanos();
        // A second nanoTime read is averaged with the first to bracket the elapsed-realtime read
        // between them.
        long stopNanoTimeAvg = (System.nanoTime() + stopNanoTime) / 2L;

        // Example: nanoTime reads 1000 and 1010 around an elapsed value of 5000000 give an average
        // of 1005 and a difference of 4998995. With a start difference of 4999000, the mean is
        // 4998997 after integer division and the disagreement is 5.
        long stopDifferenceNanos = stopElapsedNanos - stopNanoTimeAvg;
        long meanDifferenceNanos = (timing.startDifferenceNanos + stopDifferenceNanos) / 2L;
        long disagreementNanos = Math.abs(timing.startDifferenceNanos - stopDifferenceNanos);

        JSONObject start = new JSONObject();
        JsonFields.putLong(start, "elapsedRealtimeNanos", timing.startElapsedNanos);
        JsonFields.putLong(start, "nanoTime", timing.startNanoTime);
        JsonFields.putLong(start, "differenceNanos", timing.startDifferenceNanos);
        JsonFields.putObject(root, "start", start);

        JSONObject stop = new JSONObject();
        JsonFields.putLong(stop, "elapsedRealtimeNanos", stopElapsedNanos);
        // The averaged value is stored, not the first stop reading.
        JsonFields.putLong(stop, "nanoTime", stopNanoTimeAvg);
        JsonFields.putLong(stop, "differenceNanos", stopDifferenceNanos);
        JsonFields.putObject(root, "stop", stop);

        JsonFields.putLong(root, "meanDifferenceNanos", meanDifferenceNanos);
        JsonFields.putLong(root, "disagreementNanos", disagreementNanos);

        CameraState cameraState = this.cameraState;
        CaptureThread processor = cameraState.processor;
        if (processor.hasPendingPreview && processor.isControllerReady()) {
            Handler handler = processor.messageHandler;
            handler.sendMessage(handler.obtainMessage(3, 4, 0, null));
        }

        // Read before the reset below; swapping these lines would always write false.
        JsonFields.putBoolean(cameraResults, "recorded", cameraState.recorded);
        cameraState.state = RotationDelta.UNKNOWN;
        cameraState.request = null;
        cameraState.recorded = false;

        SensorRecorder sensorState = this.sensorState;
        SensorCaptureThread captureThread = sensorState.captureThread;
        if (captureThread.stopRequested && captureThread.awaitConfigured()) {
            Handler handler = captureThread.controlHandler;
            handler.sendMessage(handler.obtainMessage(1, 4, 0, null));
        }

        // Same order as the camera side: the flag is recorded before it is cleared.
        JsonFields.putBoolean(sensorResults, "recorded", sensorState.recording);
        sensorState.recordingConfig = null;
        sensorState.recording = false;

        JSONObject resultsRoot = new JSONObject();
        JsonFields.putObject(resultsRoot, "clock", root);
        JsonFields.putObject(resultsRoot, "camera", cameraResults);
        JsonFields.putObject(resultsRoot, "sensor", sensorResults);

        String resultsJson;
        try {
            // Indented by 2 spaces; on JSONException the fallback below still writes an empty
            // object, so the file always gets valid JSON.
            resultsJson = resultsRoot.toString(2);
        } catch (JSONException e) {
            resultsJson = null;
        }
        if (resultsJson == null) {
            resultsJson = "{}";
        }

        // outputFile is used as a directory here; FileWriter replaces any existing file of that
        // name.
        File metadataFile = new File(recordingState.outputFile, "capture_results.json");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(metadataFile))) {
            writer.write(resultsJson);
        } catch (IOException e) {
            // Level 6 maps to ERROR priority in LogEvent; a write failure is logged and the stop
            // still completes.
            logEvent(new LogEvent("Failed to write stop JSON file (" + metadataFile + ") due to " + e, 6));
        }

        this.recordingState = null;
        this.recording = false;
        // Runs after recording is cleared, so the toggle goes off and the stop sound plays.
        this.updateRecordingIndicator();
    }
}
