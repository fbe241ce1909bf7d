/*
 * Keeps the capture screen's state in a view model and drives the recorders from the activity's
 * lifecycle events. The constructor connects two listeners to the RecorderManager's shared
 * Dependencies, loads two UI sounds and starts observing the capture toggle; onCleared undoes that
 * wiring. onStateChanged stores the activity and its rotation on create, enables recorders through
 * configureRecorders on start, starts capturing on resume, and stops, disables and joins capture
 * threads on pause, stop and destroy unless the activity is only changing configuration.
 * configureRecorders picks recording and preview sizes per camera, assigns cameras to session
 * cameras and starts the camera and sensor capture threads. applyOrientationLock pins or frees the
 * RotationTracker based on the lock setting, the resume state and the capture toggle.
 */
package com.sysator.aicapture.capture;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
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

import app.camera.capture.CaptureThread;
import app.capture.CaptureStartObserver;
import app.capture.config.CameraCaptureConfig;
import app.capture.config.PhysicalCaptureConfig;
import app.capture.config.SessionCaptureConfig;
import app.debug.DebugLog;
import app.hardware.CameraInfo2;
import app.listener.CaptureListener;
import app.sensor.SensorCaptureThread;
import app.preview.CameraPreviewView;
import app.settings.AspectRatio;
import app.settings.ExposureMode;
import app.settings.OrientationLock;
import app.settings.VibrationMode;
import app.settings.VideoMaxResolution;
import app.settings.VideoResolution;
import app.settings.WhiteBalance;
import app.util2.Rotation;
import app.util2.RotationDelta;
import recorder.CameraState;
import recorder.LogEvent;
import recorder.RecorderManager;
import recorder.SensorRecorder;
import recorder.StateSource;
import app.sync.SyncController;
import rotation.DisplayHost;
import rotation.RotationTracker;
import settings.CaptureKey;
import settings.CaptureSettingsManager;
import util.DisplayUtils;

/**
 * State lives in public fields that the lifecycle callbacks set and read. started and ready must
 * both be true before configureRecorders enables anything. resumed and resumedOnce decide which
 * branch of applyOrientationLock runs. rotation stays null until ON_CREATE has run.
 */
public class CaptureActivityViewModel extends AndroidViewModel implements LifecycleEventObserver {
    /**
     * The lifecycle code and applyOrientationLock write this tracker's enabled, host, paused and
     * sensorRotation fields directly, then call its update methods. The tracker's orientationData
     * is exposed unchanged as orientation.
     */
    public final RotationTracker orientationController;
    public final RecorderManager recorderManager;
    /**
     * Bound to the looper of the thread that builds the view model. onCleared uses it to release
     * the sound pool after a delay.
     */
    public final Handler handler;

    /**
     * ON_CREATE sets this only to UNROTATED or ROTATED_CW. While it is null, applyOrientationLock
     * applies no lock.
     */
    public Rotation rotation;
    /**
     * Set true on ON_START. Set false on ON_STOP, except during a configuration change.
     * configureRecorders reads it as half of its enable condition.
     */
    public boolean started;
    /**
     * Set true on ON_RESUME and false on ON_PAUSE. applyOrientationLock lets the orientation
     * follow the device only while this is true.
     */
    public boolean resumed;
    /**
     * Never reset once set. applyOrientationLock ignores the unlocked case until the first resume
     * has happened.
     */
    public boolean resumedOnce;
    /**
     * A weak reference, so the view model, which survives configuration changes, does not keep a
     * destroyed activity reachable. ON_CREATE replaces it and ON_DESTROY empties it.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Starts false. Until it becomes true together with started, configureRecorders takes the
     * stop-and-disable branch and never enables the recorders.
     */
    public boolean ready;

    /**
     * Single-stream pool used for the start and stop sounds. ReleaseTask releases it after
     * onCleared.
     */
    public SoundPool soundPool;
    /**
     * Maps each SoundEvent to the sample ID that SoundPool.load returned for it. playSound looks
     * sounds up here.
     */
    public EnumMap<SoundEvent, Integer> soundIds;

    public final LiveData<RotationDelta> orientation;
    /**
     * foregroundObserver observes this value forever. ON_PAUSE and applyOrientationLock treat a
     * value of TRUE as a recording in progress, and a null value as no recording.
     */
    public final MutableLiveData<Boolean> isCaptureToggleChecked;
    /**
     * A CaptureStartObserver bound to this view model. The constructor registers it on
     * isCaptureToggleChecked and onCleared removes it. The recorder callbacks get a separate
     * instance.
     */
    public final Observer<Boolean> foregroundObserver;
    /**
     * The same controller instance that the RecorderManager holds, exposed here for observers.
     */
    public final SyncController syncController;

    /**
     * Writable side of recording. Holding the same object typed as LiveData gives observers
     * read-only access.
     */
    public final MutableLiveData<Boolean> mutableRecording;
    public final LiveData<Boolean> recording;

    /**
     * Starts as a default MarginSet, which is marked invalid and holds only PageMargin.EMPTY.
     */
    public final MutableLiveData<MarginSet> mutableMargins;
    public final LiveData<MarginSet> margins;
    /**
     * The shared settings singleton. The RecorderManager is built from it, and
     * applyOrientationLock reads the orientation lock from it.
     */
    public final CaptureSettingsManager settings;
    public boolean initialized;
    // Whether the location-off prompt was shown; it shows at most once per view model.
    public boolean locationPrompted;

    /**
     * Setup order matters here. The RecorderManager must exist before syncController is read from
     * it. The listeners are connected before any sound is loaded. observeForever is called last.
     * It has to run on the main thread, and it delivers the current FALSE to foregroundObserver
     * immediately, so every other field is already assigned when that first delivery happens.
     */
    public CaptureActivityViewModel(@NonNull Application app, @NonNull SavedStateHandle state){
        super(app);
        settings = CaptureSettingsManager.Holder.INSTANCE;
        // On a thread without a looper, Looper.myLooper() is null, so the view model has to be
        // created on a looper thread such as the main thread.
        handler = new Handler(Looper.myLooper());

        //managers and controllers
        activityRef = new WeakReference<>(null);
        started = false;
        resumed = false;
        resumedOnce = false;
        rotation = null;
        orientationController = new RotationTracker();
        // RecorderManager is created before syncController, because syncController is read from
        // this instance further down.
        recorderManager = new RecorderManager(settings);
        ready = false;
        // The same LiveData object as the tracker's, not a copy, so updates from the tracker reach
        // observers of orientation.
        orientation = orientationController.orientationData;
        isCaptureToggleChecked = new MutableLiveData<>(Boolean.FALSE);

        foregroundObserver = new CaptureStartObserver(this);

        mutableRecording = new MutableLiveData<>(Boolean.FALSE);
        recording = mutableRecording;

        mutableMargins = new MutableLiveData<>(new MarginSet());
        margins = mutableMargins;

        syncController = recorderManager.syncController;

        initialized = false;

        Log.i("CaptureActivityVM", "CaptureActivityViewModel()");

        //recorder callback state management
        CaptureStartObserver eventListener = new CaptureStartObserver(this);
        // Both listeners end up in the same Dependencies object, which is created only if none
        // exists yet.
        RecorderManager.Dependencies callbacks = recorderManager.stateSource;
        if (callbacks == null) {
            callbacks = new RecorderManager.Dependencies();
            recorderManager.stateSource = callbacks;
        }
        // The owner slot gets its own CaptureStartObserver, a different object from
        // foregroundObserver.
        callbacks.owner = eventListener;
        CaptureListener statusListener = new CaptureListener(this);
        // The same stateSource is read again. It is non-null by now, so the host listener goes
        // into the same Dependencies object as the owner.
        RecorderManager.Dependencies statusCallbacks = recorderManager.stateSource;
        if (statusCallbacks == null) {
            statusCallbacks = new RecorderManager.Dependencies();
            recorderManager.stateSource = statusCallbacks;
        }
        statusCallbacks.host = statusListener;

        // UI sounds for the start and end of a recording
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();
        // With only one stream, starting a second sound while one is playing makes SoundPool reuse
        // that single stream instead of mixing the two.
        soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
        Application application = getApplication();
        soundIds = new EnumMap<>(SoundEvent.class);
        // SoundPool.load returns an ID right away but decodes in the background. A play call made
        // before loading finishes can produce no sound.
        soundIds.put(SoundEvent.RECORDING_START, soundPool.load(application, R.raw.recording_start, 1));
        soundIds.put(SoundEvent.RECORDING_STOP, soundPool.load(application, R.raw.recording_stop, 1));

        // Observe capture state
        isCaptureToggleChecked.observeForever(foregroundObserver);
    }

