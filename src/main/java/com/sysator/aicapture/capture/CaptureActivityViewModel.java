package com.sysator.aicapture.capture;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.MediaCodec;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;

import com.sysator.aicapture.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lib.capture.app.recording.RecorderEventListener;
import lib.capture.app.recording.RecorderStatusListener;
import lib.capture.app.recording.RecordingObserver;
import lib.capture.app.recording.camera.CameraSessionConfig;
import lib.capture.app.recording.camera.PhysicalCamera;
import lib.capture.app.recording.camera.SessionCamera;
import lib.capture.app.recording.camera.thread.CameraCaptureManager;
import lib.capture.app.recording.recorder.CameraRecorder;
import lib.capture.app.recording.recorder.RecorderError;
import lib.capture.app.recording.recorder.RecorderErrorType;
import lib.capture.app.recording.recorder.RecorderManager;
import lib.capture.app.recording.recorder.RecorderState;
import lib.capture.app.recording.recorder.SensorRecorder;
import lib.capture.app.recording.sensor.LocationConfig;
import lib.capture.app.recording.sensor.SensorChannel;
import lib.capture.app.recording.sensor.SensorConfig;
import lib.capture.app.recording.sensor.thread.SensorCaptureManager;

import app.hardware.CameraInfo2;
import app.preview.CameraPreviewView;
import app.settings.AspectRatio;
import app.settings.ExposureMode;
import app.settings.LocationProvider;
import app.settings.OrientationLock;
import app.settings.VibrationMode;
import app.settings.VideoMaxResolution;
import app.settings.VideoResolution;
import app.settings.WhiteBalance;
import app.util2.Rotation;
import app.util2.RotationDelta;
import recorder.StateSource;
import rotation.DisplayHost;
import rotation.RotationTracker;
import settings.CaptureKey;
import settings.CaptureSettingsManager;
import util.DisplayUtils;

/**
 * ViewModel that follows the activity lifecycle and drives the orientation controller and the
 * camera and sensor recorders. Recorders run only while started and ready are both true.
 */
public class CaptureActivityViewModel extends AndroidViewModel implements LifecycleEventObserver {
    public final RotationTracker orientationController;
    public final RecorderManager recorderManager;
    public final Handler handler;

    public Rotation rotation;
    public boolean started;
    public boolean resumed;
    public boolean resumedOnce;
    public WeakReference<Activity> activityRef;
    public boolean ready;

    public SoundPool soundPool;
    public EnumMap<SoundEvent, Integer> soundIds;

    public final LiveData<RotationDelta> captureState;
    public final MutableLiveData<Boolean> isCaptureToggleChecked;
    public final Observer<Boolean> foregroundObserver;
    public final RecorderState cameraSession;

    public final MutableLiveData<Boolean> mutableRecording;
    public final LiveData<Boolean> recording;

    public final MutableLiveData<MarginSet> mutableSettings;
    public final LiveData<MarginSet> captureSettings;
    public final CaptureSettingsManager settings;
    public boolean initialized;
    // Whether the location-off prompt was shown; it shows at most once per view model.
    public boolean locationPrompted;

    public CaptureActivityViewModel(@NonNull Application app, @NonNull SavedStateHandle state){
        super(app);
        settings = CaptureSettingsManager.Holder.INSTANCE;
        // Bound to the looper of the thread that creates this ViewModel; the delayed ReleaseTask
        // runs there.
        handler = new Handler(Looper.myLooper());

        //managers and controllers
        activityRef = new WeakReference<>(null);
        started = false;
        resumed = false;
        resumedOnce = false;
        rotation = null;
        orientationController = new RotationTracker();
        recorderManager = new RecorderManager(settings);
        ready = false;
        captureState = orientationController.orientationData;
        isCaptureToggleChecked = new MutableLiveData<>(Boolean.FALSE);

        foregroundObserver = new RecordingObserver(this);

        mutableRecording = new MutableLiveData<>(Boolean.FALSE);
        recording = mutableRecording;

        mutableSettings = new MutableLiveData<>(new MarginSet());
        captureSettings = mutableSettings;

        cameraSession = recorderManager.state;

        initialized = false;

        Log.i("CaptureActivityVM", "CaptureActivityViewModel()");

        //recorder callback state management
        RecorderEventListener eventListener = new RecorderEventListener(this);
        // Both listeners end up in the same Callbacks object, which is created only if none exists
        // yet.
        RecorderManager.Callbacks callbacks = recorderManager.callbacks;
        if (callbacks == null) {
            callbacks = new RecorderManager.Callbacks();
            recorderManager.callbacks = callbacks;
        }
        callbacks.eventListener = eventListener;
        RecorderStatusListener statusListener = new RecorderStatusListener(this);
        RecorderManager.Callbacks statusCallbacks = recorderManager.callbacks;
        if (statusCallbacks == null) {
            statusCallbacks = new RecorderManager.Callbacks();
            recorderManager.callbacks = statusCallbacks;
        }
        statusCallbacks.statusListener = statusListener;

        // UI sounds for the start and end of a recording
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();
        // A limit of one stream means at most one of these sounds plays at a time.
        soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
        Application application = getApplication();
        soundIds = new EnumMap<>(SoundEvent.class);
        // Loading is asynchronous, so a play request made before it completes gives no sound.
        soundIds.put(SoundEvent.RECORDING_START, soundPool.load(application, R.raw.recording_start, 1));
        soundIds.put(SoundEvent.RECORDING_STOP, soundPool.load(application, R.raw.recording_stop, 1));

        // Observe capture state
        isCaptureToggleChecked.observeForever(foregroundObserver);
    }

    @Override
    public void onCleared() {
        Log.i("CaptureActivityVM", "onCleared()");
        // This removes the observer added with observeForever in the constructor.
        isCaptureToggleChecked.removeObserver(foregroundObserver);

        // Release the sound pool once any pending sound has finished playing
        handler.postDelayed(new ReleaseTask(soundPool), 1500L);

        RecorderManager recorderManager = this.recorderManager;
        RecorderManager.Callbacks callbacks = recorderManager.callbacks;
        if (callbacks == null) {
            callbacks = new RecorderManager.Callbacks();
            recorderManager.callbacks = callbacks;
        }
        // Listeners are cleared so that recorder and capture-thread callbacks no longer reach this
        // ViewModel.
        callbacks.eventListener = null;
        RecorderManager.Callbacks statusCallbacks = recorderManager.callbacks;
        if (statusCallbacks == null) {
            statusCallbacks = new RecorderManager.Callbacks();
            recorderManager.callbacks = statusCallbacks;
        }
        statusCallbacks.statusListener = null;
        recorderManager.cameraRecorder.captureThread.listener = null;
        recorderManager.sensorRecorder.captureThread.listener = null;
    }