    /**
     * Undoes the constructor's wiring. It removes the toggle observer, schedules the sound pool
     * release and clears the owner and host listeners. It also clears the listeners on the camera
     * processor and the sensor capture thread so they stop referring to this view model. Like the
     * constructor, it creates a Dependencies object if none exists, so one is always left in place
     * afterwards.
     */
    @Override
    public void onCleared() {
        Log.i("CaptureActivityVM", "onCleared()");
        // removeObserver only detaches the exact instance passed to observeForever, which is why
        // the observer is kept in a field.
        isCaptureToggleChecked.removeObserver(foregroundObserver);

        // Release the sound pool once any pending sound has finished playing
        handler.postDelayed(new ReleaseTask(soundPool), 1500L);

        RecorderManager recorderManager = this.recorderManager;
        RecorderManager.Dependencies callbacks = recorderManager.stateSource;
        if (callbacks == null) {
            callbacks = new RecorderManager.Dependencies();
            recorderManager.stateSource = callbacks;
        }
        // Clearing owner and host drops the references from the RecorderManager's shared
        // Dependencies back to the listeners built for this view model.
        callbacks.owner = null;
        RecorderManager.Dependencies statusCallbacks = recorderManager.stateSource;
        if (statusCallbacks == null) {
            statusCallbacks = new RecorderManager.Dependencies();
            recorderManager.stateSource = statusCallbacks;
        }
        statusCallbacks.host = null;
        // The listener fields on the capture processor and the sensor capture thread are also
        // nulled, since both objects belong to the RecorderManager.
        recorderManager.cameraState.processor.listener = null;
        recorderManager.sensorState.captureThread.listener = null;
    }

    /**
     * Handle lifecycle events for the app
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event)
    {
        // Every owner is cast to an Activity, so registering this observer on any other
        // LifecycleOwner throws ClassCastException on the first event.
        Activity activity = (Activity)owner;
        switch (event) {
            case ON_CREATE: {
                // Store reference to current activity
                WeakReference<Activity> reference = activityRef = new WeakReference<>(activity);
                // The RecorderManager gets the same WeakReference object, so both see the activity
                // until the reference is replaced.
                recorderManager.activityRef = reference;

                Display display = DisplayUtils.getDisplay(activity);
                Point currentSize = new Point();
                // getRealSize reports the full display size, including areas covered by system
                // bars.
                display.getRealSize(currentSize);

                // The layout is rotated when the long side of the display does not match
                // the one expected for the current display rotation
                int currentRotation = display.getRotation();
                // At ROTATION_0 or ROTATION_180 a landscape-shaped size counts as rotated. For
                // example, 2400x1080 at ROTATION_0 gives ROTATED_CW. At ROTATION_90 or
                // ROTATION_270 a portrait-shaped size counts as rotated. For example, 2400x1080 at
                // ROTATION_90 gives UNROTATED.
                boolean isRotated = currentRotation != Surface.ROTATION_0 && currentRotation != Surface.ROTATION_180
                        ? currentSize.y > currentSize.x
                        : currentSize.x > currentSize.y;

                rotation = isRotated ? Rotation.ROTATED_CW : Rotation.UNROTATED;
                // The display is looked up a second time only to get its ID, which is stored in
                // the tracker's displayRotation field.
                int displayId = DisplayUtils.getDisplay(activity).getDisplayId();
                // The stored display rotation is reset to UNKNOWN and the new display ID is set
                // before updateSource() is called.
                orientationController.rotation = Rotation.UNKNOWN;
                orientationController.displayRotation = displayId;
                orientationController.updateSource();
                break;
            }
            case ON_START: {
                // started has to be true before configureRecorders runs below, otherwise that
                // method takes its disable branch.
                started = true;
                // The enabled check stops the host from being attached twice when ON_START repeats
                // without an ON_STOP in between, for example across a configuration change.
                if (!orientationController.enabled) {
                    orientationController.host = DisplayHost.Holder.instance;
                    orientationController.enabled = true;
                    // forceActive is true only for the duration of this updateSource() call.
                    orientationController.forceActive = true;
                    orientationController.updateSource();
                    orientationController.forceActive = false;
                }
                // Enables the recorders if ready is also true. If not, it stops capturing and
                // disables them.
                configureRecorders();
                break;
            }
            case ON_RESUME: {
                resumed = true;
                resumedOnce = true;
                // Runs after resumed is set, so with no lock configured the orientation may follow
                // the device again.
                applyOrientationLock();
                RecorderManager recorderManager = this.recorderManager;
                // Four cases. Not enabled and not capturing: nothing. Not enabled but
                // capturing: stop. Enabled and capturing: nothing. Enabled and idle: start
                // capturing.
                if (!recorderManager.enabled) {
                    if (!recorderManager.capturing) {
                        // Returning here leaves onStateChanged directly. Only the stop case and
                        // the both-failed case reach stopCapturing at the end of this case.
                        return;
                    }
                } else {
                    if (recorderManager.capturing) {
                        return;
                    }
                    // capturing is set before any recorder starts. If both recorders fail, the
                    // code falls through to stopCapturing at the end of this case.
                    recorderManager.capturing = true;
                    Log.d("RecorderManager", "START CAPTURING");
                    // A leftover captureState is only logged. It is then overwritten by the new
                    // state.
                    if (recorderManager.captureState != null) {
                        Log.e("RecorderManager", "Capturing state should be null when performing start capture");
                    }
                    RecorderManager.CaptureState capturingState = new RecorderManager.CaptureState();
                    recorderManager.captureState = capturingState;
                    CameraState cameraRecorder = recorderManager.cameraState;
                    boolean cameraArmed;
                    // initialized is set only after configureRecorders has started the camera
                    // capture thread, so a camera that never configured is not armed.
                    if (!cameraRecorder.initialized) {
                        cameraArmed = false;
                    } else {
                        cameraRecorder.active = true;
                        cameraArmed = true;
                    }
                    capturingState.cameraArmed = cameraArmed;
                    SensorRecorder sensorRecorder = recorderManager.sensorState;
                    boolean sensorArmed;
                    // The sensor side is armed only if the sensor recorder already reports
                    // capturing. Arming sets sensorsReady.
                    if (!sensorRecorder.capturing) {
                        sensorArmed = false;
                    } else {
                        sensorRecorder.sensorsReady = true;
                        sensorArmed = true;
                    }
                    capturingState.sensorArmed = sensorArmed;
                    if (cameraArmed) {
                        boolean cameraStarted;
                        // active was set just above whenever the camera is armed, so an armed
                        // camera always ends with cameraStarted true.
                        if (!cameraRecorder.active) {
                            cameraStarted = false;
                        } else {
                            CaptureThread captureManager = cameraRecorder.processor;
                            // The handler message (what 3, arg1 1) is sent only when a preview is
                            // pending and the controller reports ready. Otherwise only frameReady
                            // is set.
                            if (captureManager.hasPendingPreview && captureManager.isControllerReady()) {
                                Handler captureHandler = captureManager.messageHandler;
                                captureHandler.sendMessage(captureHandler.obtainMessage(3, 1, 0, null));
                            }
                            cameraRecorder.frameReady = true;
                            cameraStarted = true;
                        }
                        capturingState.cameraStarted = cameraStarted;
                    }
                    RecorderManager.CaptureState sensorState = recorderManager.captureState;
                    if (sensorState.sensorArmed) {
                        SensorRecorder armedSensorRecorder = recorderManager.sensorState;
                        boolean sensorStarted = false;
                        // sensorsReady was set when the sensor was armed, so an armed sensor
                        // always ends with sensorStarted true.
                        if (armedSensorRecorder.sensorsReady) {
                            SensorCaptureThread captureManager = armedSensorRecorder.captureThread;
                            // The control message (what 1, arg1 1) is sent only if a stop was
                            // requested and awaitConfigured returns true.
                            if (captureManager.stopRequested && captureManager.awaitConfigured()) {
                                Handler captureHandler = captureManager.controlHandler;
                                captureHandler.sendMessage(captureHandler.obtainMessage(1, 1, 0, null));
                            }
                            armedSensorRecorder.sensorsReady = true;
                            sensorStarted = true;
                        }
                        sensorState.sensorStarted = sensorStarted;
                    }
                    LogEvent error = null;
                    RecorderManager.CaptureState resultState = recorderManager.captureState;
                    // Capturing counts as failed only if neither recorder started. One started
                    // recorder is enough to return without an error.
                    if (!resultState.cameraStarted && !resultState.sensorStarted) {
                        error = new LogEvent("All recorders failed to start capturing", 3);
                    }
                    if (error == null) {
                        return;
                    }
                    // The error is logged first. Execution then falls through to stopCapturing,
                    // which undoes the start begun above.
                    recorderManager.logEvent(error);
                }
                // Reached in two cases: recorders not enabled but still capturing, or enabled with
                // every recorder failing to start.
                recorderManager.stopCapturing();
                break;
            }
            case ON_PAUSE: {
                resumed = false;
                // During a configuration change such as a rotation, the view model survives, so
                // capturing and the orientation state are left untouched.
                if (!activity.isChangingConfigurations()) {
                    // Keep capturing while a recording is in progress
                    if (isCaptureToggleChecked.getValue() != Boolean.TRUE) {
                        recorderManager.stopCapturing();
                    }
                    // Called after resumed was cleared, so with no lock the tracker freezes the
                    // current orientation instead of following the device.
                    applyOrientationLock();
                }
                break;
            }
            case ON_STOP: {
                if (!activity.isChangingConfigurations()) {
                    // Clearing started makes configureRecorders take its else branch, which stops
                    // capturing and disables the recorders.
                    started = false;
                    configureRecorders();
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
                // During a configuration change the recorders and their threads are kept, because
                // they belong to the surviving view model.
                if (!activity.isChangingConfigurations()) {
                    RecorderManager recorderManager = this.recorderManager;
                    // The same stop-and-disable sequence as the else branch of configureRecorders,
                    // run here because ON_STOP may not have disabled the recorders.
                    recorderManager.stopCapturing();
                    if (recorderManager.enabled) {
                        recorderManager.disable();
                        recorderManager.enabled = false;
                        // enabled is cleared before updateEnabledState is called, so the update
                        // sees the disabled state.
                        recorderManager.updateEnabledState();
                    }
                    CaptureThread cameraCapture = recorderManager.cameraState.processor;
                    // Previews are reset before joining the child threads. Each join loop retries
                    // until the thread is dead and swallows interrupts, so the calling thread
                    // blocks until every capture thread exits.
                    cameraCapture.resetPreviews();
                    for (Thread thread : (Set<Thread>) cameraCapture.childThreads) {
                        while (thread.isAlive()) {
                            try {
                                thread.join();
                            } catch (InterruptedException ignored) {}
                        }
                    }
                    // Joined threads are removed so a later destroy does not iterate over them
                    // again.
                    cameraCapture.childThreads.clear();
                    SensorCaptureThread sensorCapture = recorderManager.sensorState.captureThread;
                    // The stop is requested before the joins. Otherwise the sensor threads would
                    // not exit and the loop below would never finish.
                    sensorCapture.requestStop();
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
     * Does nothing while recorders are already enabled. The camera block is a labelled block:
     * success breaks out of it with cameraConfigured true, and every failure path falls to its
     * end, where cameraConfigured becomes false. The sensor side is then configured independently.
     * If both sides fail, one error is logged and the recorders are disabled. When started or
     * ready is false, it stops capturing and disables instead.
     */
    public final void configureRecorders()
    {
        RecorderManager recorderManager = this.recorderManager;
        if(started && ready)
        {
            if(!recorderManager.enabled) {
                recorderManager.enabled = true;
                // enabled is set and published before configuration begins. If both sides fail
                // later, disable() is called, but the flag is not changed.
                recorderManager.updateEnabledState();
                Log.d("RecorderManager", "ENABLE RECORDER");
                // A leftover enabledState is only logged, then replaced.
                if (recorderManager.enabledState != null) {
                    Log.e("RecorderManager", "Enabled state should be null when performing enable");
                }
                RecorderManager.EnabledState enabledState = new RecorderManager.EnabledState();
                recorderManager.enabledState = enabledState;
                CameraState cameraRecorder = recorderManager.cameraState;
                // Level labels used as prefixes in the log messages below.
                String noneValid = DebugLog.levelName(8);
                String configureWarn = DebugLog.levelName(7);
                // stopping holds whether video capture is enabled and hasTimestamp whether depth
                // capture is enabled. Both are cleared further down if no camera of that kind
                // survives selection.
                cameraRecorder.stopping = cameraRecorder.session.getBoolean(CaptureKey.CAPTURE_VIDEO_ENABLED);
                cameraRecorder.hasTimestamp = cameraRecorder.session.getBoolean(CaptureKey.CAPTURE_DEPTH_ENABLED);
                boolean cameraConfigured;
                configureCamera:
                {
                    // When neither is enabled, the block falls straight to cameraConfigured false
                    // without logging an error.
                    if (cameraRecorder.stopping || cameraRecorder.hasTimestamp) {
                        Activity activity = cameraRecorder.recorder.activityRef.get();
                        Activity currentActivity = cameraRecorder.recorder.activityRef.get();
                        StateSource recorderActivity;
                        if (currentActivity instanceof StateSource) {
                            recorderActivity = (StateSource) currentActivity;
                        } else {
                            recorderActivity = null;
                        }
                        String errorMessage;
                        // Both the activity and a StateSource are required. Anything else
                        // ends with a NULL_ACTIVITY error.
                        if (activity != null && recorderActivity != null) {
                            // getSensorInfo supplies the preview view. A TextureView maps to
                            // SurfaceTexture and anything else to SurfaceHolder. That class is
                            // then used to ask each camera for its supported preview output sizes.
                            View view = recorderActivity.getSensorInfo();
                            Class<?> previewClass;
                            if (view instanceof TextureView) {
                                previewClass = SurfaceTexture.class;
                            } else {
                                if (!(view instanceof SurfaceView)) {
                                    Log.w("CameraRecorder", "Unrecognised preview view class: " + view.getClass());
                                }
                                previewClass = SurfaceHolder.class;
                            }
                            cameraRecorder.cameraClass = previewClass;
                            Display display = DisplayUtils.getDisplay(activity);
                            // The display rotation in quarter turns is stored as the recorder's
                            // mode.
                            cameraRecorder.mode = Rotation.fromQuarterTurns(display.getRotation());
                            Point point = new Point();
                            display.getRealSize(point);
                            cameraRecorder.previewSize = new Size(point.x, point.y);
                            // A degenerate display size is clamped to at least 1 on each side. For
                            // example, 0x2400 becomes 1x2400, which keeps later divisions by the
                            // preview height non-zero.
                            if (cameraRecorder.previewSize.getWidth() < 1 || cameraRecorder.previewSize.getHeight() < 1) {
                                Log.println(Log.WARN, "RecorderManager",
                                        configureWarn + ": " + "Got bad display size: " + cameraRecorder.previewSize);
                                int width = Math.max(cameraRecorder.previewSize.getWidth(), 1);
                                int height = Math.max(cameraRecorder.previewSize.getHeight(), 1);
                                cameraRecorder.previewSize = new Size(width, height);
                            }

                            // Resolve the recording and preview sizes of every enabled video camera
                            cameraRecorder.outputSizes.clear();
                            if (cameraRecorder.stopping) {
                                for (CameraInfo2 camera : cameraRecorder.cameraInfo.videoChannels) {
                                    CameraState.CameraConfig config;
                                    // Each video camera has its own per-camera enabled setting,
                                    // looked up by a subkey built from the camera ID. Disabled
                                    // cameras get no config.
                                    if (cameraRecorder.session.getBoolean2(cameraRecorder.session.getBooleanSubkey(
                                            CaptureKey.CAPTURE_VIDEO_CHANNEL__ENABLED, camera.id))) {
                                        config = new CameraState.CameraConfig();
                                        Rotation sensorRotation = camera.sensorRotation;
                                        boolean swapDimensions;
                                        if (sensorRotation != Rotation.UNKNOWN) {
                                            int displayRotation = display.getRotation();
                                            boolean sensorUpright = sensorRotation == Rotation.UNROTATED
                                                    || sensorRotation == Rotation.INVERTED;
                                            boolean displayUpright = displayRotation == Surface.ROTATION_0
                                                    || displayRotation == Surface.ROTATION_180;
                                            // Width and height are swapped when the sensor and the
                                            // display differ in whether they are upright. For
                                            // example, an UNROTATED sensor with the display at
                                            // ROTATION_90 turns a 1080x2400 display into a
                                            // 2400x1080 preview size. An UNKNOWN sensor rotation
                                            // never swaps.
                                            swapDimensions = sensorUpright != displayUpright;
                                        } else {
                                            swapDimensions = false;
                                        }
                                        // supported records the swap. When the preview view is
                                        // sized later, the chosen preview size is swapped back for
                                        // the view.
                                        config.supported = swapDimensions;
                                        if (swapDimensions) {
                                            Size displaySize = cameraRecorder.previewSize;
                                            config.previewSize = new Size(displaySize.getHeight(), displaySize.getWidth());
                                        } else {
                                            config.previewSize = cameraRecorder.previewSize;
                                        }
                                        StreamConfigurationMap map = camera.characteristics.get(
                                                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                        // Without a stream configuration map the camera has no
                                        // known output sizes, so it is dropped.
                                        if (map == null) {
                                            Log.println(Log.WARN, "RecorderManager", configureWarn + ": "
                                                    + "Failed to retrieve a valid stream configuration map for camera "
                                                    + camera.id);
                                            config = null;
                                        } else {
                                            // Recording sizes come from the encoder-facing
                                            // MediaCodec outputs. Preview sizes come from the
                                            // preview class chosen earlier.
                                            Size[] recordSizes = map.getOutputSizes(MediaCodec.class);
                                            Size[] previewSizes = map.getOutputSizes(cameraRecorder.cameraClass);
                                            config.aspectRatio = cameraRecorder.session.getSerial(
                                                    CaptureKey.CAPTURE_VIDEO_ASPECT_RATIO, AspectRatio.class).ratio;
                                            // With no aspect ratio in the settings, the preview
                                            // size is used. For example, 2400x1080 gives about
                                            // 2.22.
                                            if (config.aspectRatio == null) {
                                                config.aspectRatio = new Rational(config.previewSize.getWidth(),
                                                        config.previewSize.getHeight());
                                            }
                                            // sensorOrientation holds the requested recording
                                            // height from the resolution setting. A value below 1
                                            // falls back to the tallest recording size. For
                                            // example, with sizes 1920x1080 and 3840x2160 it
                                            // becomes 2160.
                                            config.sensorOrientation = cameraRecorder.session.getSerial(
                                                    CaptureKey.CAPTURE_VIDEO_RESOLUTION, VideoResolution.class).height;
                                            if (config.sensorOrientation < 1) {
                                                // Default to the tallest supported recording size
                                                int maxHeight = 1;
                                                for (Size size : recordSizes) {
                                                    if (size.getHeight() > maxHeight) {
                                                        maxHeight = size.getHeight();
                                                    }
                                                }
                                                config.sensorOrientation = maxHeight;
                                            }
                                            float requestedHeight = config.sensorOrientation;
                                            // The width is derived from the aspect ratio. For
                                            // example, 16/9 times 1080 rounds to 1920, giving a
                                            // requested 1920x1080. A width of at least 1 is
                                            // enforced.
                                            int requestedWidth = Math.max(
                                                    Math.round(config.aspectRatio.floatValue() * requestedHeight), 1);
                                            config.videoSize = new Size(requestedWidth, config.sensorOrientation);
                                            // The FPS setting is used as a float with a floor of
                                            // 1.
                                            config.maxFps = Math.max(cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_FPS), 1.0F);
                                            Log.i("CameraRecorder", "Requested recording resolution for camera "
                                                    + camera.id + " is " + config.videoSize.getWidth() + "x"
                                                    + config.videoSize.getHeight() + " ("
                                                    + cameraRecorder.formatter.format(config.maxFps) + "fps)");

                                            // Closest supported recording size to the requested one
                                            int targetWidth = config.videoSize.getWidth();
                                            int targetHeight = config.videoSize.getHeight();
                                            Size recordSize = null;
                                            float bestRecordDifference = Float.POSITIVE_INFINITY;
                                            // Sizes with a non-positive side are skipped. The
                                            // first valid size is always taken. After that, only a
                                            // strictly smaller mismatch replaces it, so ties keep
                                            // the earlier size. With no valid size, recordSize
                                            // stays null.
                                            for (Size size : recordSizes) {
                                                int width = size.getWidth();
                                                int height = size.getHeight();
                                                if (width >= 1 && height >= 1) {
                                                    float difference = CameraState.computeMismatch(width, height,
                                                            targetWidth, targetHeight);
                                                    if (difference < bestRecordDifference || recordSize == null) {
                                                        bestRecordDifference = difference;
                                                        recordSize = size;
                                                    }
                                                }
                                            }
                                            // stillSize holds the chosen recording size and
                                            // pictureSize, set later, holds the preview size. The
                                            // builder and the preview sizing below read them under
                                            // these names.
                                            config.stillSize = recordSize;
                                            if (recordSize == null) {
                                                Log.println(Log.WARN, "RecorderManager", configureWarn + ": "
                                                        + "Failed to select a valid recording resolution for camera "
                                                        + camera.id);
                                                config = null;
                                            } else {
                                                int maxPreviewSetting = cameraRecorder.session.getSerial(
                                                        CaptureKey.CAPTURE_VIDEO_MAX_PREVIEW_SIZE,
                                                        VideoMaxResolution.class).maxHeight;
                                                Size selectedRecordSize = config.stillSize;
                                                Size viewSize = config.previewSize;
                                                // The maximum preview setting is floored at 1, so
                                                // the short-side test below always has a positive
                                                // bound.
                                                int maxPreviewSize = Math.max(maxPreviewSetting, 1);
                                                float recordAspect = (float) selectedRecordSize.getWidth()
                                                        / selectedRecordSize.getHeight();
                                                float recordWidth = selectedRecordSize.getWidth();
                                                float recordHeight = selectedRecordSize.getHeight();
                                                float viewWidth = viewSize.getWidth();
                                                float viewHeight = viewSize.getHeight();
                                                boolean widerThanView = recordWidth > viewWidth;
                                                boolean tallerThanView = recordHeight > viewHeight;
                                                // When the recording size exceeds the view on both
                                                // axes, the more constraining axis is chosen. For
                                                // example, record 3840x2160 in view 2400x1080 gives
                                                // 1080*3840 = 4,147,200, which is less than
                                                // 2400*2160 = 5,184,000. So it is fitted by height
                                                // to 1920x1080.
                                                if (widerThanView && tallerThanView
                                                        && viewHeight * recordWidth < viewWidth * recordHeight) {
                                                    widerThanView = false;
                                                }
                                                // Recording size scaled down to fit into the view
                                                SizeF fittedSize;
                                                // A size wider than the view is fitted by width. For
                                                // example, 1920x1080 in a 1080x2400 view becomes
                                                // 1080x607.5. A size that is not larger on either
                                                // axis is kept as it is.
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
                                                        // Each gate skips a size that lacks a property the
                                                        // current best already has, so the best only ever
                                                        // gains properties. A later size that has a property
                                                        // the best lacks, but lacks another property the
                                                        // best has, is skipped.
                                                        if (!bestWithinRecord || withinRecord) {
                                                            // The aspect error is folded to be at least 1 and
                                                            // must be at most 1.03, meaning within 3 percent.
                                                            // For example, 1440x1080 against 16:9 gives 0.75,
                                                            // which folds to 1.33 and does not match.
                                                            float aspectError = (float) width / height / recordAspect;
                                                            if (aspectError < 1.0F) {
                                                                aspectError = 1.0F / aspectError;
                                                            }
                                                            boolean aspectMatch = aspectError <= 1.03F;
                                                            if (!bestAspectMatch || aspectMatch) {
                                                                boolean withinView = width <= viewSize.getWidth()
                                                                        && height <= viewSize.getHeight();
                                                                if (!bestWithinView || withinView) {
                                                                    // Only the short side is compared with the maximum.
                                                                    // For example, 1920x1080 passes a maximum of 1080.
                                                                    boolean withinMax = Math.min(width, height) <= maxPreviewSize;
                                                                    if (!bestWithinMax || withinMax) {
                                                                        float difference = CameraState.computeMismatch(
                                                                                width, height,
                                                                                fittedSize.getWidth(), fittedSize.getHeight());
                                                                        // Because of the gates, a candidate whose flags
                                                                        // differ from the best's can only have gained a
                                                                        // property, so it replaces the best. With equal
                                                                        // flags, only a smaller mismatch against the fitted
                                                                        // size replaces it.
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
                                                config.pictureSize = previewSize;
                                                // A camera with no usable preview size is dropped
                                                // together with its recording choice.
                                                if (previewSize == null) {
                                                    Log.println(Log.WARN, "RecorderManager", configureWarn + ": "
                                                            + "Failed to select a valid preview resolution for camera "
                                                            + camera.id);
                                                    config = null;
                                                }
                                            }
                                        }
                                    } else {
                                        config = null;
                                    }
                                    if (config != null) {
                                        cameraRecorder.outputSizes.put(camera, config);
                                    }
                                }
                            }

                            // Depth cameras need no size selection. Each enabled depth channel
                            // gets an empty marker entry.
                            cameraRecorder.frameSizes.clear();
                            if (cameraRecorder.hasTimestamp) {
                                for (CameraInfo2 camera : cameraRecorder.cameraInfo.depthChannels) {
                                    CameraState.Marker depthConfig;
                                    if (!cameraRecorder.session.getBoolean2(cameraRecorder.session.getBooleanSubkey(
                                            CaptureKey.CAPTURE_DEPTH_CHANNEL__ENABLED, camera.id))) {
                                        depthConfig = null;
                                    } else {
                                        depthConfig = new CameraState.Marker();
                                    }
                                    if (depthConfig != null) {
                                        cameraRecorder.frameSizes.put(camera, depthConfig);
                                    }
                                }
                            }

                            // Assign every video camera to a session camera it can be opened through
                            Map<String, Set<CameraInfo2>> sessionAssignments = new HashMap<>();
                            // Each surviving video camera starts with a copy of its concurrentIds
                            // as candidate session IDs. Pruning the copy leaves the camera's own
                            // set untouched.
                            LinkedHashMap<CameraInfo2, Set<String>> candidates = new LinkedHashMap<>();
                            for (CameraInfo2 camera : cameraRecorder.outputSizes.keySet()) {
                                Set<String> sessionCameraIds = camera.concurrentIds;
                                candidates.put(camera, new HashSet<>(sessionCameraIds));
                            }
                            Map<String, Set<CameraInfo2>> candidatesBySession = new LinkedHashMap<>();
                            // The loop repeats until no candidates remain. In each pass, a camera
                            // with no candidates is dropped from outputSizes, and a camera with
                            // exactly one candidate is assigned to it. The first assignment to a
                            // session calls pruneConflicts, whose boolean result triggers another
                            // pass.
                            while (true) {
                                // An explicit iterator is needed so entries can be removed during
                                // the pass without a ConcurrentModificationException.
                                Iterator<Map.Entry<CameraInfo2, Set<String>>> iterator = candidates.entrySet().iterator();
                                boolean changed = false;
                                while (iterator.hasNext()) {
                                    Map.Entry<CameraInfo2, Set<String>> entry = iterator.next();
                                    CameraInfo2 key = entry.getKey();
                                    Set<String> value = entry.getValue();
                                    if (value.isEmpty()) {
                                        Log.w("CameraRecorder", "Ignoring camera " + key.id
                                                + " as no compatible session camera could be selected for it");
                                        // Removing the camera from outputSizes as well means it
                                        // gets no physical config and is ignored when the session
                                        // configs are built.
                                        cameraRecorder.outputSizes.remove(key);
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
                                            changed |= cameraRecorder.pruneConflicts(candidates, sessionId);
                                        }
                                    }
                                }
                                if (changed) {
                                    continue;
                                }
                                // If a pass changed nothing but candidates remain, tie-breaks are
                                // applied: session IDs offered by two or more cameras first, then
                                // a camera's own ID, then the lowest ID.
                                if (!candidates.isEmpty()) {
                                    // The reverse index from session ID to cameras is rebuilt from
                                    // scratch for each tie-break round.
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
                                            assignedShared |= cameraRecorder.pruneConflicts(candidates, entry.getKey());
                                        }
                                    }
                                    if (!assignedShared) {
                                        // Then cameras that can be opened directly
                                        boolean assignedSelf = false;
                                        for (Map.Entry<CameraInfo2, Set<String>> entry : candidates.entrySet()) {
                                            CameraInfo2 key = entry.getKey();
                                            if (entry.getValue().contains(key.id)) {
                                                assignedSelf |= cameraRecorder.pruneConflicts(candidates, key.id);
                                            }
                                        }
                                        if (!assignedSelf) {
                                            // Otherwise fall back to the lowest session camera ID
                                            for (Map.Entry<CameraInfo2, Set<String>> entry : candidates.entrySet()) {
                                                // Collections.min compares the IDs as strings. For
                                                // example, "10" sorts before "2".
                                                cameraRecorder.pruneConflicts(candidates,
                                                        Collections.min(entry.getValue()));
                                            }
                                        }
                                    }
                                    if (!candidates.isEmpty()) {
                                        continue;
                                    }
                                }
                                break;
                            }

                            // If every video camera was dropped, video capture is switched off.
                            // The same happens to depth capture when no depth camera remains.
                            if (cameraRecorder.outputSizes.isEmpty()) {
                                cameraRecorder.stopping = false;
                            }
                            if (cameraRecorder.frameSizes.isEmpty()) {
                                cameraRecorder.hasTimestamp = false;
                            }
                            // The failure checks run in order: no cameras selected, then a missing
                            // CAMERA permission. Only after both pass is the capture config built.
                            if (!cameraRecorder.stopping && !cameraRecorder.hasTimestamp) {
                                errorMessage = noneValid + ": " + "No camera(s) are selected for capture in the settings";
                            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                errorMessage = DebugLog.levelName(9) + ": "
                                        + "Cannot configure camera recorder as CAMERA permission is not granted";
                            } else {
                                // Settings are stored as scaled integers. For example, a bitrate
                                // scaler of 150 becomes 1.5, an exposure bias of -5 becomes -0.5,
                                // and an exposure time of 10 becomes 1,000,000 after the
                                // multiplication.
                                float bitrateScale = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_BITRATE_SCALER) / 100.0F;
                                boolean useOis = cameraRecorder.session.getBoolean(CaptureKey.CAPTURE_VIDEO_USE_OIS);
                                boolean useEis = cameraRecorder.session.getBoolean(CaptureKey.CAPTURE_VIDEO_USE_EIS);
                                ExposureMode exposureMode = cameraRecorder.session.getSerial(
                                        CaptureKey.CAPTURE_VIDEO_EXPOSURE_MODE, ExposureMode.class);
                                float exposureBias = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_BIAS) / 10.0F;
                                long exposureTimeLow = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_LOW) * 100000L;
                                long exposureTimeNominal = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_NOM) * 100000L;
                                long exposureTimeMax = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TIME_MAX) * 100000L;
                                int sensitivityNominal = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_NOM);
                                int sensitivityMax = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_MAX);
                                int sensitivityBoostNominal = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_NOM);
                                int sensitivityBoostMax = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_SENSITIVITY_BOOST_MAX);
                                float exposureTolerance = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_EXPOSURE_TOL) / 100.0F;
                                boolean manualFocus = cameraRecorder.session.getBoolean(CaptureKey.CAPTURE_VIDEO_MANUAL_FOCUS);
                                float focusDistance = cameraRecorder.session.getInt(CaptureKey.CAPTURE_VIDEO_FOCUS_DISTANCE) / 100.0F;
                                boolean manualWhiteBalance = cameraRecorder.session.getBoolean(CaptureKey.CAPTURE_VIDEO_MANUAL_WHITE_BALANCE);
                                WhiteBalance whiteBalanceMode = cameraRecorder.session.getSerial(
                                        CaptureKey.CAPTURE_VIDEO_WHITE_BALANCE_MODE, WhiteBalance.class);
                                ArrayList<SessionCaptureConfig> sessionCameras = new ArrayList<>();
                                // SessionCameras are built in videoChannels order, looking up
                                // assignments by each camera's own ID. Only session IDs that are
                                // themselves video camera IDs produce a SessionCamera, and only
                                // their assigned configs become PhysicalCameras.
                                for (CameraInfo2 camera : cameraRecorder.cameraInfo.videoChannels) {
                                    Set<CameraInfo2> assigned = sessionAssignments.get(camera.id);
                                    if (assigned == null) {
                                        continue;
                                    }
                                    ArrayList<PhysicalCaptureConfig> physicalCameras = new ArrayList<>();
                                    for (Map.Entry<CameraInfo2, CameraState.CameraConfig> entry : cameraRecorder.outputSizes.entrySet()) {
                                        CameraInfo2 key = entry.getKey();
                                        if (assigned.contains(key)) {
                                            CameraState.CameraConfig value = entry.getValue();
                                            // Every physical config built in this call shares the
                                            // same session-wide settings. Only the camera, its
                                            // recording and preview sizes and its frame rate
                                            // differ between them.
                                            PhysicalCaptureConfig.Builder builder = new PhysicalCaptureConfig.Builder(key,
                                                    value.stillSize, value.pictureSize);
                                            builder.targetHeight = 288;
                                            builder.frameRate = value.maxFps;
                                            builder.zoom = bitrateScale;
                                            builder.autoFocus = useOis;
                                            builder.stabilization = useEis;
                                            builder.encodingQuality = exposureMode;
                                            builder.minExposure = exposureBias;
                                            builder.maxExposure = 0.0F;
                                            builder.minBitrate = exposureTimeLow;
                                            builder.targetBitrate = exposureTimeNominal;
                                            builder.maxBitrate = exposureTimeMax;
                                            builder.minHeight = sensitivityNominal;
                                            builder.maxHeight = sensitivityMax;
                                            builder.minWidth = sensitivityBoostNominal;
                                            builder.maxWidth = sensitivityBoostMax;
                                            builder.threshold = exposureTolerance;
                                            builder.flashEnabled = manualFocus;
                                            builder.scale = focusDistance;
                                            builder.nightMode = manualWhiteBalance;
                                            builder.flashMode = whiteBalanceMode;
                                            physicalCameras.add(new PhysicalCaptureConfig(builder));
                                        }
                                    }
                                    SessionCaptureConfig.Builder sessionCameraBuilder = new SessionCaptureConfig.Builder(camera, physicalCameras);
                                    sessionCameras.add(new SessionCaptureConfig(sessionCameraBuilder));
                                }
                                VibrationMode audioRestriction = cameraRecorder.session.getSerial(
                                        CaptureKey.CAPTURE_CAMERA_AUDIO_RESTRICTION, VibrationMode.class);
                                // The camera-wide config wraps every session config. Its
                                // captureOption comes from the audio restriction setting.
                                CameraCaptureConfig.Builder sessionBuilder = new CameraCaptureConfig.Builder(sessionCameras);
                                sessionBuilder.captureOption = audioRestriction;
                                cameraRecorder.frameRequest = new CameraCaptureConfig(sessionBuilder);
                                // Success needs at least one session config and at least one
                                // physical config. Otherwise the code falls to the "No valid
                                // cameras" error.
                                if (!cameraRecorder.frameRequest.sessionConfigs.isEmpty() && !cameraRecorder.frameRequest.physicalCameraConfigs.isEmpty()) {
                                    for (SessionCaptureConfig sessionCamera : cameraRecorder.frameRequest.sessionConfigs) {
                                        Log.i("CameraRecorder", "Configured session camera: ID " + sessionCamera.camera.id
                                                + (sessionCamera == cameraRecorder.frameRequest.primarySessionConfig ? " (MAIN)" : ""));
                                        for (PhysicalCaptureConfig physicalCamera : sessionCamera.physicalConfigs) {
                                            Log.i("CameraRecorder", "Configured physical camera: ID "
                                                    + physicalCamera.camera.id + ", Record " + physicalCamera.previewSize
                                                    + ", Preview " + physicalCamera.captureSize
                                                    + (physicalCamera == sessionCamera.primaryPhysicalConfig ? " (MAIN)" : ""));
                                        }
                                    }
                                    if (view instanceof CameraPreviewView) {
                                        CameraPreviewView previewView = (CameraPreviewView) view;
                                        CameraState.CameraConfig previewConfig =
                                                cameraRecorder.outputSizes.get(cameraRecorder.frameRequest.primaryPhysicalConfig.camera);
                                        Size size;
                                        // If the primary camera's sizes were swapped for the
                                        // display, the preview size is swapped back for the view.
                                        // For example, 1920x1080 becomes 1080x1920.
                                        if (previewConfig != null && previewConfig.supported) {
                                            Size previewSize = cameraRecorder.frameRequest.primaryPhysicalConfig.captureSize;
                                            size = new Size(previewSize.getHeight(), previewSize.getWidth());
                                        } else {
                                            size = cameraRecorder.frameRequest.primaryPhysicalConfig.captureSize;
                                        }
                                        previewView.setPreviewSize(size);
                                    }
                                    CaptureThread captureManager = cameraRecorder.processor;
                                    // The preview is tied to the camera of the primary physical
                                    // config.
                                    String previewCameraId = cameraRecorder.frameRequest.primaryPhysicalConfig.camera.id;
                                    // If the capture thread is not running, the preview is queued
                                    // in physicalPreviewViews. Otherwise an existing target is
                                    // pointed at the new camera, or a new target is added.
                                    if (!captureManager.hasPendingPreview) {
                                        captureManager.physicalPreviewViews.put(view, previewCameraId);
                                    } else {
                                        CaptureThread.SurfaceInfo target = (CaptureThread.SurfaceInfo) captureManager.surfaceInfos.get(view);
                                        if (target != null) {
                                            target.updatePhysicalCamera(previewCameraId);
                                        } else {
                                            captureManager.addPreviewView(view, previewCameraId, captureManager.currentConfig, true);
                                        }
                                    }
                                    CaptureThread threadManager = cameraRecorder.processor;
                                    CameraCaptureConfig session = cameraRecorder.frameRequest;
                                    // Any previous thread is stopped first. The wait then blocks
                                    // until the manager clears threadRunning and notifies on its
                                    // own monitor. Interrupts are ignored and waiting continues.
                                    threadManager.resetPreviews();
                                    long threadId;
                                    synchronized (threadManager) {
                                        // Wait until a previously started thread has finished starting
                                        while (threadManager.threadRunning) {
                                            try {
                                                threadManager.wait();
                                            } catch (InterruptedException ignored) {}
                                        }
                                        // These fields are set while holding the same monitor that
                                        // the threadRunning wait uses.
                                        threadManager.hasPendingPreview = true;
                                        threadManager.currentConfig = session;
                                        threadManager.pendingConfig = session;
                                        threadManager.pendingPreviewConfig = threadManager.recreatePreviewSurfaces();
                                        // threadId only grows, so each started thread gets a new
                                        // ID, which is also stored on the recorder.
                                        threadId = threadManager.threadId + 1L;
                                        threadManager.threadId = threadId;
                                        threadManager.threadRunning = true;
                                    }
                                    Log.i("CameraCaptureThread", "Starting camera capture thread ID " + threadId);
                                    // The thread is added to childThreads before it starts, so
                                    // ON_DESTROY joins it. The uncaught exception handler is also
                                    // set before start.
                                    Thread thread = new Thread(threadManager.threadRunner, "CameraCaptureThread");
                                    threadManager.childThreads.add(thread);
                                    thread.setUncaughtExceptionHandler(threadManager.uncaughtHandler);
                                    thread.start();
                                    threadManager.onThreadStarted();
                                    // The recorder keeps the ID of the thread it started.
                                    cameraRecorder.captureThreadId = threadId;
                                    cameraConfigured = true;
                                    // initialized lets ON_RESUME arm the camera recorder.
                                    cameraRecorder.initialized = true;
                                    break configureCamera;
                                }
                                // Reached when the built config has no session or no physical
                                // configs.
                                errorMessage = noneValid + ": "
                                        + "No valid cameras were able to be resolved for the capture configuration";
                            }
                        } else {
                            // Reached when the activity is gone or does not implement StateSource.
                            errorMessage = DebugLog.levelName(1) + ": "
                                    + "Cannot configure camera recorder without a valid recorder activity";
                        }
                        // Every camera error path inside the enabled check logs exactly one of the
                        // messages built above.
                        Log.println(Log.ERROR, "RecorderManager", errorMessage);
                    }
                    // Reached by every path that did not break out of the labelled block.
                    cameraConfigured = false;
                }
                enabledState.cameraConfigured = cameraConfigured;

                RecorderManager.EnabledState sensorState = recorderManager.enabledState;
                SensorRecorder sensorRecorder = recorderManager.sensorState;
                LogEvent error = null;
                // Reads the stream settings, builds the sensor config and starts the sensor capture
                // thread. With no channels and no location, no sensor thread is started and the
                // sensor side counts as not configured.
                boolean sensorConfigured = sensorRecorder.startCapture();
                sensorState.sensorConfigured = sensorConfigured;
                RecorderManager.EnabledState resultState = recorderManager.enabledState;
                // Configuration counts as failed only if both sides failed. One configured side
                // keeps the recorders enabled.
                if (!resultState.cameraConfigured && !resultState.sensorConfigured) {
                    error = new LogEvent("All recorders failed to configure", 2);
                }
                if (error != null) {
                    recorderManager.logEvent(error);
                    // After a total failure the error is logged first, then the recorders are
                    // disabled.
                    recorderManager.disable();
                }
            }
        }
        else
        {
            // Runs whenever started or ready is false. Capturing is stopped before the recorders
            // are disabled.
            recorderManager.stopCapturing();
            if(recorderManager.enabled) {
                recorderManager.disable();
                recorderManager.enabled = false;
                // Called after enabled is cleared, matching the order in ON_DESTROY.
                recorderManager.updateEnabledState();
            }
        }
    }

    /**
     * Events without a loaded sample ID are skipped. Sounds play at full volume on both channels,
     * with priority 1, no looping and normal speed.
     */
    public final void playSound(SoundEvent event) {
        Integer soundId = soundIds.get(event);

        // Play the sound
        if(soundId != null) soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Has an effect only after ON_CREATE has set rotation. With a lock set, the tracker is pinned
     * to the current rotation plus the lock angle. With no lock, it is freed while resumed and not
     * recording, and frozen otherwise. The unlocked branch waits for the first resume.
     */
    public final void applyOrientationLock() {
        // Set orientation lock if needed
        OrientationLock lock = settings.getSerial(CaptureKey.CAPTURE_ORIENTATION_LOCK, OrientationLock.class);
        if(lock != OrientationLock.NOT_LOCKED) {
            Rotation currentRotation = rotation;
            // Before ON_CREATE there is no rotation to lock against, so the call does nothing.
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

                // Re-applied only if the tracker is not yet paused or the target changed. The
                // tracker is briefly unpaused so updateOrientation can take the new
                // sensorRotation. It is then paused again and observers are notified with false.
                if(!orientationController.paused || orientationController.sensorRotation != targetRotation) {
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
                // Freeing the orientation clears the forced sensorRotation and notifies observers
                // with true. It only happens if the tracker was paused.
                if(orientationController.paused) {
                    orientationController.paused = false;
                    orientationController.sensorRotation = null;
                    orientationController.updateObservers(true);
                }
            }
            else {
                // Freezing records the current orientation before pausing, so observers keep the
                // last orientation.
                if(!orientationController.paused) {
                    orientationController.updateOrientation();
                    orientationController.paused = true;
                    orientationController.updateObservers(false);
                }
            }
        }
    }

    /**
     * Keys of soundIds. One sample is loaded for each value.
     */
    public enum SoundEvent {
        RECORDING_START,
        RECORDING_STOP
    }

    /**
     * Holds its own reference to the pool, so the delayed release still works after the view model
     * has been cleared. It runs on the handler's looper.
     */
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
     * Holds a list of margins in strictly falling total order, always ending with PageMargin.EMPTY
     * or another zero-sum margin. valid tells apart the default instance from one built from
     * actual margin data.
     */
    public static class MarginSet{
        public final List<PageMargin> margins;
        public final boolean valid;
        /**
         * The default set holds only EMPTY and is marked invalid.
         */
        public MarginSet(){
            this.margins = Collections.singletonList(PageMargin.EMPTY);
            this.valid = false;
        }
        /**
         * Keeps only margins with non-negative top, bottom and sum whose sum is strictly below the
         * last kept one. Example: sums 30, 10, 16, 0 keep 30, 10 and 0, and nothing is appended.
         * Input (4,4) gives (4,4) followed by EMPTY. An empty array gives just EMPTY but is valid.
         */
        public MarginSet(PageMargin[] sets){
            List<PageMargin> marginList = new ArrayList<>();
            PageMargin current = null;
            for(PageMargin margin : sets){
                // A margin with the same sum as the last kept one is dropped, so duplicates never
                // appear. The sum check also rejects pairs whose addition overflowed to a negative
                // value.
                if(margin.top >= 0 && margin.bottom >= 0 && margin.sum >= 0 && (current == null || margin.sum < current.sum)){
                    marginList.add(margin);
                    current = margin;
                }
            }
            // EMPTY is appended unless the last kept margin already sums to zero, so the list
            // always ends at a zero total.
            if(current == null || current.sum != 0) marginList.add(PageMargin.EMPTY);
            this.margins = Collections.unmodifiableList(marginList);
            valid = true;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MarginSet marginSet = (MarginSet) o;

            // valid is part of equality, so the default set and a set built from an empty array
            // are unequal even though both lists hold only EMPTY.
            if (valid != marginSet.valid) return false;
            return Objects.equals(margins, marginSet.margins);
        }
        @Override
        public int hashCode() {
            return Objects.hash(margins, valid);
        }
    }

    /**
     * A pair of top and bottom values with their precomputed sum. MarginSet uses the sum to order
     * and filter margins.
     */
    public static class PageMargin {
        /**
         * Shared zero margin that ends every MarginSet list not already ending in a zero-sum
         * margin.
         */
        public static final PageMargin EMPTY = new PageMargin(0, 0);

        public final int top;
        public final int bottom;
        public final int sum;

        public PageMargin(int top, int bottom){
            this.top = top;
            this.bottom = bottom;
            // Plain int addition, so large inputs can overflow. For example, Integer.MAX_VALUE
            // plus 1 gives a negative sum, which MarginSet rejects.
            this.sum = top + bottom;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PageMargin that = (PageMargin) o;

            // sum is left out of equality because it follows from top and bottom. hashCode matches
            // this.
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