    /**
     * Handle lifecycle events for the app
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event)
    {
        // The owner is cast to Activity, so this observer must only be registered on an Activity.
        Activity activity = (Activity)owner;
        switch (event) {
            case ON_CREATE: {
                // Store reference to current activity
                WeakReference<Activity> reference = activityRef = new WeakReference<>(activity);
                recorderManager.activityRef = reference;

                Display display = DisplayUtils.getDisplay(activity);
                Point currentSize = new Point();
                display.getRealSize(currentSize);

                // The layout is rotated when the long side of the display does not match
                // the one expected for the current display rotation
                int currentRotation = display.getRotation();
                // The layout counts as rotated when the long side does not match the display
                // rotation. For example, a ROTATION_0 display that is 2400x1080 gives ROTATED_CW,
                // while a ROTATION_90 display that is 2400x1080 gives UNROTATED.
                boolean isRotated = currentRotation != Surface.ROTATION_0 && currentRotation != Surface.ROTATION_180
                        ? currentSize.y > currentSize.x
                        : currentSize.x > currentSize.y;

                rotation = isRotated ? Rotation.ROTATED_CW : Rotation.UNROTATED;
                RotationTracker orientationController = this.orientationController;
                int displayId = DisplayUtils.getDisplay(activity).getDisplayId();
                // The stored display rotation is reset to UNKNOWN and the new display ID is set
                // before updateSource() is called.
                orientationController.rotation = Rotation.UNKNOWN;
                orientationController.displayRotation = displayId;
                orientationController.updateSource();
                break;
            }
            case ON_START: {
                started = true;
                RotationTracker orientationController = this.orientationController;
                if (!orientationController.enabled) {
                    orientationController.host = DisplayHost.Holder.instance;
                    orientationController.enabled = true;
                    // forceActive is true only for the duration of this updateSource() call.
                    orientationController.forceActive = true;
                    orientationController.updateSource();
                    orientationController.forceActive = false;
                }
                // This runs after started is set, but configures nothing until ready is also true.
                configureRecorders();
                break;
            }
            case ON_RESUME: {
                resumed = true;
                resumedOnce = true;
                // The orientation lock is applied before capture starts.
                applyOrientationLock();
                RecorderManager recorderManager = this.recorderManager;
                // Four cases. Not enabled and not capturing: only notify. Not enabled but
                // capturing: stop. Enabled and capturing: nothing. Enabled and idle: start
                // capturing.
                if (!recorderManager.enabled) {
                    if (!recorderManager.capturing) {
                        recorderManager.notifyCapturingChanged();
                        return;
                    }
                } else {
                    if (recorderManager.capturing) {
                        return;
                    }
                    recorderManager.capturing = true;
                    recorderManager.notifyCapturingChanged();
                    Log.d("RecorderManager", "START CAPTURING");
                    // A leftover capturing state is only logged and then replaced.
                    if (recorderManager.capturingState != null) {
                        Log.e("RecorderManager", "Capturing state should be null when performing start capture");
                    }
                    RecorderManager.CapturingState capturingState = new RecorderManager.CapturingState();
                    recorderManager.capturingState = capturingState;
                    CameraRecorder cameraRecorder = recorderManager.cameraRecorder;
                    boolean cameraArmed;
                    if (!cameraRecorder.configured) {
                        cameraArmed = false;
                    } else {
                        cameraRecorder.captureRequested = true;
                        cameraArmed = true;
                    }
                    capturingState.cameraArmed = cameraArmed;
                    SensorRecorder sensorRecorder = recorderManager.sensorRecorder;
                    boolean sensorArmed;
                    if (!sensorRecorder.configured) {
                        sensorArmed = false;
                    } else {
                        sensorRecorder.captureRequested = true;
                        sensorArmed = true;
                    }
                    capturingState.sensorArmed = sensorArmed;
                    if (cameraArmed) {
                        boolean cameraStarted;
                        if (!cameraRecorder.captureRequested) {
                            cameraStarted = false;
                        } else {
                            CameraCaptureManager captureManager = cameraRecorder.captureThread;
                            // captureStarted is set even when the message is not sent because the
                            // thread is not running or the session is not open.
                            if (captureManager.running && captureManager.isSessionOpen()) {
                                Handler captureHandler = captureManager.handler;
                                captureHandler.sendMessage(captureHandler.obtainMessage(3, 1, 0, null));
                            }
                            cameraRecorder.captureStarted = true;
                            cameraStarted = true;
                        }
                        capturingState.cameraStarted = cameraStarted;
                    }
                    // This is the same CapturingState created above.
                    RecorderManager.CapturingState sensorState = recorderManager.capturingState;
                    if (sensorState.sensorArmed) {
                        SensorRecorder armedSensorRecorder = recorderManager.sensorRecorder;
                        boolean sensorStarted = false;
                        if (armedSensorRecorder.captureRequested) {
                            SensorCaptureManager captureManager = armedSensorRecorder.captureThread;
                            if (captureManager.running && captureManager.isOpen()) {
                                Handler captureHandler = captureManager.handler;
                                captureHandler.sendMessage(captureHandler.obtainMessage(1, 1, 0, null));
                            }
                            armedSensorRecorder.captureStarted = true;
                            sensorStarted = true;
                        }
                        sensorState.sensorStarted = sensorStarted;
                    }
                    RecorderError error = null;
                    RecorderManager.CapturingState resultState = recorderManager.capturingState;
                    // The start counts as failed only when neither camera nor sensor started. A
                    // failure is reported and capture is then stopped.
                    if (!resultState.cameraStarted && !resultState.sensorStarted) {
                        error = new RecorderError(RecorderErrorType.ALL_CAPTURING_FAILED,
                                "All recorders failed to start capturing");
                    }
                    if (error == null) {
                        return;
                    }
                    recorderManager.reportError(error);
                }
                recorderManager.stopCapturing();
                break;
            }
            case ON_PAUSE: {
                resumed = false;
                // A configuration change such as a rotation leaves capture and the orientation
                // lock untouched.
                if (!activity.isChangingConfigurations()) {
                    // Keep capturing while a recording is in progress
                    if (isCaptureToggleChecked.getValue() != Boolean.TRUE) {
                        recorderManager.stopCapturing();
                    }
                    // This runs after resumed is cleared, so with no lock setting the current
                    // orientation is kept.
                    applyOrientationLock();
                }
                break;
            }
            case ON_STOP: {
                if (!activity.isChangingConfigurations()) {
                    started = false;
                    // With started now false, configureRecorders stops capture and releases the
                    // recorders.
                    configureRecorders();
                    RotationTracker orientationController = this.orientationController;
                    if (orientationController.enabled) {
                        orientationController.enabled = false;
                        // updateSource() runs with the host still set; the host is cleared only
                        // afterwards.
                        orientationController.updateSource();
                        orientationController.host = null;
                    }
                }
                break;
            }
            case ON_DESTROY: {
                if (!activity.isChangingConfigurations()) {
                    RecorderManager recorderManager = this.recorderManager;
                    // Capture is stopped and the recorders are released before the threads are
                    // stopped and joined.
                    recorderManager.stopCapturing();
                    if (recorderManager.enabled) {
                        recorderManager.release();
                        recorderManager.enabled = false;
                        recorderManager.notifyEnabledChanged();
                    }
                    CameraCaptureManager cameraCapture = recorderManager.cameraRecorder.captureThread;
                    cameraCapture.stopThread();
                    for (Thread thread : cameraCapture.threads) {
                        // Each thread is joined until it is no longer alive; interrupts are
                        // ignored. This blocks the calling thread until every capture thread has
                        // exited.
                        while (thread.isAlive()) {
                            try {
                                thread.join();
                            } catch (InterruptedException ignored) {}
                        }
                    }
                    cameraCapture.threads.clear();
                    SensorCaptureManager sensorCapture = recorderManager.sensorRecorder.captureThread;
                    sensorCapture.stopThread();
                    for (Thread thread : sensorCapture.threads) {
                        while (thread.isAlive()) {
                            try {
                                thread.join();
                            } catch (InterruptedException ignored) {}
                        }
                    }
                    sensorCapture.threads.clear();
                }
                // Clear activity reference
                activityRef = new WeakReference<>(null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Recorders are enabled only while the activity is started and ready is set. Otherwise capture
     * is stopped and, if enabled, the recorders are released. When the recorders are already
     * enabled, this does nothing, so changed settings apply only after a disable and a re-enable.
     */
    public final void configureRecorders()
    {
        RecorderManager recorderManager = this.recorderManager;
        if(started && ready)
        {
            if(!recorderManager.enabled) {
                recorderManager.enabled = true;
                recorderManager.notifyEnabledChanged();
                Log.d("RecorderManager", "ENABLE RECORDER");
                // A leftover enabled state is only logged and then replaced.
                if (recorderManager.enabledState != null) {
                    Log.e("RecorderManager", "Enabled state should be null when performing enable");
                }
                RecorderManager.EnabledState enabledState = new RecorderManager.EnabledState();
                recorderManager.enabledState = enabledState;
                CameraRecorder cameraRecorder = recorderManager.cameraRecorder;
                RecorderErrorType noneValid = RecorderErrorType.CAM_NONE_VALID;
                RecorderErrorType configureWarn = RecorderErrorType.CAM_CONFIGURE_WARN;
                // Both flags come from the settings here and are cleared below if no camera config
                // survives.
                cameraRecorder.videoEnabled = cameraRecorder.preferences.getBoolean(CaptureKey.CAPTURE_VIDEO_ENABLED);
                cameraRecorder.depthEnabled = cameraRecorder.preferences.getBoolean(CaptureKey.CAPTURE_DEPTH_ENABLED);
                boolean cameraConfigured;
                // Only the success path leaves this block with cameraConfigured true, by breaking
                // out after the capture thread starts. Every error path falls through to log its
                // message and set cameraConfigured to false.
                configureCamera:
                {
                    if (cameraRecorder.videoEnabled || cameraRecorder.depthEnabled) {
                        Activity activity = cameraRecorder.manager.getActivity();
                        Activity currentActivity = cameraRecorder.manager.getActivity();
                        StateSource recorderActivity;
                        if (currentActivity instanceof StateSource) {
                            recorderActivity = (StateSource) currentActivity;
                        } else {
                            recorderActivity = null;
                        }
                        RecorderManager errorTarget;
                        String errorMessage;
                        // Both the activity and a StateSource are required. Anything else
                        // ends with a NULL_ACTIVITY error.
                        if (activity != null && recorderActivity != null) {
                            View view = recorderActivity.getSensorInfo();
                            Class<?> previewClass;
                            // The preview class selects which output sizes are queried. A
                            // TextureView uses SurfaceTexture, and any other view is treated as
                            // SurfaceHolder; a class that is not a SurfaceView only logs a
                            // warning.
                            if (view instanceof TextureView) {
                                previewClass = SurfaceTexture.class;
                            } else {
                                if (!(view instanceof SurfaceView)) {
                                    Log.w("CameraRecorder", "Unrecognised preview view class: " + view.getClass());
                                }
                                previewClass = SurfaceHolder.class;
                            }
                            cameraRecorder.previewClass = previewClass;
                            Display display = DisplayUtils.getDisplay(activity);
                            cameraRecorder.displayRotation = Rotation.fromQuarterTurns(display.getRotation());
                            Point point = new Point();
                            display.getRealSize(point);
                            cameraRecorder.displaySize = new Size(point.x, point.y);
                            // The display size is clamped to at least 1x1, so the aspect ratio
                            // built from it later never gets a zero denominator.
                            if (cameraRecorder.displaySize.getWidth() < 1 || cameraRecorder.displaySize.getHeight() < 1) {
                                RecorderManager manager = cameraRecorder.manager;
                                Log.println(Log.WARN, "RecorderManager",
                                        configureWarn + ": " + "Got bad display size: " + cameraRecorder.displaySize);
                                RecorderManager.Callbacks callbacks = manager.callbacks;
                                int width = Math.max(cameraRecorder.displaySize.getWidth(), 1);
                                int height = Math.max(cameraRecorder.displaySize.getHeight(), 1);
                                cameraRecorder.displaySize = new Size(width, height);
                            }

                            // Resolve the recording and preview sizes of every enabled video camera
                            cameraRecorder.videoConfigs.clear();
                            if (cameraRecorder.videoEnabled) {
                                for (CameraInfo2 camera : cameraRecorder.cameras.videoCameras) {
                                    CameraRecorder.VideoConfig config;
                                    if (cameraRecorder.preferences.getBoolean2(cameraRecorder.preferences.getBooleanSubkey(
                                            CaptureKey.CAPTURE_VIDEO_CHANNEL__ENABLED, camera.id))) {
                                        config = new CameraRecorder.VideoConfig();
                                        // The view size is swapped when exactly one of the sensor
                                        // and the display is upright. For example, a sensor that
                                        // is neither UNROTATED nor INVERTED on a ROTATION_0
                                        // display turns a 1080x2400 display size into a 2400x1080
                                        // view size. With an unknown sensor rotation, the size is
                                        // never swapped.
                                        Rotation sensorRotation = camera.sensorRotation;
                                        boolean swapDimensions;
                                        if (sensorRotation != Rotation.UNKNOWN) {
                                            int displayRotation = display.getRotation();
                                            boolean sensorUpright = sensorRotation == Rotation.UNROTATED
                                                    || sensorRotation == Rotation.INVERTED;
                                            boolean displayUpright = displayRotation == Surface.ROTATION_0
                                                    || displayRotation == Surface.ROTATION_180;
                                            swapDimensions = sensorUpright != displayUpright;
                                        } else {
                                            swapDimensions = false;
                                        }
                                        config.swapDimensions = swapDimensions;
                                        if (swapDimensions) {
                                            Size displaySize = cameraRecorder.displaySize;
                                            config.viewSize = new Size(displaySize.getHeight(), displaySize.getWidth());
                                        } else {
                                            config.viewSize = cameraRecorder.displaySize;
                                        }
                                        StreamConfigurationMap map = camera.characteristics.get(
                                                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                        // Without a configuration map, only this camera is
                                        // skipped, not the whole configuration. The same holds
                                        // when no recording or preview size can be chosen.
                                        if (map == null) {
                                            RecorderManager manager = cameraRecorder.manager;
                                            Log.println(Log.WARN, "RecorderManager", configureWarn + ": "
                                                    + "Failed to retrieve a valid stream configuration map for camera "
                                                    + camera.id);
                                            RecorderManager.Callbacks callbacks = manager.callbacks;
                                            config = null;
                                        } else {
                                            Size[] recordSizes = map.getOutputSizes(MediaCodec.class);
                                            Size[] previewSizes = map.getOutputSizes(cameraRecorder.previewClass);
                                            config.aspectRatio = ((AspectRatio) cameraRecorder.preferences.getSerial(
                                                    CaptureKey.CAPTURE_VIDEO_ASPECT_RATIO, AspectRatio.class)).ratio;
                                            // A null ratio means "follow the view". For example, a
                                            // 2400x1080 view gives about 2.22.
                                            if (config.aspectRatio == null) {
                                                config.aspectRatio = new Rational(config.viewSize.getWidth(),
                                                        config.viewSize.getHeight());
                                            }
                                            config.height = ((VideoResolution) cameraRecorder.preferences.getSerial(
                                                    CaptureKey.CAPTURE_VIDEO_RESOLUTION, VideoResolution.class)).height;
                                            // A height below 1 means no fixed resolution, so the
                                            // tallest supported recording height is used. Because
                                            // maxHeight starts at 1, an empty size list still
                                            // gives a height of 1.
                                            if (config.height < 1) {
                                                // Default to the tallest supported recording size
                                                int maxHeight = 1;
                                                for (Size size : recordSizes) {
                                                    if (size.getHeight() > maxHeight) {
                                                        maxHeight = size.getHeight();
                                                    }
                                                }
                                                config.height = maxHeight;
                                            }
                                            // The width follows from the aspect ratio. For
                                            // example, 16:9 at height 1080 gives round(1.7778 *
                                            // 1080) = 1920, so 1920x1080 is requested. The width
                                            // never drops below 1.
                                            float requestedHeight = config.height;
                                            int requestedWidth = Math.max(
                                                    Math.round(config.aspectRatio.floatValue() * requestedHeight), 1);
                                            config.requestedSize = new Size(requestedWidth, config.height);
                                            config.fps = Math.max(cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_FPS), 1.0F);
                                            Log.i("CameraRecorder", "Requested recording resolution for camera "
                                                    + camera.id + " is " + config.requestedSize.getWidth() + "x"
                                                    + config.requestedSize.getHeight() + " ("
                                                    + cameraRecorder.fpsFormat.format(config.fps) + "fps)");

                                            // Closest supported recording size to the requested one
                                            int targetWidth = config.requestedSize.getWidth();
                                            int targetHeight = config.requestedSize.getHeight();
                                            Size recordSize = null;
                                            float bestRecordDifference = Float.POSITIVE_INFINITY;
                                            for (Size size : recordSizes) {
                                                int width = size.getWidth();
                                                int height = size.getHeight();
                                                if (width >= 1 && height >= 1) {
                                                    float difference = CameraRecorder.sizeDifference(width, height,
                                                            targetWidth, targetHeight);
                                                    // The null check accepts the first valid size even
                                                    // when its difference does not compare as smaller.
                                                    // Because the comparison is strict, an equal
                                                    // difference later in the list never replaces an
                                                    // earlier size.
                                                    if (difference < bestRecordDifference || recordSize == null) {
                                                        bestRecordDifference = difference;
                                                        recordSize = size;
                                                    }
                                                }
                                            }
                                            config.recordSize = recordSize;
                                            if (recordSize == null) {
                                                RecorderManager manager = cameraRecorder.manager;
                                                Log.println(Log.WARN, "RecorderManager", configureWarn + ": "
                                                        + "Failed to select a valid recording resolution for camera "
                                                        + camera.id);
                                                RecorderManager.Callbacks callbacks = manager.callbacks;
                                                config = null;
                                            } else {
                                                int maxPreviewSetting = ((VideoMaxResolution) cameraRecorder.preferences.getSerial(
                                                        CaptureKey.CAPTURE_VIDEO_MAX_PREVIEW_SIZE,
                                                        VideoMaxResolution.class)).maxHeight;
                                                Size selectedRecordSize = config.recordSize;
                                                Size viewSize = config.viewSize;
                                                int maxPreviewSize = Math.max(maxPreviewSetting, 1);
                                                float recordAspect = (float) selectedRecordSize.getWidth()
                                                        / selectedRecordSize.getHeight();
                                                float recordWidth = selectedRecordSize.getWidth();
                                                float recordHeight = selectedRecordSize.getHeight();
                                                float viewWidth = viewSize.getWidth();
                                                float viewHeight = viewSize.getHeight();
                                                boolean widerThanView = recordWidth > viewWidth;
                                                boolean tallerThanView = recordHeight > viewHeight;
                                                // When the recording exceeds the view in both
                                                // directions, the tighter direction decides the
                                                // scaling. For a 3840x2160 recording in a 2400x1080
                                                // view, 1080*3840 = 4,147,200 is less than 2400*2160
                                                // = 5,184,000, so height limits: 3840*1080/2160 =
                                                // 1920, giving a fitted size of 1920x1080.
                                                if (widerThanView && tallerThanView
                                                        && viewHeight * recordWidth < viewWidth * recordHeight) {
                                                    widerThanView = false;
                                                }
                                                // Recording size scaled down to fit into the view
                                                SizeF fittedSize;
                                                if (widerThanView) {
                                                    fittedSize = new SizeF(viewWidth, recordHeight * viewWidth / recordWidth);
                                                } else {
                                                    fittedSize = tallerThanView
                                                            ? new SizeF(recordWidth * viewHeight / recordHeight, viewHeight)
                                                            : new SizeF(recordWidth, recordHeight);
                                                }
                                                // Prefer preview sizes that fit the recording size, match its aspect
                                                // ratio, fit the view and respect the maximum preview size, in that order
                                                boolean bestAspectMatch = false;
                                                boolean bestWithinRecord = false;
                                                float bestPreviewDifference = Float.POSITIVE_INFINITY;
                                                boolean bestWithinView = false;
                                                boolean bestWithinMax = false;
                                                Size previewSize = null;
                                                for (Size size : previewSizes) {
                                                    int width = size.getWidth();
                                                    int height = size.getHeight();
                                                    if (width >= 1 && height >= 1) {
                                                        boolean withinRecord = width <= selectedRecordSize.getWidth()
                                                                && height <= selectedRecordSize.getHeight();
                                                        if (!bestWithinRecord || withinRecord) {
                                                            // The ratio is inverted when below 1, so the error
                                                            // is symmetric: a 1280x720 candidate for a 1920x1080
                                                            // recording gives exactly 1.0 and matches, while
                                                            // 1440x1080 gives 1.333 and fails the 1.03 limit,
                                                            // which is about 3% either way.
                                                            float aspectError = (float) width / height / recordAspect;
                                                            if (aspectError < 1.0F) {
                                                                aspectError = 1.0F / aspectError;
                                                            }
                                                            boolean aspectMatch = aspectError <= 1.03F;
                                                            if (!bestAspectMatch || aspectMatch) {
                                                                boolean withinView = width <= viewSize.getWidth()
                                                                        && height <= viewSize.getHeight();
                                                                if (!bestWithinView || withinView) {
                                                                    // Only the shorter side is compared with the limit,
                                                                    // so a 1920x1080 preview passes a maximum of 1080.
                                                                    boolean withinMax = Math.min(width, height) <= maxPreviewSize;
                                                                    if (!bestWithinMax || withinMax) {
                                                                        float difference = CameraRecorder.sizeDifference(
                                                                                width, height,
                                                                                fittedSize.getWidth(), fittedSize.getHeight());
                                                                        if (withinRecord != bestWithinRecord
                                                                                || aspectMatch != bestAspectMatch
                                                                                || withinView != bestWithinView
                                                                                || withinMax != bestWithinMax
                                                                                || difference < bestPreviewDifference
                                                                                || previewSize == null) {
                                                                            bestPreviewDifference = difference;
                                                                            bestAspectMatch = aspectMatch;
                                                                            bestWithinMax = withinMax;
                                                                            bestWithinView = withinView;
                                                                            bestWithinRecord = withinRecord;
                                                                            previewSize = size;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                config.previewSize = previewSize;
                                                if (previewSize == null) {
                                                    RecorderManager manager = cameraRecorder.manager;
                                                    Log.println(Log.WARN, "RecorderManager", configureWarn + ": "
                                                            + "Failed to select a valid preview resolution for camera "
                                                            + camera.id);
                                                    RecorderManager.Callbacks callbacks = manager.callbacks;
                                                    config = null;
                                                }
                                            }
                                        }
                                    } else {
                                        // A disabled channel gets no config and is left out of
                                        // videoConfigs.
                                        config = null;
                                    }
                                    if (config != null) {
                                        cameraRecorder.videoConfigs.put(camera, config);
                                    }
                                }
                            }

                            cameraRecorder.depthConfigs.clear();
                            if (cameraRecorder.depthEnabled) {
                                for (CameraInfo2 camera : cameraRecorder.cameras.depthCameras) {
                                    CameraRecorder.DepthConfig depthConfig;
                                    if (!cameraRecorder.preferences.getBoolean2(cameraRecorder.preferences.getBooleanSubkey(
                                            CaptureKey.CAPTURE_DEPTH_CHANNEL__ENABLED, camera.id))) {
                                        depthConfig = null;
                                    } else {
                                        // Each enabled depth channel gets an empty DepthConfig.
                                        depthConfig = new CameraRecorder.DepthConfig();
                                    }
                                    if (depthConfig != null) {
                                        cameraRecorder.depthConfigs.put(camera, depthConfig);
                                    }
                                }
                            }

                            // Assign every video camera to a session camera it can be opened through
                            Map<String, Set<CameraInfo2>> sessionAssignments = new HashMap<>();
                            // LinkedHashMap keeps candidates in the key order of videoConfigs, so
                            // each pass visits cameras in a repeatable order.
                            Map<CameraInfo2, Set<String>> candidates = new LinkedHashMap<>();
                            for (CameraInfo2 camera : cameraRecorder.videoConfigs.keySet()) {
                                Set<String> sessionCameraIds = camera.concurrentIds;
                                candidates.put(camera, new HashSet<>(sessionCameraIds));
                            }
                            Map<String, Set<CameraInfo2>> candidatesBySession = new LinkedHashMap<>();
                            while (true) {
                                Iterator<Map.Entry<CameraInfo2, Set<String>>> iterator = candidates.entrySet().iterator();
                                boolean changed = false;
                                while (iterator.hasNext()) {
                                    Map.Entry<CameraInfo2, Set<String>> entry = iterator.next();
                                    CameraInfo2 key = entry.getKey();
                                    Set<String> value = entry.getValue();
                                    if (value.isEmpty()) {
                                        Log.w("CameraRecorder", "Ignoring camera " + key.id
                                                + " as no compatible session camera could be selected for it");
                                        cameraRecorder.videoConfigs.remove(key);
                                        iterator.remove();
                                        continue;
                                    }
                                    if (value.size() == 1) {
                                        String sessionId = value.iterator().next();
                                        Set<CameraInfo2> assigned = sessionAssignments.get(sessionId);
                                        boolean newSession = assigned == null;
                                        if (newSession) {
                                            assigned = new HashSet<>();
                                            sessionAssignments.put(sessionId, assigned);
                                        }
                                        assigned.add(key);
                                        iterator.remove();
                                        if (newSession) {
                                            // assignSessionCamera runs only the first time a
                                            // session ID receives a camera. When it reports a
                                            // change, the whole pass is repeated before any
                                            // fallback below is tried.
                                            changed |= cameraRecorder.assignSessionCamera(candidates, sessionId);
                                        }
                                    }
                                }
                                if (changed) {
                                    continue;
                                }
                                // Reached only when a pass made no change while cameras are still
                                // undecided. The fallbacks below run in order and stop at the
                                // first that reports a change: shared session cameras, then
                                // cameras that can open themselves, then the lowest ID.
                                if (!candidates.isEmpty()) {
                                    candidatesBySession.clear();
                                    for (Map.Entry<CameraInfo2, Set<String>> entry : candidates.entrySet()) {
                                        CameraInfo2 key = entry.getKey();
                                        for (String sessionId : entry.getValue()) {
                                            Set<CameraInfo2> cameras = candidatesBySession.get(sessionId);
                                            if (cameras == null) {
                                                cameras = new HashSet<>();
                                                candidatesBySession.put(sessionId, cameras);
                                            }
                                            cameras.add(key);
                                        }
                                    }
                                    // First prefer session cameras shared by several cameras
                                    boolean assignedShared = false;
                                    for (Map.Entry<String, Set<CameraInfo2>> entry : candidatesBySession.entrySet()) {
                                        if (entry.getValue().size() >= 2) {
                                            assignedShared |= cameraRecorder.assignSessionCamera(candidates, entry.getKey());
                                        }
                                    }
                                    if (!assignedShared) {
                                        // Then cameras that can be opened directly
                                        boolean assignedSelf = false;
                                        for (Map.Entry<CameraInfo2, Set<String>> entry : candidates.entrySet()) {
                                            CameraInfo2 key = entry.getKey();
                                            if (entry.getValue().contains(key.id)) {
                                                assignedSelf |= cameraRecorder.assignSessionCamera(candidates, key.id);
                                            }
                                        }
                                        if (!assignedSelf) {
                                            // Otherwise fall back to the lowest session camera ID
                                            for (Map.Entry<CameraInfo2, Set<String>> entry : candidates.entrySet()) {
                                                cameraRecorder.assignSessionCamera(candidates,
                                                        Collections.min(entry.getValue()));
                                            }
                                        }
                                    }
                                    // If undecided cameras remain, the outer loop runs again. The
                                    // loop ends only once candidates is empty.
                                    if (!candidates.isEmpty()) {
                                        continue;
                                    }
                                }
                                break;
                            }

                            // Video or depth stays enabled only if at least one config survived.
                            // When both are off, the error is CAM_NONE_VALID before permission is
                            // checked.
                            if (cameraRecorder.videoConfigs.isEmpty()) {
                                cameraRecorder.videoEnabled = false;
                            }
                            if (cameraRecorder.depthConfigs.isEmpty()) {
                                cameraRecorder.depthEnabled = false;
                            }
                            if (!cameraRecorder.videoEnabled && !cameraRecorder.depthEnabled) {
                                errorTarget = cameraRecorder.manager;
                                errorMessage = noneValid + ": " + "No camera(s) are selected for capture in the settings";
                            } else if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != 0) {
                                errorTarget = cameraRecorder.manager;
                                errorMessage = RecorderErrorType.CAM_PERMISSIONS + ": "
                                        + "Cannot configure camera recorder as CAMERA permission is not granted";
                            } else {
                                // These settings are stored as integers with fixed scaling. A
                                // bitrate scaler of 150 becomes 1.5, an exposure bias of 15
                                // becomes 1.5, and a focus distance of 250 becomes 2.5.
                                float bitrateScale = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_BITRATE_SCALER) / 100.0F;
                                boolean useOis = cameraRecorder.preferences.getBoolean(CaptureKey.CAPTURE_VIDEO_USE_OIS);
                                boolean useEis = cameraRecorder.preferences.getBoolean(CaptureKey.CAPTURE_VIDEO_USE_EIS);
                                ExposureMode exposureMode = cameraRecorder.preferences.getSerial(
                                        CaptureKey.CAPTURE_VIDEO_EXPOSURE_MODE, ExposureMode.class);
                                float exposureBias = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_BIAS) / 10.0F;
                                // Multiplying by a long literal widens before multiplying, so a
                                // setting of 10,000 gives 1,000,000,000 without int overflow.
                                long exposureTimeLow = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_LOW) * 100000L;
                                long exposureTimeNominal = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_NOM) * 100000L;
                                long exposureTimeMax = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_MAX) * 100000L;
                                int sensitivityNominal = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_NOM);
                                int sensitivityMax = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_MAX);
                                int sensitivityBoostNominal = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_NOM);
                                int sensitivityBoostMax = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_MAX);
                                float exposureTolerance = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TOL) / 100.0F;
                                boolean manualFocus = cameraRecorder.preferences.getBoolean(CaptureKey.CAPTURE_VIDEO_MANUAL_FOCUS);
                                float focusDistance = cameraRecorder.preferences.getInt(CaptureKey.CAPTURE_VIDEO_FOCUS_DISTANCE) / 100.0F;
                                boolean manualWhiteBalance = cameraRecorder.preferences.getBoolean(CaptureKey.CAPTURE_VIDEO_MANUAL_WHITE_BALANCE);
                                WhiteBalance whiteBalanceMode = cameraRecorder.preferences.getSerial(
                                        CaptureKey.CAPTURE_VIDEO_WHITE_BALANCE_MODE, WhiteBalance.class);
                                ArrayList<SessionCamera> sessionCameras = new ArrayList<>();
                                // SessionCameras are built in videoCameras order, looking up
                                // assignments by each camera's own ID. Only session IDs that are
                                // themselves video camera IDs produce a SessionCamera, and only
                                // their assigned configs become PhysicalCameras.
                                for (CameraInfo2 camera : cameraRecorder.cameras.videoCameras) {
                                    Set<CameraInfo2> assigned = sessionAssignments.get(camera.id);
                                    if (assigned == null) {
                                        continue;
                                    }
                                    ArrayList<PhysicalCamera> physicalCameras = new ArrayList<>();
                                    for (Map.Entry<CameraInfo2, CameraRecorder.VideoConfig> entry : cameraRecorder.videoConfigs.entrySet()) {
                                        CameraInfo2 key = entry.getKey();
                                        if (assigned.contains(key)) {
                                            CameraRecorder.VideoConfig value = entry.getValue();
                                            PhysicalCamera.Builder builder = new PhysicalCamera.Builder(key,
                                                    value.recordSize, value.previewSize);
                                            builder.outputFormat = 288;
                                            builder.fps = value.fps;
                                            builder.bitrateScale = bitrateScale;
                                            builder.useOis = useOis;
                                            builder.useEis = useEis;
                                            builder.exposureMode = exposureMode;
                                            builder.exposureBias = exposureBias;
                                            builder.exposureOffset = 0.0F;
                                            builder.exposureTimeLow = exposureTimeLow;
                                            builder.exposureTimeNominal = exposureTimeNominal;
                                            builder.exposureTimeMax = exposureTimeMax;
                                            builder.sensitivityNominal = sensitivityNominal;
                                            builder.sensitivityMax = sensitivityMax;
                                            builder.sensitivityBoostNominal = sensitivityBoostNominal;
                                            builder.sensitivityBoostMax = sensitivityBoostMax;
                                            builder.exposureTolerance = exposureTolerance;
                                            builder.manualFocus = manualFocus;
                                            builder.focusDistance = focusDistance;
                                            builder.manualWhiteBalance = manualWhiteBalance;
                                            builder.whiteBalanceMode = whiteBalanceMode;
                                            physicalCameras.add(new PhysicalCamera(builder));
                                        }
                                    }
                                    SessionCamera.Builder sessionCameraBuilder = new SessionCamera.Builder(camera, physicalCameras);
                                    sessionCameras.add(new SessionCamera(sessionCameraBuilder));
                                }
                                VibrationMode audioRestriction = cameraRecorder.preferences.getSerial(
                                        CaptureKey.CAPTURE_CAMERA_AUDIO_RESTRICTION, VibrationMode.class);
                                CameraSessionConfig.Builder sessionBuilder = new CameraSessionConfig.Builder(sessionCameras);
                                sessionBuilder.audioRestriction = audioRestriction;
                                cameraRecorder.session = new CameraSessionConfig(sessionBuilder);
                                // An empty session falls through to the CAM_NONE_VALID error
                                // below, and no thread is started.
                                if (!cameraRecorder.session.isEmpty()) {
                                    for (SessionCamera sessionCamera : cameraRecorder.session.cameras) {
                                        Log.i("CameraRecorder", "Configured session camera: ID " + sessionCamera.camera.id
                                                + (sessionCamera == cameraRecorder.session.mainCamera ? " (MAIN)" : ""));
                                        for (PhysicalCamera physicalCamera : sessionCamera.physicalCameras) {
                                            Log.i("CameraRecorder", "Configured physical camera: ID "
                                                    + physicalCamera.camera.id + ", Record " + physicalCamera.recordSize
                                                    + ", Preview " + physicalCamera.previewSize
                                                    + (physicalCamera == sessionCamera.mainPhysicalCamera ? " (MAIN)" : ""));
                                        }
                                    }
                                    // The view receives the preview size in display orientation,
                                    // swapped when the preview camera's config was swapped.
                                    if (view instanceof CameraPreviewView) {
                                        CameraPreviewView previewView = (CameraPreviewView) view;
                                        CameraRecorder.VideoConfig previewConfig =
                                                cameraRecorder.videoConfigs.get(cameraRecorder.session.previewCamera.camera);
                                        Size size;
                                        if (previewConfig != null && previewConfig.swapDimensions) {
                                            Size previewSize = cameraRecorder.session.previewCamera.previewSize;
                                            size = new Size(previewSize.getHeight(), previewSize.getWidth());
                                        } else {
                                            size = cameraRecorder.session.previewCamera.previewSize;
                                        }
                                        previewView.setPreviewSize(size);
                                    }
                                    CameraCaptureManager captureManager = cameraRecorder.captureThread;
                                    String previewCameraId = cameraRecorder.session.previewCamera.camera.id;
                                    // If the capture thread is not running, the preview is queued
                                    // in pendingPreviews. Otherwise an existing target is pointed
                                    // at the new camera, or a new target is added.
                                    if (!captureManager.running) {
                                        captureManager.pendingPreviews.put(view, previewCameraId);
                                    } else {
                                        CameraCaptureManager.PreviewTarget target = captureManager.previews.get(view);
                                        if (target != null) {
                                            target.setCameraId(previewCameraId);
                                        } else {
                                            captureManager.addPreview(view, previewCameraId, captureManager.sessionConfig, true);
                                        }
                                    }
                                    CameraCaptureManager threadManager = cameraRecorder.captureThread;
                                    CameraSessionConfig session = cameraRecorder.session;
                                    // Any previous thread is stopped first. The wait then blocks
                                    // until the manager clears threadStarting and notifies on its
                                    // own monitor. Interrupts are ignored and waiting continues.
                                    threadManager.stopThread();
                                    long threadId;
                                    synchronized (threadManager) {
                                        // Wait until a previously started thread has finished starting
                                        while (threadManager.threadStarting) {
                                            try {
                                                threadManager.wait();
                                            } catch (InterruptedException ignored) {}
                                        }
                                        threadManager.running = true;
                                        threadManager.sessionConfig = session;
                                        threadManager.activeConfig = session;
                                        threadManager.requestState = threadManager.createRequestState();
                                        // threadCounter only grows, so each started thread gets a
                                        // new ID, which is also stored on the recorder.
                                        threadId = threadManager.threadCounter + 1L;
                                        threadManager.threadCounter = threadId;
                                        threadManager.threadStarting = true;
                                    }
                                    Log.i("CameraCaptureThread", "Starting camera capture thread ID " + threadId);
                                    Thread thread = new Thread(threadManager.runner, "CameraCaptureThread");
                                    // The thread is listed before it starts, so the join loop in
                                    // ON_DESTROY always finds it.
                                    threadManager.threads.add(thread);
                                    thread.setUncaughtExceptionHandler(threadManager.exceptionHandler);
                                    thread.start();
                                    threadManager.onThreadStarted();
                                    cameraRecorder.captureThreadId = threadId;
                                    cameraConfigured = true;
                                    cameraRecorder.configured = true;
                                    break configureCamera;
                                }
                                errorTarget = cameraRecorder.manager;
                                errorMessage = noneValid + ": "
                                        + "No valid cameras were able to be resolved for the capture configuration";
                            }
                        } else {
                            errorTarget = cameraRecorder.manager;
                            errorMessage = RecorderErrorType.NULL_ACTIVITY + ": "
                                    + "Cannot configure camera recorder without a valid recorder activity";
                        }
                        Log.println(Log.ERROR, "RecorderManager", errorMessage);
                        RecorderManager.Callbacks callbacks = errorTarget.callbacks;
                    }
                    cameraConfigured = false;
                }
                enabledState.cameraConfigured = cameraConfigured;

                RecorderManager.EnabledState sensorState = recorderManager.enabledState;
                SensorRecorder sensorRecorder = recorderManager.sensorRecorder;
                sensorRecorder.locationEnabled = sensorRecorder.preferences.getBoolean(CaptureKey.CAPTURE_LOC_ENABLED);
                sensorRecorder.imuEnabled = sensorRecorder.preferences.getBoolean(CaptureKey.CAPTURE_IMU_ENABLED);
                sensorRecorder.poseEnabled = sensorRecorder.preferences.getBoolean(CaptureKey.CAPTURE_POSE_ENABLED);
                sensorRecorder.otherEnabled = sensorRecorder.preferences.getBoolean(CaptureKey.CAPTURE_OTHER_ENABLED);
                RecorderError error = null;
                boolean sensorConfigured;
                if (sensorRecorder.locationEnabled || sensorRecorder.imuEnabled || sensorRecorder.poseEnabled
                        || sensorRecorder.otherEnabled) {
                    LocationConfig location = LocationConfig.DISABLED;
                    if (sensorRecorder.locationEnabled) {
                        LocationConfig.Builder locationBuilder = new LocationConfig.Builder();
                        locationBuilder.enabled = true;
                        locationBuilder.type = sensorRecorder.preferences.getSerial(CaptureKey.CAPTURE_LOC_TYPE, LocationProvider.class);
                        // The setting is multiplied by 1000 as a long, so 5 becomes 5000.
                        locationBuilder.updateInterval = sensorRecorder.preferences.getInt(CaptureKey.CAPTURE_LOC_UPDATE_TIME) * 1000L;
                        locationBuilder.updateDistance = sensorRecorder.preferences.getInt(CaptureKey.CAPTURE_LOC_UPDATE_DISTANCE);
                        location = new LocationConfig(locationBuilder);
                        // The location flag stays on only if the built LocationConfig also reports
                        // enabled.
                        sensorRecorder.locationEnabled &= location.enabled;
                    }
                    ArrayList<SensorChannel> channels = new ArrayList<>();
                    boolean imuEnabled = sensorRecorder.imuEnabled;
                    if (imuEnabled) {
                        // Each group stays enabled only if it was requested and addChannels
                        // returns true. All groups append to the same channel list.
                        sensorRecorder.imuEnabled = sensorRecorder.addChannels(channels,
                                sensorRecorder.sensors.imuSensors.devices, "IMU",
                                CaptureKey.CAPTURE_IMU_CHANNEL__ENABLED, CaptureKey.CAPTURE_IMU_CHANNEL__CAPTURE,
                                CaptureKey.CAPTURE_IMU_SAMPLE_RATE, CaptureKey.CAPTURE_IMU_MAX_LATENCY) & imuEnabled;
                    }
                    boolean poseEnabled = sensorRecorder.poseEnabled;
                    if (poseEnabled) {
                        sensorRecorder.poseEnabled = sensorRecorder.addChannels(channels,
                                sensorRecorder.sensors.poseSensors.devices, "pose",
                                CaptureKey.CAPTURE_POSE_CHANNEL__ENABLED, CaptureKey.CAPTURE_POSE_CHANNEL__CAPTURE,
                                CaptureKey.CAPTURE_POSE_SAMPLE_RATE, CaptureKey.CAPTURE_POSE_MAX_LATENCY) & poseEnabled;
                    }
                    boolean otherEnabled = sensorRecorder.otherEnabled;
                    if (otherEnabled) {
                        sensorRecorder.otherEnabled = sensorRecorder.addChannels(channels,
                                sensorRecorder.sensors.otherSensors.devices, "other",
                                CaptureKey.CAPTURE_OTHER_CHANNEL__ENABLED, CaptureKey.CAPTURE_OTHER_CHANNEL__CAPTURE,
                                CaptureKey.CAPTURE_OTHER_SAMPLE_RATE, CaptureKey.CAPTURE_OTHER_MAX_LATENCY) & otherEnabled;
                    }
                    SensorConfig.Builder sensorBuilder = new SensorConfig.Builder(channels);
                    sensorBuilder.location = location;
                    sensorRecorder.config = new SensorConfig(sensorBuilder);
                    // With no channels and no location, no sensor thread is started and the sensor
                    // side counts as not configured.
                    if (!sensorRecorder.config.isEmpty()) {
                        SensorCaptureManager threadManager = sensorRecorder.captureThread;
                        SensorConfig config = sensorRecorder.config;
                        threadManager.stopThread();
                        long threadId;
                        synchronized (threadManager) {
                            // Wait until a previously started thread has finished starting
                            while (threadManager.threadStarting) {
                                try {
                                    threadManager.wait();
                                } catch (InterruptedException ignored) {}
                            }
                            threadManager.running = true;
                            threadManager.config = config;
                            threadManager.activeConfig = config;
                            threadId = threadManager.threadCounter + 1L;
                            threadManager.threadCounter = threadId;
                            threadManager.threadStarting = true;
                        }
                        Log.i("SensorCaptureThread", "Starting sensor capture thread ID " + threadId);
                        Thread thread = new Thread(threadManager.runner, "SensorCaptureThread");
                        threadManager.threads.add(thread);
                        thread.setUncaughtExceptionHandler(threadManager.exceptionHandler);
                        thread.start();
                        threadManager.onThreadStarted();
                        sensorRecorder.captureThreadId = threadId;
                        sensorConfigured = true;
                        sensorRecorder.configured = true;
                    } else {
                        sensorConfigured = false;
                    }
                } else {
                    sensorConfigured = false;
                }
                sensorState.sensorConfigured = sensorConfigured;
                RecorderManager.EnabledState resultState = recorderManager.enabledState;
                // An error is reported only when neither camera nor sensor configured; one of them
                // is enough.
                if (!resultState.cameraConfigured && !resultState.sensorConfigured) {
                    error = new RecorderError(RecorderErrorType.ALL_CONFIGURE_FAILED, "All recorders failed to configure");
                }
                if (error != null) {
                    recorderManager.reportError(error);
                    recorderManager.release();
                }
            }
        }
        else
        {
            recorderManager.stopCapturing();
            if(recorderManager.enabled) {
                recorderManager.release();
                recorderManager.enabled = false;
                recorderManager.notifyEnabledChanged();
            }
        }
    }

    /**
     * An event without a loaded ID plays nothing. Otherwise the sound plays once at full volume
     * and normal rate.
     */
    public final void playSound(SoundEvent event) {
        Integer soundId = soundIds.get(event);

        // Play the sound
        if(soundId != null) soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * This does nothing before ON_CREATE sets rotation. With a lock setting, the lock is reapplied
     * only when not yet locked or when the target changes.
     */
    public final void applyOrientationLock() {
        // Set orientation lock if needed
        OrientationLock lock = settings.getSerial(CaptureKey.CAPTURE_ORIENTATION_LOCK, OrientationLock.class);
        if(lock != OrientationLock.NOT_LOCKED) {
            Rotation currentRotation = rotation;
            if (currentRotation != null) {
                RotationDelta lockOrientation = lock.rotation;
                Rotation targetRotation;
                if (currentRotation != Rotation.UNKNOWN && lockOrientation != null) {
                    int degrees = lockOrientation.degrees;
                    if (degrees >= 0) {
                        // The target is the current rotation plus the lock angle, wrapped to 360.
                        // For example, 270 + 180 = 450 maps to 90. Angles with no byDegrees
                        // entry, or a negative lock angle, give UNKNOWN.
                        targetRotation = Rotation.byDegrees.getOrDefault(
                                (currentRotation.degrees + degrees) % 360, Rotation.UNKNOWN);
                    } else {
                        targetRotation = Rotation.UNKNOWN;
                    }
                } else {
                    targetRotation = Rotation.UNKNOWN;
                }

                if(!orientationController.paused || orientationController.sensorRotation != targetRotation) {
                    // The new rotation is stored while unlocked, prepared, and only then locked
                    // and applied.
                    orientationController.paused = false;
                    orientationController.sensorRotation = targetRotation;
                    orientationController.updateOrientation();
                    orientationController.paused = true;
                    orientationController.updateObservers(false);
                }
            }
        }
        else if(resumedOnce) {
            // While resumed and not recording the orientation follows the device;
            // otherwise the current orientation is kept
            if(resumed && isCaptureToggleChecked.getValue() != Boolean.TRUE) {
                if(orientationController.paused) {
                    orientationController.paused = false;
                    orientationController.sensorRotation = null;
                    orientationController.updateObservers(true);
                }
            }
            else {
                if(!orientationController.paused) {
                    orientationController.updateOrientation();
                    orientationController.paused = true;
                    orientationController.updateObservers(false);
                }
            }
        }
    }

    public enum SoundEvent {
        RECORDING_START,
        RECORDING_STOP
    }

    public static class ReleaseTask implements Runnable{
        public final SoundPool soundPool;
        public ReleaseTask(SoundPool soundPool){
            this.soundPool = soundPool;
        }
        @Override
        public void run() {
            soundPool.release();
        }
    }

    /**
     * A list of margins with strictly decreasing sums ending in EMPTY. valid is part of equality,
     * so the default set never equals one built from an array.
     */
    public static class MarginSet{
        public final List<PageMargin> margins;
        public final boolean valid;
        public MarginSet(){
            // The default set holds only EMPTY and is marked not valid.
            this.margins = Collections.singletonList(PageMargin.EMPTY);
            this.valid = false;
        }
        public MarginSet(PageMargin[] sets){
            List<PageMargin> marginList = new ArrayList<>();
            PageMargin current = null;
            for(PageMargin margin : sets){
                // A margin is kept only if top, bottom and sum are non-negative and its sum is
                // below the last kept sum. Sums 40, 50, 20, 20, 0 keep 40, 20, 0. A sum that
                // overflows to a negative value is dropped.
                if(margin.top >= 0 && margin.bottom >= 0 && margin.sum >= 0 && (current == null || margin.sum < current.sum)){
                    marginList.add(margin);
                    current = margin;
                }
            }
            // EMPTY is appended unless the last kept sum is already 0. Sums 30, 10 give 30, 10,
            // EMPTY, and an empty array gives just EMPTY, marked valid.
            if(current == null || current.sum != 0) marginList.add(PageMargin.EMPTY);
            this.margins = Collections.unmodifiableList(marginList);
            valid = true;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MarginSet marginSet = (MarginSet) o;

            if (valid != marginSet.valid) return false;
            return Objects.equals(margins, marginSet.margins);
        }
        @Override
        public int hashCode() {
            return Objects.hash(margins, valid);
        }
    }

    /**
     * A top and bottom margin pair. Equality and hash use only top and bottom, since sum is
     * derived from them.
     */
    public static class PageMargin {
        public static final PageMargin EMPTY = new PageMargin(0, 0);

        public final int top;
        public final int bottom;
        public final int sum;

        public PageMargin(int top, int bottom){
            this.top = top;
            this.bottom = bottom;
            // top + bottom can overflow int to a negative sum.
            this.sum = top + bottom;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PageMargin that = (PageMargin) o;

            if (top != that.top) return false;
            return bottom == that.bottom;
        }
        @Override
        public int hashCode() {
            return Objects.hash(top, bottom);
        }

        @NonNull
        @Override
        public String toString() {
            return "PageMargin{" +
                    "top=" + top +
                    ", bottom=" + bottom +
                    ", sum=" + sum +
                    '}';
        }
    }
}
