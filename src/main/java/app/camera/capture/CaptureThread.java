/*
 * Runs a camera capture worker thread and keeps its state in step with the thread that creates
 * this object. ThreadRunner builds a ConfigureController from the pending config on the worker,
 * and MessageHandler serves requests there. ResultHandler and updateTask run on the creating
 * thread's Looper. The worker receives numbered messages for preview configs, surface omit
 * requests, capture actions, stop and exit, while ResultHandler takes thread results and stream
 * timestamps. Replacing a surface the worker may still draw into waits until the worker adds the
 * omit request id to completedRequestIds under this object's lock. Copied TextureView frames are
 * paired with stream timestamps for exposure control.
 */
package app.camera.capture;

import app.util.ErrorFormatter;

import app.capture.config.CameraCaptureConfig;
import app.capture.config.CameraRecordConfig;
import app.capture.config.PhysicalCaptureConfig;
import app.camera.exposure.ExposureController;
import app.camera.sensor.CaptureSensorLiveData;
import app.camera.sensor.FrameStages;
import app.camera.sensor.OutputHandler;
import app.camera.sensor.ResultStages;
import app.hardware.CameraInfo2;
import app.media.MediaWriterThread;
import app.util2.CollectionClasses;
import app.util2.Rotation;

import app.util.HandlerUtils;
import androidx.core.os.ExecutorCompat;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

public final class CaptureThread {
    /**
     * Result code of the current run, copied into ThreadResult at termination: ThreadRunner sets 0
     * when it starts, the uncaught exception handler sets 2 and a failed configuration sets 3.
     * errorMessage holds the matching text, or null.
     */
    public int errorCode;
    public String errorMessage;
    public final CaptureSensorLiveData sensorLiveData;
    public final ThreadRunner threadRunner;
    public final UncaughtHandler uncaughtHandler;
    public final ResultHandler handler;
    /**
     * Handler on the worker's Looper. It is non-null only between ThreadRunner publishing it under
     * the lock and onThreadTerminated clearing it, and isControllerReady waits on that change.
     */
    public MessageHandler messageHandler;
    public Executor looperHandle;
    public long threadId;
    public boolean threadRunning;
    /**
     * Handed over to ThreadRunner, which reads both configs under the lock and sets them to null,
     * so each run consumes them once.
     */
    public CameraCaptureConfig pendingConfig;
    public SurfaceLabels pendingPreviewConfig;
    /**
     * Ids of omit requests the worker has confirmed. The worker writes them and the creating side
     * reads them, so every access takes this object's lock, and each add calls notifyAll to wake
     * waiters.
     */
    public final HashSet completedRequestIds;
    public boolean hasPendingPreview;
    /**
     * Thread objects whose dead entries are pruned whenever a thread result arrives or
     * onThreadStarted runs.
     */
    public final HashSet childThreads;
    public CameraCaptureConfig currentConfig;
    /**
     * Highest thread id whose result has been reported. A result for a larger id makes every id in
     * between count as a failure.
     */
    public long lastCompletedId;
    public CaptureListener listener;
    /**
     * Maps each preview view to its physical camera id so recreatePreviewSurfaces can build the
     * records again. surfaceInfos maps each view to its live SurfaceInfo.
     */
    public final HashMap physicalPreviewViews;
    public final HashMap surfaceInfos;
    /**
     * Source of omit request ids. It is incremented before use, so the first id is 1 and -1 stays
     * free to mean no request.
     */
    public long requestCounter;
    public ConfigureController controller;
    public final HashSet pendingChildThreads;
    /**
     * Lives across runs. ThreadRunner resets it and fills it with each new controller's handlers.
     */
    public final RepeatingUpdater repeatingUpdater;
    // The one preview update task, so that it can be cancelled and is queued at most once
    public final Runnable updateTask = this::updatePreviews;

    /**
     * Must run on a thread that has a Looper, because ResultHandler binds to Looper.myLooper() and
     * Objects.requireNonNull throws otherwise. That thread then receives thread results and runs
     * updateTask.
     */
    public CaptureThread() {
        this.sensorLiveData = new CaptureSensorLiveData();
        this.threadRunner = new ThreadRunner(this);
        this.uncaughtHandler = new UncaughtHandler(this);
        this.handler = new ResultHandler(this);
        this.messageHandler = null;
        this.looperHandle = null;
        this.threadId = 0L;
        this.threadRunning = false;
        this.pendingConfig = null;
        this.pendingPreviewConfig = null;
        this.completedRequestIds = new HashSet();
        this.hasPendingPreview = false;
        this.childThreads = new HashSet();
        this.currentConfig = null;
        this.lastCompletedId = 0L;
        this.listener = null;
        this.physicalPreviewViews = new HashMap();
        this.surfaceInfos = new HashMap();
        this.requestCounter = 0L;
        this.controller = null;
        this.pendingChildThreads = new HashSet();
        this.repeatingUpdater = new RepeatingUpdater();
    }

    /**
     * Drops a request id once its record no longer waits on it, so the completed set does not keep
     * stale ids. -1 stands for no request and returns without taking the lock.
     */
    public static void removeRequestId(CaptureThread outer, long id) {
        if (id != -1L) {
            synchronized(outer) {
                outer.completedRequestIds.remove(id);
            }
        }
    }

    /**
     * Identity hash in hex, used only to name a surface in log lines. Two surfaces can share a
     * value.
     */
    public static String surfaceId(Surface surface) {
        return Integer.toHexString(System.identityHashCode(surface));
    }

    /** Blocks until the capture thread has either published its message handler or stopped running. */
    public final boolean isControllerReady() {
        // The lock is the one that ThreadRunner and onThreadTerminated notify on. An interrupt is
        // swallowed and the wait resumes, so the caller blocks for as long as the worker runs
        // without a handler.
        synchronized(this) {
            while(this.messageHandler == null && this.threadRunning) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {
                }
            }

            // True only when a handler exists and the worker still runs. After termination both
            // have been cleared, so the call returns false at once.
            return this.messageHandler != null && this.threadRunning;
        }
    }

    /**
     * Detaches the current controller and does nothing when none is set. Trackers are reset and
     * their state posted once. The controller's pendingSessions writer threads then move into
     * pendingChildThreads, so joinChildThreads can stop them after the controller is gone.
     */
    public final void releaseController() {
        if (this.controller != null) {
            this.repeatingUpdater.resetTrackers(true);
            ConfigureController controller = this.controller;
            Set pendingChildThreads = this.pendingChildThreads;
            controller.pruneSessions();
            controller.collectSessions();
            HashSet writerThreads = controller.pendingSessions;
            // Moving and then clearing keeps each writer thread in only one of the two sets.
            pendingChildThreads.addAll(writerThreads);
            writerThreads.clear();
            this.controller = null;
        }
    }

    /**
     * Closes the controller's sessions, if any, then stops and joins each writer thread that
     * releaseController collected and detaches its listener. An exception ends the pass and is
     * only logged, so writer threads not yet reached stay in the set for a later call.
     */
    public final void joinChildThreads() {
        try {
            ConfigureController controller = this.controller;
            if (controller != null) {
                controller.closeSessions();
            }

            Iterator iterator = this.pendingChildThreads.iterator();

            while(iterator.hasNext()) {
                MediaWriterThread thread = (MediaWriterThread)iterator.next();
                thread.stopAndJoin();
                thread.listener = null;
                iterator.remove();
            }
        } catch (Exception e) {
            Log.w("CameraCaptureThread", "Attempt to join all child threads within the camera capture thread resulted in " + ErrorFormatter.describe(e));
        }

    }

    /**
     * Runs on the worker, from message 1 or right after configuration. A config that is not
     * enabled, meaning some preview record has neither a surface nor a known failure, is ignored
     * entirely and the current surfaces stay.
     */
    public final void setPreviewSurfaces(SurfaceLabels labels) {
        if (labels == null) {
            Log.e("CameraCaptureThread", "Set preview surfaces got null preview surface config");
        } else if (labels.enabled) {
            ConfigureController controller = this.controller;
            Map surfaceLabels = labels.labels;
            Log.i("ConfigureController", "Got new preview config containing " + surfaceLabels.size() + " preview surfaces");
            // Groups the surfaces by physical camera id, so one camera may get several surfaces.
            // Entries with a null surface or a null id are dropped with a warning.
            HashMap surfacesByCamera = new HashMap();
            for (Map.Entry entry : (Set<Map.Entry>) surfaceLabels.entrySet()) {
                Surface surface = (Surface) entry.getKey();
                String cameraId = (String) entry.getValue();
                if (surface != null && cameraId != null) {
                    Set surfaces = (Set) surfacesByCamera.get(cameraId);
                    if (surfaces == null) {
                        surfaces = new HashSet();
                        surfacesByCamera.put(cameraId, surfaces);
                    }
                    surfaces.add(surface);
                    continue;
                }
                Log.w("ConfigureController", "Ignoring null entry in preview surface configuration map");
            }

            LinkedHashMap sessions = controller.cameraControllers;
            HashSet omittedSurfaces = controller.omittedSurfaces;
            boolean changed = false;
            // changed accumulates across all physical controllers. Once any controller had an
            // omitted surface among its pending surfaces, or gets a different set, it stays true
            // for the rest of the loop.
            for (CameraSession session : (Collection<CameraSession>) sessions.values()) {
                for (PhysicalCameraController physical : (Collection<PhysicalCameraController>) session.writerSurfaceControllers.values()) {
                    boolean touchesOmitted = changed | !Collections.disjoint(physical.pendingSurfaces, omittedSurfaces);
                    // A camera absent from the new config gets the shared empty set, which clears
                    // its pending surfaces. Objects.equals compares contents, so an unchanged set
                    // does not count as a change.
                    Set surfaces = (Set) surfacesByCamera.getOrDefault(physical.cameraId, Collections.emptySet());
                    boolean equal = Objects.equals(surfaces, physical.pendingSurfaces);
                    // Wrap in an unmodifiable view unless the set already is one
                    if (surfaces != null && surfaces != Collections.EMPTY_SET
                            && !CollectionClasses.unmodifiableCollectionClass.isInstance(surfaces)
                            && !CollectionClasses.unmodifiableSetClass.isInstance(surfaces)) {
                        surfaces = Collections.unmodifiableSet(surfaces);
                    }
                    physical.pendingSurfaces = surfaces;
                    changed = touchesOmitted | !equal;
                }
            }

            // Omitted surfaces are forgotten only after the comparison above, because a controller
            // that still held one must be reconfigured.
            controller.releaseSurfaces();
            omittedSurfaces.clear();
            // On any change the permit condition is reset first. Then each session is reset if its
            // capture session controller is enabled, and otherwise it enters its base level.
            if (changed) {
                controller.permitSessionsCondition.reset();
                for (CameraSession session : (Collection<CameraSession>) sessions.values()) {
                    boolean active = session.captureSessionController.isEnabled();
                    if (active) {
                        session.captureSessionController.reset();
                        continue;
                    }
                    session.captureSessionController.enterBase();
                }
            }
            controller.completeFlag.updateState(true);
        }
    }

    /**
     * A null message defaults to "Success" for code 0 and "Failure" otherwise.
     */
    public final void reportThreadResult(long threadId, int code, String message) {
        if (message == null) {
            message = code == 0 ? "Success" : "Failure";
        }

        // Code 0 logs at INFO and any other code at ERROR, for example code 2 after an uncaught
        // exception.
        int logLevel = code == 0 ? Log.INFO : Log.ERROR;
        StringBuilder sb = new StringBuilder("Camera capture thread ID ");
        sb.append(threadId);
        sb.append(" resulted in code ");
        sb.append(code);
        sb.append(": ");
        sb.append(message);
        Log.println(logLevel, "CameraCaptureThread", sb.toString());
        CaptureListener listener = this.listener;
        // The extra error line is written only for the thread id the recorder currently tracks,
        // and only on a non-zero code.
        if (listener != null && threadId == listener.captureThreadId() && code != 0) {
            sb = new StringBuilder("Camera capture thread ID ");
            sb.append(threadId);
            sb.append(" failed");
            Log.e("CameraRecorder", sb.toString());
        }
    }

    /**
     * A soft deconfigure (false) releases the controller only if stop leaves it stopped, so a
     * controller that is still stopping stays set. A hard one (true) releases it in every case.
     * Nothing happens without a controller.
     */
    public final void deconfigure(boolean aggressive) {
        if (this.controller != null) {
            StringBuilder sb = new StringBuilder("Performing ");
            sb.append(aggressive ? "hard" : "soft");
            sb.append(" deconfigure of camera capture thread");
            Log.i("CameraCaptureThread", sb.toString());
            this.controller.stop(aggressive);
            ConfigureController current = this.controller;
            if (current != null && (aggressive || current.isStopped())) {
                this.releaseController();
            }
        }
    }

    /**
     * Tears the previews down. Message 4 tells the worker to stop, then every surface is released
     * with deferral allowed. Records whose release was deferred stay in surfaceInfos, so
     * updatePreviews can finish them once the worker confirms the omit.
     */
    public final void resetPreviews() {
        if (!this.hasPendingPreview) {
            return;
        }

        // isControllerReady can block until the worker publishes its handler or stops. If the
        // worker stops first, no stop message is sent.
        if (this.isControllerReady()) {
            this.messageHandler.sendEmptyMessage(4);
        }

        if (!this.hasPendingPreview) {
            this.physicalPreviewViews.clear();
        } else {
            Iterator iterator = this.surfaceInfos.values().iterator();

            while(iterator.hasNext()) {
                SurfaceInfo info = (SurfaceInfo)iterator.next();
                // releaseSurface returns true when no deferred request remains, that is, when the
                // surface was released at once.
                if (info.releaseSurface(true, true)) {
                    iterator.remove();
                }
            }
        }

        // View records, config and flag are cleared whether or not some records are still
        // deferred.
        this.physicalPreviewViews.clear();
        this.currentConfig = null;
        this.hasPendingPreview = false;
    }

    /**
     * Drops every record, rebuilds one from physicalPreviewViews against currentConfig for each
     * view, empties the view map and returns the resulting preview config.
     */
    public final SurfaceLabels recreatePreviewSurfaces() {
        this.clearPreviews();
        HashMap physicalPreviewViews = this.physicalPreviewViews;
        for (Map.Entry entry : (Set<Map.Entry>) physicalPreviewViews.entrySet()) {
            // scheduleUpdate is false, so recreating the views queues no preview updates.
            this.addPreviewView(entry.getKey(), (String) entry.getValue(), this.currentConfig, false);
        }
        physicalPreviewViews.clear();
        return this.computePreviewConfig();
    }

    /**
     * Cancels any queued updateTask, releases every surface at once without deferral and forgets
     * all records. The confirmed ids are then cleared under the lock, because the worker adds to
     * that set.
     */
    public final void clearPreviews() {
        this.handler.removeCallbacks(this.updateTask);
        Iterator iterator = this.surfaceInfos.values().iterator();

        while(iterator.hasNext()) {
            SurfaceInfo info = (SurfaceInfo)iterator.next();
            info.releaseSurface(false, false);
        }

        this.surfaceInfos.clear();
        synchronized(this) {
            this.completedRequestIds.clear();
        }

    }

    /**
     * Creates the record for one view. A null view, a camera id missing from captureConfig, a view
     * already known or a view that is not a TextureView only logs and adds nothing. A null
     * physicalCameraId is accepted and leaves the record without a camera.
     */
    public final void addPreviewView(Object view, String physicalCameraId, CameraCaptureConfig captureConfig, boolean scheduleUpdate) {
        StringBuilder sb;
        if (view == null) {
            sb = new StringBuilder("Ignoring null preview view that was associated with physical camera ID ");
            sb.append(physicalCameraId);
            Log.w("CameraCaptureThread", sb.toString());
        } else if (physicalCameraId != null && !captureConfig.physicalCameraConfigMap.containsKey(physicalCameraId)) {
            sb = new StringBuilder("Ignoring preview view that has been associated with a physical camera ID (");
            sb.append(physicalCameraId);
            sb.append(") that does not occur in the current config: ");
            sb.append(view);
            Log.w("CameraCaptureThread", sb.toString());
        } else if (this.surfaceInfos.containsKey(view)) {
            Log.e("CameraCaptureThread", "Preview view should not already be in the SurfaceInfo map if calling addNewPreviewSurface()");
        } else {
            SurfaceInfo surfaceInfo;
            if (view instanceof TextureView) {
                surfaceInfo = new TextureViewSurfaceInfo(captureConfig, (TextureView)view, physicalCameraId, scheduleUpdate);
            } else {
                sb = new StringBuilder("Cannot create SurfaceInfo for unrecognised preview view type: ");
                sb.append(view);
                Log.e("CameraCaptureThread", sb.toString());
                surfaceInfo = null;
            }

            if (surfaceInfo != null) {
                this.surfaceInfos.put(view, surfaceInfo);
            } else {
                sb = new StringBuilder("Failed to create SurfaceInfo for physical camera ID ");
                sb.append(physicalCameraId);
                sb.append(" and preview view: ");
                sb.append(view);
                Log.w("CameraCaptureThread", sb.toString());
            }
        }

    }

    /**
     * Labels each surface with its camera for records that have both. The config is enabled only
     * when every other record failed in a known way: skipSurface after Surface creation failed, or
     * missingPhysicalConfig when its id had no config. For example, a TextureView whose
     * SurfaceTexture is not yet available has no surface and no skipSurface, so the whole config
     * is disabled and setPreviewSurfaces ignores it.
     */
    public final SurfaceLabels computePreviewConfig() {
        HashMap labels = new HashMap();
        boolean enabled = true;
        Iterator iterator = this.surfaceInfos.values().iterator();

        while(iterator.hasNext()) {
            SurfaceInfo info = (SurfaceInfo)iterator.next();
            if (info.deferredRequestId != -1L) {
                Log.e("CameraCaptureThread", "Preview surface map should only be recomputed when there are no deferred updates pending");
            }

            Surface surface = info.surface;
            if (surface != null && info.physicalCameraId != null) {
                if (!labels.containsKey(surface)) {
                    labels.put(surface, info.physicalCameraId);
                } else {
                    Log.e("CameraCaptureThread", "Surfaces assigned to multiple camera IDs should be impossible");
                }
                continue;
            }

            if (surface == null && !info.skipSurface || info.physicalCameraId == null && !info.missingPhysicalConfig) {
                enabled = false;
            }
        }

        return new SurfaceLabels(labels, enabled);
    }

    /**
     * Posts updateTask to the creating thread's handler, after 1 ms when polling for deferred
     * updates and at once otherwise.
     */
    public final void schedulePreviewUpdate(boolean delayed) {
        Runnable task = this.updateTask;
        Handler resultHandler = this.handler;
        if (HandlerUtils.canPost(resultHandler, task)) {
            resultHandler.postDelayed(task, delayed ? 1L : 0L);
        }

    }

    /**
     * Runs as updateTask on the constructing thread. Deferred updates whose omit request has
     * completed are applied, and views released that way are dropped. While another one still
     * waits, this checks again later; otherwise the preview config goes to the capture thread as
     * message 1.
     */
    public final void updatePreviews() {
        boolean waiting = false;
        Iterator iterator = this.surfaceInfos.values().iterator();
        while (iterator.hasNext()) {
            SurfaceInfo info = (SurfaceInfo) iterator.next();
            // -1 marks a record with no deferred update.
            if (info.deferredRequestId != -1L) {
                boolean completed;
                // Read under the lock, because onRequestOmitted adds ids from the worker.
                synchronized (this) {
                    completed = this.completedRequestIds.contains(info.deferredRequestId);
                }
                if (!completed) {
                    waiting = true;
                } else if (info.retryDeferredUpdate()) {
                    iterator.remove();
                }
            }
        }

        // While any record still waits, the task reposts itself, so message 1 is never sent while
        // a deferred update is outstanding.
        if (waiting) {
            this.schedulePreviewUpdate(true);
        } else if (this.hasPendingPreview && this.isControllerReady()) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(1, this.computePreviewConfig()));
        }
    }

    // Prunes the capture threads that have ended
    public final void onThreadStarted() {
        Iterator iterator = this.childThreads.iterator();
        while (iterator.hasNext()) {
            if (!((Thread) iterator.next()).isAlive()) {
                iterator.remove();
            }
        }
    }

    /**
     * Cleans up on the worker after its loop ends or after an uncaught exception. A soft
     * deconfigure comes first, then a raw close if a controller survives. If cameras are still
     * active, the loop is entered again so remaining devices can be cleaned up, and message 5 ends
     * it after 500 ms. A hard deconfigure and a looper quit follow. Whatever fails, the finally
     * block publishes the result and marks the thread stopped.
     */
    public final void onThreadTerminated(long threadId) {
        try {
            try {
                StringBuilder sb = new StringBuilder("Camera capture thread ID ");
                sb.append(threadId);
                sb.append(" is terminating");
                Log.i("CameraCaptureThread", sb.toString());

                try {
                    this.deconfigure(false);
                } catch (Exception e) {
                    sb = new StringBuilder("Attempt to soft-deconfigure camera capture thread resulted in ");
                    sb.append(ErrorFormatter.describe(e));
                    Log.w("CameraCaptureThread", sb.toString());
                } finally {
                    // Runs even when the soft deconfigure throws, so writer threads are joined
                    // before the raw close.
                    this.joinChildThreads();
                }

                ConfigureController controller = this.controller;
                if (controller != null) {
                    try {
                        // While closing is set, MessageHandler ignores every message except 5.
                        controller.closing = true;
                        controller.rawCloseAll();
                        if (this.controller.isAnyCameraActive()) {
                            // Message 5 releases the controller and quits the looper, which makes
                            // this nested Looper.loop call return.
                            this.messageHandler.sendEmptyMessageDelayed(5, 500L);
                            Log.i("CameraCaptureThread", "Restarting camera capture thread looper in order to clean up remaining camera devices (it will most likely complain below)");
                            Looper.loop();
                        }
                    } catch (Exception e) {
                        sb = new StringBuilder("Attempt to perform raw clean-up resulted in ");
                        sb.append(ErrorFormatter.describe(e));
                        Log.w("CameraCaptureThread", sb.toString());
                    } finally {
                        // Cleared even when the raw close throws.
                        controller.closing = false;
                    }
                }

                try {
                    this.deconfigure(true);
                } catch (Exception e) {
                    sb = new StringBuilder("Attempt to hard-deconfigure camera capture thread resulted in ");
                    sb.append(ErrorFormatter.describe(e));
                    Log.w("CameraCaptureThread", sb.toString());
                } finally {
                    this.joinChildThreads();
                    Looper.myLooper().quit();
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder("Attempt to clean up camera capture thread state resulted in ");
                sb.append(ErrorFormatter.describe(e));
                Log.w("CameraCaptureThread", sb.toString());
            }
        } finally {
            ThreadResult result;
            // The result captures errorCode and errorMessage. Clearing the handler and the running
            // flag before notifyAll lets threads blocked in isControllerReady or
            // onSurfaceTextureDestroyed return.
            synchronized(this) {
                result = new ThreadResult(threadId, this.errorCode, this.errorMessage);
                this.looperHandle = null;
                this.messageHandler = null;
                this.threadRunning = false;
                this.notifyAll();
            }

            StringBuilder sb = new StringBuilder("Camera capture thread ID ");
            sb.append(threadId);
            sb.append(" terminated");
            Log.i("CameraCaptureThread", sb.toString());
            Handler resultHandler = this.handler;
            // Message 6 carries the result to ResultHandler on the creating thread.
            resultHandler.sendMessage(resultHandler.obtainMessage(6, result));
        }
    }

    /**
     * Called on the worker once surface is no longer used for requestId. The id goes into the
     * completed set, and notifyAll wakes a destroy callback that may be waiting for it.
     */
    public final void onRequestOmitted(long requestId, Surface surface) {
        StringBuilder sb = new StringBuilder("Request ID ");
        sb.append(requestId);
        sb.append(" to omit surface ");
        sb.append(surfaceId(surface));
        sb.append(" completed");
        Log.i("CameraCaptureThread", sb.toString());
        synchronized(this) {
            this.completedRequestIds.add(requestId);
            this.notifyAll();
        }
    }

    /**
     * Completes several requests to omit the same surface in one locked step, for example ids 3
     * and 4 when two deferred changes named the surface before the sessions let it go.
     */
    public final void onRequestsOmitted(HashSet requestIds, Surface surface) {
        Iterator iterator = requestIds.iterator();

        while(iterator.hasNext()) {
            long requestId = ((Long)iterator.next()).longValue();

            StringBuilder sb = new StringBuilder("Request ID ");
            sb.append(requestId);
            sb.append(" to omit surface ");
            sb.append(surfaceId(surface));
            sb.append(" completed");
            Log.i("CameraCaptureThread", sb.toString());
        }

        synchronized(this) {
            this.completedRequestIds.addAll(requestIds);
            this.notifyAll();
        }
    }

    /**
     * Runs on the worker's handler every 125 ms while running is true. It expires idle
     * OutputHandler samples and posts changed frame and result tracker state to live data.
     */
    public final class RepeatingUpdater implements Runnable {
        public final FrameStages aeTracker;
        public final ResultStages awbTracker;
        public final HashMap frameCounters;
        public boolean running;

        public RepeatingUpdater() {
            this.aeTracker = new FrameStages();
            this.awbTracker = new ResultStages();
            this.frameCounters = new HashMap();
            this.running = false;
        }

        /**
         * Marks both trackers dirty, resets every handler and stops the periodic run. With update
         * true the reset state is also posted at once. Because running is now false,
         * schedulePeriodicUpdate only removes any queued run.
         */
        public final void resetTrackers(boolean update) {
            FrameStages frameStages = this.aeTracker;
            frameStages.dirty = true;
            for (FrameStages.FrameHandler frameHandler : (Collection<FrameStages.FrameHandler>) frameStages.handlers.values()) {
                frameHandler.reset();
            }

            ResultStages resultStages = this.awbTracker;
            resultStages.dirty = true;
            for (ResultStages.ResultHandler state : (Collection<ResultStages.ResultHandler>) resultStages.handlers.values()) {
                state.configChanged = true;
                state.enabled = false;
                state.minTimestamp = null;
            }

            this.running = false;
            if (update) {
                this.dispatchUpdates();
            }

            this.schedulePeriodicUpdate();
        }

        /**
         * A tracker is posted when it or any of its handlers was dirty. The handler flags are
         * cleared in the same pass, so each change is posted once. LiveData.postValue delivers the
         * value to observers on the main thread.
         */
        public final void dispatchUpdates() {
            FrameStages frameStages = this.aeTracker;
            boolean frameDirty = frameStages.dirty;
            frameStages.dirty = false;
            for (FrameStages.FrameHandler frameHandler : (Collection<FrameStages.FrameHandler>) frameStages.handlers.values()) {
                if (frameHandler.dirty) {
                    frameHandler.dirty = false;
                    frameDirty = true;
                }
            }

            CaptureThread outer = CaptureThread.this;
            if (frameDirty) {
                // A new FrameStages built from the tracker is posted rather than the tracker
                // itself, which run keeps changing on the worker.
                outer.sensorLiveData.frameData.postValue(new FrameStages(frameStages));
            }

            ResultStages resultStages = this.awbTracker;
            boolean resultDirty = resultStages.dirty;
            resultStages.dirty = false;
            for (ResultStages.ResultHandler state : (Collection<ResultStages.ResultHandler>) resultStages.handlers.values()) {
                if (state.configChanged) {
                    state.configChanged = false;
                    resultDirty = true;
                }
            }

            if (resultDirty) {
                outer.sensorLiveData.resultData.postValue(new ResultStages(resultStages));
            }

        }

        /**
         * Reposts itself after 125 ms while running, and removes any queued run once running is
         * false. Without a worker handler it does nothing.
         */
        public final void schedulePeriodicUpdate() {
            CaptureThread outer = CaptureThread.this;
            Handler messageHandler = outer.messageHandler;
            if (messageHandler != null) {
                if (this.running) {
                    if (HandlerUtils.canPost(messageHandler, this)) {
                        outer.messageHandler.postDelayed(this, 125L);
                    }
                } else {
                    messageHandler.removeCallbacks(this);
                }
            }

        }

        @Override
        public final void run() {
            for (Map.Entry entry : (Set<Map.Entry>) this.frameCounters.entrySet()) {
                OutputHandler value = (OutputHandler) entry.getValue();
                // A set preview flag is consumed and restarts the idle count at zero.
                if (value.preview) {
                    value.preview = false;
                    value.sequence = 0;
                    continue;
                }

                int frameCount = ++value.sequence;
                TreeSet samples = value.history;
                // The fewer samples collected, the longer a tracker may stay idle before it is cleared
                if (frameCount == Math.max((int) Math.round((1.0 - samples.size() / 45.0) * 2.5E09 / value.frameDurationNs), 2)) {
                    samples.clear();
                    value.error = false;
                    value.focalDistance = 0.0F;
                    // The cleared value is copied into the matching frame handler's frameRate and
                    // marked dirty, so the next dispatch posts it.
                    FrameStages.FrameHandler frameHandler = this.aeTracker.handlers.get(entry.getKey());
                    if (frameHandler != null) {
                        frameHandler.frameRate = value.focalDistance;
                        frameHandler.dirty = true;
                    }
                }
            }

            this.dispatchUpdates();
            this.schedulePeriodicUpdate();
        }
    }

    /**
     * Preview record for a TextureView, registered as its SurfaceTexture listener. Besides
     * managing the Surface handed to the worker, it copies displayed frames into six reusable
     * bitmap slots. It pairs them by timestamp with stream configs, which wait in pendingRequests
     * relative to referenceTimestamp.
     */
    public final class TextureViewSurfaceInfo extends SurfaceInfo implements TextureView.SurfaceTextureListener {
        public SurfaceTexture surfaceTexture;
        public SurfaceTexture deferredSurfaceTexture;
        public final HashSet pendingRequests;
        public final FrameSnapshot[] frameRecords;
        public long referenceTimestamp;
        public boolean readingBitmap;
        public final TextureView textureView;

        /**
         * Registers as listener before configuring, and configures with whatever SurfaceTexture
         * the view has now. If none is available yet, the record starts without a surface and
         * onSurfaceTextureAvailable fills it in later.
         */
        public TextureViewSurfaceInfo(CameraCaptureConfig config, TextureView textureView, String physicalCameraId, boolean scheduleUpdate) {
            super(config);
            this.surfaceTexture = null;
            this.deferredSurfaceTexture = null;
            this.pendingRequests = new HashSet();
            this.frameRecords = new FrameSnapshot[6];
            // Sentinel for "no timestamp": Long.MIN_VALUE + 6 s, so the window arithmetic cannot overflow
            this.referenceTimestamp = -9223372030854775808L;
            this.readingBitmap = false;

            for(int i = 0; i < this.frameRecords.length; ++i) {
                FrameSnapshot snapshot = new FrameSnapshot();
                snapshot.ready = false;
                snapshot.pending = false;
                snapshot.bitmap = null;
                snapshot.timestampNs = 0L;
                this.frameRecords[i] = snapshot;
            }

            this.textureView = textureView;
            textureView.setSurfaceTextureListener(this);
            this.configureSurface(physicalCameraId, textureView.getSurfaceTexture(), true, true, false, false, scheduleUpdate);
        }

        @Override
        public final boolean retryDeferredUpdate() {
            // Applies the stored change with deferral disallowed, so it takes effect now, and
            // returns the stored flag. Without a deferred request it does nothing and returns
            // false.
            if (this.deferredRequestId != -1L) {
                boolean flag = this.deferredFlag;
                this.configureSurface(this.deferredCameraId, this.deferredSurfaceTexture, false, false, false, flag, false);
                return flag;
            }

            return false;
        }

        @Override
        public final boolean releaseSurface(boolean allowDeferral, boolean scheduleUpdate) {
            // Unregistering first keeps texture callbacks from reconfiguring a record being
            // released. A null texture and camera drop the surface, and deferredFlag true marks
            // the record for removal once a deferred release completes.
            this.textureView.setSurfaceTextureListener(null);
            this.configureSurface(null, null, true, true, allowDeferral, true, scheduleUpdate);
            return this.deferredRequestId == -1L;
        }

        @Override
        public final void updatePhysicalCamera(String physicalCameraId) {
            // Keeps the texture and changes only the camera. Deferral is allowed because the
            // worker may still draw into the surface at its current size.
            this.configureSurface(physicalCameraId, this.surfaceTexture, true, false, true, false, true);
        }

        /**
         * Applies a texture and camera change. The flags choose which failure markers to clear,
         * whether the change may wait for an omit request, the flag stored with such a request,
         * and whether to schedule a preview update. When it defers, it returns early and only the
         * deferred fields have changed.
         */
        public final void configureSurface(String physicalCameraId, SurfaceTexture surfaceTexture, boolean resetMissingConfig, boolean resetSkipSurface, boolean allowDeferral, boolean deferredFlag, boolean scheduleUpdate) {
            if (resetMissingConfig) {
                this.missingPhysicalConfig = false;
            }

            if (resetSkipSurface) {
                this.skipSurface = false;
            }

            boolean updatedTexture = true;
            PhysicalCaptureConfig physicalConfig;
            // An id with no PhysicalCaptureConfig is treated as null and remembered in
            // missingPhysicalConfig, which computePreviewConfig accepts as a known failure.
            if (physicalCameraId != null) {
                physicalConfig = this.config.physicalCameraConfigMap.get(physicalCameraId);
                if (physicalConfig == null) {
                    StringBuilder sb = new StringBuilder("TextureView preview surface is ignoring physical camera ID ");
                    sb.append(physicalCameraId);
                    sb.append(": No PhysicalCaptureConfig found for this camera");
                    Log.w("CameraCaptureThread", sb.toString());
                    this.missingPhysicalConfig = true;
                    physicalCameraId = null;
                }
            } else {
                physicalConfig = null;
            }

            if (surfaceTexture != this.surfaceTexture) {
                if (this.surface != null) {
                    // The old surface may still be a capture target. When deferral is allowed, it
                    // is first omitted on the worker, and retryDeferredUpdate replays this change
                    // later.
                    if (allowDeferral && this.deferSurfaceUpdate(physicalCameraId, surfaceTexture, deferredFlag)) {
                        return;
                    }

                    // Without deferral, or when the request could not be sent, the old surface is
                    // released at once.
                    this.surface.release();
                }

                if (surfaceTexture == null) {
                    this.surface = null;
                } else {
                    try {
                        this.surface = new Surface(surfaceTexture);
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder("Failed to create Surface from SurfaceTexture due to ");
                        sb.append(e);
                        Log.w("CameraCaptureThread", sb.toString());
                        // skipSurface records the failure, so the preview config can still be
                        // enabled without this surface.
                        this.skipSurface = true;
                        this.surface = null;
                        surfaceTexture = null;
                    }
                }

                this.surfaceTexture = surfaceTexture;
                // Sizes and camera id are reset so the block below recomputes them for the new
                // texture, even when the camera is the same.
                this.inputSize = null;
                this.outputSize = null;
                this.physicalCameraId = null;
            } else {
                updatedTexture = false;
            }

            if (!Objects.equals(physicalCameraId, this.physicalCameraId)) {
                // The buffer size is applied again only when the capture size differs. After a
                // texture change with a texture present this always holds, because inputSize was
                // just set to null.
                if (this.surfaceTexture != null && physicalCameraId != null && !physicalConfig.captureSize.equals(this.inputSize)) {
                    // Deferral is possible only if the texture was not replaced, because a
                    // replaced texture has already released the old surface.
                    if (allowDeferral && !updatedTexture && this.deferSurfaceUpdate(physicalCameraId, surfaceTexture, deferredFlag)) {
                        return;
                    }

                    Size size = this.inputSize = physicalConfig.captureSize;
                    this.surfaceTexture.setDefaultBufferSize(size.getWidth(), this.inputSize.getHeight());
                    Size captureSize = this.inputSize;
                    Rotation rotation = physicalConfig.camera.sensorRotation;
                    int targetWidth;
                    int targetHeight;
                    // Any rotation other than UNROTATED or INVERTED swaps width and height for the
                    // output size.
                    if (rotation != Rotation.UNROTATED && rotation != Rotation.INVERTED) {
                        targetWidth = captureSize.getHeight();
                        targetHeight = captureSize.getWidth();
                    } else {
                        targetWidth = captureSize.getWidth();
                        targetHeight = captureSize.getHeight();
                    }

                    // Scale so that the shorter side matches the configured preview size
                    int shortSide = physicalConfig.targetHeight;
                    // Example: a 4000x3000 capture with a swapping rotation gives 3000x4000. With
                    // targetHeight 720 both sides exceed it and the width is shorter, so the
                    // output is 720x960; unrotated it is 960x720. A 640x480 capture has a side not
                    // above 720 and stays 640x480.
                    if (targetWidth > shortSide && targetHeight > shortSide) {
                        if (targetWidth <= targetHeight) {
                            this.outputSize = new Size(shortSide, Math.round((float)targetHeight / targetWidth * shortSide));
                        } else {
                            this.outputSize = new Size(Math.round((float)targetWidth / targetHeight * shortSide), shortSide);
                        }
                    } else {
                        this.outputSize = new Size(targetWidth, targetHeight);
                    }
                }

                this.physicalCameraId = physicalCameraId;
            }

            // A camera that is now set clears the missing-config marker, and a surface that is now
            // set clears the failure marker.
            if (this.physicalCameraId != null) {
                this.missingPhysicalConfig = false;
            }

            if (this.surface != null) {
                this.skipSurface = false;
            }

            CaptureThread outer = CaptureThread.this;
            // Any previous deferred request ends here, so its id leaves the completed set and the
            // record no longer counts as waiting.
            CaptureThread.removeRequestId(outer, this.deferredRequestId);
            this.deferredRequestId = -1L;
            this.deferredFlag = false;
            this.deferredCameraId = null;
            this.deferredSurfaceTexture = null;
            if (scheduleUpdate) {
                outer.schedulePreviewUpdate(false);
            }
        }

        /** Asks the capture thread to stop using the current surface; the update is applied once that is confirmed. */
        public final boolean deferSurfaceUpdate(String physicalCameraId, SurfaceTexture surfaceTexture, boolean deferredFlag) {
            if (this.surface == null) {
                Log.e("CameraCaptureThread", "Surface should be non-null in order to defer a surface configuration");
            }

            Surface surface = this.surface;
            CaptureThread outer = CaptureThread.this;
            long requestId;
            if (surface != null) {
                // isControllerReady can block the calling thread until the worker publishes its
                // handler. If the worker is not running, no request is made and the caller
                // releases the surface directly.
                if (outer.isControllerReady()) {
                    // The 64-bit id is split across the message's int arguments, high half in arg1
                    // and low half in arg2, and MessageHandler joins them again. Id 5 is sent as 0
                    // and 5.
                    requestId = outer.requestCounter + 1L;
                    outer.requestCounter = requestId;
                    Handler messageHandler = outer.messageHandler;
                    if (!messageHandler.sendMessage(messageHandler.obtainMessage(2, (int)(requestId >> 32), (int)requestId, surface))) {
                        requestId = -1L;
                    }
                } else {
                    requestId = -1L;
                }
            } else {
                requestId = -1L;
            }

            // A newer request replaces an older one for this record, so the older id is removed
            // from the completed set before it is forgotten.
            if (requestId != -1L) {
                CaptureThread.removeRequestId(outer, this.deferredRequestId);
                this.deferredRequestId = requestId;
                this.deferredFlag = deferredFlag;
                this.deferredCameraId = physicalCameraId;
                this.deferredSurfaceTexture = surfaceTexture;
                // Polling starts at once, so updatePreviews picks up the confirmation as soon as
                // it arrives.
                outer.schedulePreviewUpdate(false);
                return true;
            }

            return false;
        }

        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Deferral is allowed because a surface from an earlier texture may still be in use.
            this.configureSurface(this.physicalCameraId, surface, false, true, true, false, true);
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Detaching the texture defers while the surface is a capture target. The wait below
            // then blocks until the worker confirms or stops, and the change is applied, so the
            // surface is released before returning true lets TextureView release the
            // SurfaceTexture.
            this.configureSurface(this.physicalCameraId, null, false, true, true, false, true);
            CaptureThread outer = CaptureThread.this;
            long requestId = this.deferredRequestId;
            if (requestId != -1L) {
                synchronized(outer) {
                    // Interrupts are swallowed here as in isControllerReady. The loop also ends
                    // when threadRunning turns false, so a stopped worker cannot leave this
                    // callback blocked.
                    while(!outer.completedRequestIds.contains(requestId) && outer.threadRunning) {
                        try {
                            outer.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }

            this.retryDeferredUpdate();
            return true;
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Sets the buffer back to the capture size in inputSize, whatever size the view now
            // reports.
            SurfaceTexture surfaceTexture = this.surfaceTexture;
            if (surfaceTexture != null && this.inputSize != null) {
                surfaceTexture.setDefaultBufferSize(this.inputSize.getWidth(), this.inputSize.getHeight());
            }
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Copies the newly displayed frame into a slot when a reference timestamp is known and
            // the frame is at most 3 s past it, then pairs the copy with any pending stream config
            // of the same timestamp. readingBitmap makes any callback that arrives during the copy
            // return at once.
            if (!this.readingBitmap && this.outputSize != null) {
                long timestamp = surface.getTimestamp();
                long reference = this.referenceTimestamp;
                // Timestamps are in nanoseconds, and 0 means none and is skipped. Example: with
                // reference 10.0 s and a frame at 12.0 s, windowStart is max(10.0, 9.0) = 10.0 s
                // and windowEnd is min(12.0, 13.0) = 12.0 s.
                if (reference != -9223372030854775808L && timestamp != 0L && timestamp <= reference + 3000000000L) {
                    long repeatBefore = timestamp - 6000000000L;
                    long windowStart = Math.max(reference, timestamp - 3000000000L);
                    long windowEnd = Math.min(timestamp, this.referenceTimestamp + 3000000000L);
                    StreamConfig matchedRequest = null;
                    FrameSnapshot matchedFrame = null;

                    // Pick a free slot, preferring one without a pending frame, else the oldest pending one
                    for (FrameSnapshot frame : this.frameRecords) {
                        boolean ready;
                        synchronized(frame) {
                            ready = frame.ready;
                        }

                        if (ready) {
                            // A ready slot is still held for message 8. It is reused only once it
                            // is more than 6 s older than this frame, and it is force-cleared
                            // then.
                            if (frame.timestampNs > repeatBefore) {
                                continue;
                            }
                            frame.clearReady();
                        }

                        // A pending slot outside (windowStart, windowEnd] can no longer match the
                        // current reference and becomes free.
                        if (frame.pending) {
                            long frameTime = frame.timestampNs;
                            if (frameTime <= windowStart || frameTime > windowEnd) {
                                frame.pending = false;
                            }
                        }

                        // Selection keeps the first non-pending slot. If every usable slot is
                        // pending, it takes the one with the smallest timestamp, so the oldest
                        // unmatched copy is overwritten.
                        if (matchedFrame != null) {
                            if (!matchedFrame.pending) {
                                continue;
                            }

                            if (frame.pending && frame.timestampNs >= matchedFrame.timestampNs) {
                                continue;
                            }
                        }

                        matchedFrame = frame;
                    }

                    if (matchedFrame == null) {
                        return;
                    }

                    int width = this.outputSize.getWidth();
                    int height = this.outputSize.getHeight();
                    Bitmap bitmap = matchedFrame.bitmap;
                    // The slot's bitmap is reallocated only when outputSize changes, and a
                    // non-positive size leaves it null.
                    if (bitmap == null || bitmap.getWidth() != width || matchedFrame.bitmap.getHeight() != height) {
                        if (width > 0 && height > 0) {
                            matchedFrame.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        } else {
                            matchedFrame.bitmap = null;
                        }
                    }

                    this.readingBitmap = true;
                    this.textureView.getBitmap(matchedFrame.bitmap);
                    this.readingBitmap = false;
                    // The texture timestamp is read again after the copy and stored with it, with
                    // 0 turned into the sentinel.
                    long frameTimestamp = surface.getTimestamp();
                    if (frameTimestamp == 0L) {
                        frameTimestamp = -9223372030854775808L;
                    }

                    matchedFrame.timestampNs = frameTimestamp;
                    matchedFrame.pending = true;
                    // Pending configs are kept only inside [max(frame time, reference − 3 s),
                    // reference]. One with exactly the copy's timestamp is taken out as the match,
                    // and the rest outside the range are dropped.
                    long keepFrom = Math.max(frameTimestamp, this.referenceTimestamp - 3000000000L);
                    long keepUntil = this.referenceTimestamp;
                    Iterator iterator = this.pendingRequests.iterator();

                    while(iterator.hasNext()) {
                        StreamConfig request = (StreamConfig)iterator.next();
                        long requestTime = request.timestampNs;
                        if (requestTime == matchedFrame.timestampNs) {
                            iterator.remove();
                            matchedRequest = request;
                            continue;
                        }

                        if (requestTime >= keepFrom && requestTime <= keepUntil) {
                            continue;
                        }

                        iterator.remove();
                    }

                    // The slot stays ready while the worker uses it. If no preview is pending or
                    // message 8 cannot be sent, it is freed again but stays pending for a later
                    // config.
                    if (matchedRequest != null) {
                        matchedFrame.markReady();
                        matchedRequest.latestFrame = matchedFrame;
                        CaptureThread outer = CaptureThread.this;
                        if (outer.hasPendingPreview && outer.isControllerReady()) {
                            Handler messageHandler = outer.messageHandler;
                            if (messageHandler.sendMessage(messageHandler.obtainMessage(8, matchedRequest))) {
                                return;
                            }
                        }

                        matchedFrame.clearReady();
                    }
                }
            }

        }
    }

    /**
     * Common state of a preview record. surface and physicalCameraId form its entry in the preview
     * config, and skipSurface and missingPhysicalConfig mark failures the config still accepts.
     * inputSize is the buffer size and outputSize the snapshot size. deferredRequestId is -1
     * unless an omit request is outstanding, and the deferred fields hold the change to replay.
     */
    public abstract static class SurfaceInfo {
        public Surface surface;
        public boolean skipSurface;
        public Size inputSize;
        public Size outputSize;
        public String physicalCameraId;
        public boolean missingPhysicalConfig;
        public long deferredRequestId;
        public boolean deferredFlag;
        public String deferredCameraId;
        public final CameraCaptureConfig config;

        public SurfaceInfo(CameraCaptureConfig config) {
            this.surface = null;
            this.skipSurface = false;
            this.inputSize = null;
            this.outputSize = null;
            this.physicalCameraId = null;
            this.missingPhysicalConfig = false;
            this.deferredRequestId = -1L;
            this.deferredFlag = false;
            this.deferredCameraId = null;
            this.config = config;
        }

        /**
         * Applies a deferred change and tells whether the record should leave surfaceInfos.
         */
        public abstract boolean retryDeferredUpdate();

        /**
         * Returns true when nothing is left waiting, so the caller may drop the record.
         */
        public abstract boolean releaseSurface(boolean allowDeferral, boolean scheduleUpdate);

        public abstract void updatePhysicalCamera(String physicalCameraId);
    }

    /**
     * Runs on the creating thread's Looper and holds its CaptureThread only weakly. Once that
     * object is gone, messages are dropped.
     */
    public static final class ResultHandler extends Handler {
        public final WeakReference outerRef;

        public ResultHandler(CaptureThread outer) {
            super(Objects.requireNonNull(Looper.myLooper()));
            this.outerRef = new WeakReference(outer);
        }

        @Override
        public final void handleMessage(Message msg) {
            CaptureThread outer = (CaptureThread)this.outerRef.get();
            if (outer == null) {
                return;
            }

            int what = msg.what;
            // Message 6: results are reported in id order, and any ids skipped since the last
            // report count as failures. Example: lastCompletedId 3 and a result for 6 report 4 and
            // 5 with code 1, then 6 with its own code.
            if (what == 6) {
                ThreadResult result = (ThreadResult)msg.obj;
                long completedId = result.threadId;

                for(long id = outer.lastCompletedId + 1L; id < completedId; ++id) {
                    outer.reportThreadResult(id, 1, "Camera capture thread failed to signal a thread result");
                }

                outer.reportThreadResult(completedId, result.code, result.message);
                outer.lastCompletedId = completedId;
                // Dead child threads are pruned once per result.
                Iterator iterator = outer.childThreads.iterator();

                while(iterator.hasNext()) {
                    Thread child = (Thread)iterator.next();
                    if (!child.isAlive()) {
                        iterator.remove();
                    }
                }
                return;
            }

            // Message 7: a stream config sets the reference timestamp of the first TextureView
            // record that shows its camera, has a surface and has no deferred update. The config
            // is matched against frames already copied, or kept for frames still to come.
            if (what == 7) {
                StreamConfig streamConfig = (StreamConfig)msg.obj;
                for (SurfaceInfo info : (Collection<SurfaceInfo>) outer.surfaceInfos.values()) {
                    if (info.surface != null && info.deferredRequestId == -1L && streamConfig.stream.id.equals(info.physicalCameraId) && info instanceof TextureViewSurfaceInfo) {
                        TextureViewSurfaceInfo textureInfo = (TextureViewSurfaceInfo)info;
                        SurfaceTexture surfaceTexture = textureInfo.surfaceTexture;
                        if (surfaceTexture != null) {
                            long requestTimestamp = streamConfig.timestampNs;
                            textureInfo.referenceTimestamp = requestTimestamp;
                            long timestamp = surfaceTexture.getTimestamp();
                            // A texture with no frame yet reports 0, which becomes the sentinel so
                            // the window arithmetic cannot overflow.
                            if (timestamp == 0L) {
                                timestamp = -9223372030854775808L;
                            }

                            long windowStartCandidate = timestamp - 3000000000L;
                            long repeatBefore = timestamp - 6000000000L;
                            long windowStart = Math.max(textureInfo.referenceTimestamp, windowStartCandidate);
                            long windowEnd = Math.min(timestamp, textureInfo.referenceTimestamp + 3000000000L);

                            for (FrameSnapshot snapshot : textureInfo.frameRecords) {
                                boolean ready;
                                synchronized(snapshot) {
                                    ready = snapshot.ready;
                                }

                                if (ready) {
                                    // Slots still in use by the worker are skipped unless they are
                                    // more than 6 s older than the texture's latest frame.
                                    if (snapshot.timestampNs > repeatBefore) {
                                        continue;
                                    }
                                    snapshot.clearReady();
                                }

                                if (snapshot.pending) {
                                    long snapshotTime = snapshot.timestampNs;
                                    // A pending slot copied at exactly the config's timestamp
                                    // matches. Only the first such slot does, because the match
                                    // sets latestFrame.
                                    if (snapshotTime == requestTimestamp && streamConfig.latestFrame == null) {
                                        snapshot.markReady();
                                        streamConfig.latestFrame = snapshot;
                                        if (outer.hasPendingPreview && outer.isControllerReady()) {
                                            Handler messageHandler = outer.messageHandler;
                                            if (messageHandler.sendMessage(messageHandler.obtainMessage(8, streamConfig))) {
                                                // After a successful send the slot stays ready until
                                                // the worker clears it, and the loop goes on
                                                // expiring other slots.
                                                continue;
                                            }
                                        }

                                        snapshot.clearReady();
                                    } else if (snapshotTime <= windowStart || snapshotTime > windowEnd) {
                                        snapshot.pending = false;
                                    }
                                }
                            }

                            long keepFrom = Math.max(timestamp, textureInfo.referenceTimestamp - 3000000000L);
                            long keepUntil = textureInfo.referenceTimestamp;
                            HashSet pendingRequests = textureInfo.pendingRequests;
                            // With reference equal to the config's timestamp, the range is
                            // [max(latest frame, ts − 3 s), ts], so an unmatched config is kept
                            // only when it is not older than the texture's latest frame. Example:
                            // with the latest frame at 5.0 s, a config at 5.2 s is kept and one at
                            // 4.8 s is not.
                            if (streamConfig.latestFrame == null && requestTimestamp >= keepFrom && requestTimestamp <= keepUntil) {
                                pendingRequests.add(streamConfig);
                            }

                            Iterator iterator = pendingRequests.iterator();

                            // Older configs are pruned against the same range, which moves with
                            // each new reference.
                            while(iterator.hasNext()) {
                                long requestTime = ((StreamConfig)iterator.next()).timestampNs;
                                if (requestTime >= keepFrom && requestTime <= keepUntil) {
                                    continue;
                                }

                                iterator.remove();
                            }
                            // Only the first matching record handles the config.
                            return;
                        }
                    }
                }
                return;
            }

            Log.w("CameraCaptureThread", "Camera capture thread sent back an unrecognised message: " + msg.what);
        }
    }

    /**
     * Runs on the worker's Looper, which ThreadRunner prepares. It serves message 5 in every state
     * and ignores everything else while the controller is closing. Omit (2) and stop (4) work with
     * or without a controller, while preview config (1), capture actions (3) and frame snapshots
     * (8) need an enabled one.
     */
    public static final class MessageHandler extends Handler {
        public final WeakReference outerRef;

        public MessageHandler(CaptureThread outer) {
            super(Objects.requireNonNull(Looper.myLooper()));
            this.outerRef = new WeakReference(outer);
        }

        @Override
        public final void handleMessage(Message msg) {
            CaptureThread outer = (CaptureThread)this.outerRef.get();
            if (outer == null) {
                return;
            }

            int what = msg.what;
            if (what == 5) {
                // Message 5 is the delayed exit that onThreadTerminated posts. It is checked
                // before the closing flag because it must work in clean-up mode.
                Log.i("CameraCaptureThread", "Self-destructing in 3... 2... 1... BOOM!");
                outer.releaseController();
                Looper.myLooper().quitSafely();
                return;
            }

            ConfigureController controller = outer.controller;
            StringBuilder sb;
            if (controller != null && controller.closing) {
                sb = new StringBuilder("Ignoring received message as camera capture thread is in clean up mode: ");
            } else if (what == 2) {
                // Rejoins the id that deferSurfaceUpdate split. Masking arg2 stops its sign bit
                // from spreading: arg1 0 and arg2 −1 give 4294967295, not −1.
                long requestId = (long)msg.arg1 << 32 | msg.arg2 & 0xffffffffL;
                Surface requestSurface = (Surface)msg.obj;
                Log.i("CameraCaptureThread", "Got request ID " + requestId + " to omit surface " + surfaceId(requestSurface));
                if (requestSurface != null) {
                    ConfigureController current = outer.controller;
                    if (current != null) {
                        // Recorded as omitted first, so the next setPreviewSurfaces treats
                        // controllers that held this surface as changed.
                        current.omittedSurfaces.add(requestSurface);
                        LinkedHashMap sessions = current.cameraControllers;
                        for (CameraSession session : (Collection<CameraSession>) sessions.values()) {
                            for (PhysicalCameraController physical : (Collection<PhysicalCameraController>) session.writerSurfaceControllers.values()) {
                                Set<Surface> activeSurfaces = physical.activeSurfaces;
                                physical.outputSurfaces = physical.owner.filterNonConflicting(activeSurfaces);
                            }
                        }

                        HashSet<String> busySessions = null;
                        for (CameraSession session : (Collection<CameraSession>) sessions.values()) {
                            CameraSession.CaptureSessionController sessionController = session.captureSessionController;
                            boolean unused = true;
                            // A pending request that targets the surface makes its session busy.
                            // If the request repeats, the repeating request is reissued when the
                            // controller is enabled and still on the same session, and otherwise
                            // it is stopped on the session it was sent to.
                            for (CameraSession.PendingCaptureRequest request : (Collection<CameraSession.PendingCaptureRequest>) sessionController.pendingRequests.values()) {
                                if (request.previewSurfaces.contains(requestSurface)) {
                                    if (request.needsRepeat) {
                                        boolean ready = sessionController.isEnabled();
                                        CameraCaptureSession captureSession = request.session;
                                        if (ready && captureSession == sessionController.session) {
                                            sessionController.setRepeatingRequest(request.recording);
                                        } else {
                                            sessionController.stopRepeating(captureSession);
                                        }
                                    }
                                    unused = false;
                                }
                            }

                            if (!unused) {
                                if (busySessions == null) {
                                    busySessions = new HashSet<>();
                                }
                                busySessions.add(session.cameraId);
                            }
                        }

                        // Requests for one surface that arrive while sessions are busy collect in
                        // one group, and the group's names are replaced by the latest busy set.
                        HashMap surfaceGroups = current.surfaceGroups;
                        ConfigureController.ControllerGroup group = (ConfigureController.ControllerGroup)surfaceGroups.get(requestSurface);
                        if (group != null) {
                            group.ids.add(requestId);
                            group.names = busySessions;
                        }

                        // Sessions still using the surface will complete the request once they release it
                        if (busySessions != null && !busySessions.isEmpty()) {
                            // A new group is stored only when sessions are busy, and an existing
                            // group stays in the map.
                            if (group == null) {
                                surfaceGroups.put(requestSurface, new ConfigureController.ControllerGroup(requestId, busySessions));
                            }
                            return;
                        }

                        CaptureThread host = current.host;
                        // With no session busy, all ids gathered in the group complete together
                        // and the group is removed, while a lone request completes by itself.
                        if (group != null) {
                            host.onRequestsOmitted(group.ids, requestSurface);
                            surfaceGroups.remove(requestSurface);
                            return;
                        }

                        host.onRequestOmitted(requestId, requestSurface);
                        return;
                    }
                }

                // With no surface or no controller, the request completes at once.
                outer.onRequestOmitted(requestId, requestSurface);
                return;
            } else if (what == 4) {
                Log.i("CameraCaptureThread", "Got message to stop camera capture thread");
                // A soft deconfigure can leave the controller stopping, and then the loop keeps
                // running. Otherwise the controller is released and quitSafely lets messages that
                // are already due run first.
                outer.deconfigure(false);
                ConfigureController current = outer.controller;
                if (current != null && !current.isStopped()) {
                    return;
                }

                outer.releaseController();
                Looper.myLooper().quitSafely();
                return;
            } else if (controller != null && controller.isEnabled()) {
                int messageType = msg.what;
                if (messageType == 1) {
                    outer.setPreviewSurfaces((SurfaceLabels)msg.obj);
                    return;
                }

                // Message 3 carries the action in arg1: 1 and 2 turn the capturing flag on and
                // off, 3 queues the CameraRecordConfig in obj as a pending recording, and 4 drops
                // pending recordings and clears the recording flag.
                if (messageType == 3) {
                    int action = msg.arg1;
                    Object companion = msg.obj;
                    if (action == 1) {
                        outer.controller.capturingFlag.updateState(true);
                        return;
                    }

                    if (action == 2) {
                        outer.controller.capturingFlag.updateState(false);
                        return;
                    }

                    String warning;
                    if (action == 3) {
                        if (companion instanceof CameraRecordConfig) {
                            ConfigureController current = outer.controller;
                            CameraRecordConfig recordConfig = (CameraRecordConfig)companion;
                            LinkedHashMap sessions = current.cameraControllers;
                            // Sessions get the config one by one in map order. If any session
                            // still has an active recording, the request is dropped:
                            // removePendingRecording runs on every session, including those this
                            // loop already updated, and the recording flag is left as it was.
                            for (CameraSession session : (Collection<CameraSession>) sessions.values()) {
                                CameraSession.RecordingController recordingController = session.recordingController;
                                CameraRecordConfig activeRecording = recordingController.activeRecording;
                                if (activeRecording != null) {
                                    Log.w("RecordingController", "Ignoring new camera recording " + recordConfig.instanceId + " as session " + session.cameraId + " is still busy with recording " + recordingController.activeRecording.instanceId);
                                    for (CameraSession other : (Collection<CameraSession>) sessions.values()) {
                                        other.recordingController.removePendingRecording();
                                    }
                                    return;
                                }

                                if (recordingController.pendingRecording != null) {
                                    Log.w("RecordingController", "Clobbering pending camera recording " + recordingController.pendingRecording.instanceId + " in session " + session.cameraId + " with new recording " + recordConfig.instanceId);
                                }

                                recordingController.pendingRecording = recordConfig;
                            }

                            // Set only after every session has accepted the config.
                            current.recordingFlag.updateState(true);
                            return;
                        }

                        warning = "Ignoring request to start recording camera data as the companion config object is not a valid CameraRecordConfig instance: " + companion;
                    } else {
                        if (action == 4) {
                            ConfigureController current = outer.controller;
                            for (CameraSession session : (Collection<CameraSession>) current.cameraControllers.values()) {
                                session.recordingController.removePendingRecording();
                            }

                            current.recordingFlag.updateState(false);
                            return;
                        }

                        warning = "Camera capture thread got unrecognised capture action request: " + action;
                    }

                    Log.w("CameraCaptureThread", warning);
                    return;
                }

                // Message 8: each session with an ExposureController for the stream passes it the
                // frame, but only while its request builder controller is enabled.
                if (messageType == 8) {
                    StreamConfig streamConfig = (StreamConfig)msg.obj;
                    for (CameraSession session : (Collection<CameraSession>) outer.controller.cameraControllers.values()) {
                        ExposureController exposureController = session.sessionModes.get(streamConfig.stream);
                        if (exposureController != null) {
                            CameraSession.RequestBuilderController requestBuilderController = session.requestBuilderController;
                            if (requestBuilderController.isEnabled() && exposureController.onFrame(streamConfig)) {
                                CameraInfo2 info = session.config.primaryPhysicalConfig.camera;
                                // Settings are applied only if the controller was built for the
                                // session's primary camera. The repeating request is reissued only
                                // when a builder changed and the stream is ready.
                                if (exposureController.characteristics == info) {
                                    CameraSession.RequestSettings settings = requestBuilderController.settings;
                                    settings.load(exposureController);
                                    boolean updated = false;
                                    for (CameraSession.RequestBuilderController.RequestBuilders builders : (Collection<CameraSession.RequestBuilderController.RequestBuilders>) requestBuilderController.builderCache.values()) {
                                        // Every cached builder gets the settings, and updated is
                                        // true if any of them changed.
                                        updated |= settings.applyTo(builders);
                                    }

                                    if (updated && session.capturingController.isEnabled()) {
                                        boolean isRecording = session.recordingController.isEnabled();
                                        session.captureSessionController.setRepeatingRequest(isRecording);
                                    }
                                }
                            }
                        }
                    }

                    // Frees the slot for the texture callbacks to reuse, once every session has
                    // seen it.
                    streamConfig.latestFrame.clearReady();
                    return;
                }

                sb = new StringBuilder("Camera capture thread got unrecognised message: ");
            } else {
                // Any other message is logged and dropped while the controller is missing or not
                // enabled.
                sb = new StringBuilder("Ignoring received message as camera capture thread is currently not configured: ");
            }

            Log.w("CameraCaptureThread", sb.append(msg.what).toString());
        }
    }

    /**
     * Result that the worker hands to the creating thread in message 6.
     */
    public static final class ThreadResult {
        public final long threadId;
        public final int code;
        public final String message;

        public ThreadResult(long threadId, int code, String message) {
            this.threadId = threadId;
            this.code = code;
            this.message = message;
        }
    }

    public interface CaptureListener {
        // The id of the capture thread that the listener's recorder tracks
        long captureThreadId();
    }

    /**
     * Runs on the thread that threw. It records code 2 with the exception text, then runs
     * onThreadTerminated on that same thread so a result is still published.
     */
    public static final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        public final WeakReference outerRef;

        public UncaughtHandler(CaptureThread outer) {
            this.outerRef = new WeakReference(outer);
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            CaptureThread outer = (CaptureThread)this.outerRef.get();
            if (outer == null) {
                Log.e("CameraCaptureThread", "Failed to call camera capture thread uncaught exception handler due to null outer this");
            } else {
                StringBuilder sb = new StringBuilder("Camera capture thread experienced uncaught ");
                sb.append(ErrorFormatter.describe(throwable));
                Log.e("CameraCaptureThread", sb.toString());
                outer.errorCode = 2;
                outer.errorMessage = "Uncaught exception occurred in camera capture thread, namely " + throwable;
                long threadId;
                synchronized(outer) {
                    // threadId is read under the lock, like every other read of it.
                    threadId = outer.threadId;
                }

                outer.onThreadTerminated(threadId);
            }

        }
    }

    /**
     * Body of the worker thread, holding its CaptureThread only weakly.
     */
    public static final class ThreadRunner implements Runnable {
        public final WeakReference outerRef;

        public ThreadRunner(CaptureThread outer) {
            this.outerRef = new WeakReference(outer);
        }

        @Override
        public final void run() {
            CaptureThread outer = (CaptureThread)this.outerRef.get();
            if (outer == null) {
                Log.e("CameraCaptureThread", "Failed to run camera capture thread due to null outer this");
            } else {
                outer.errorCode = 0;
                outer.errorMessage = null;
                // A controller left from a previous run is released first, and the trackers are
                // reset without posting.
                outer.releaseController();
                outer.repeatingUpdater.resetTrackers(false);
                // Looper.prepare has to come before the MessageHandler is built, because that
                // handler binds to this thread's Looper.
                Looper.prepare();
                long threadId;
                CameraCaptureConfig config;
                SurfaceLabels previewConfig;
                // Taking the pending configs and publishing the handler in one locked block,
                // followed by notifyAll, lets isControllerReady return with the handler already
                // usable.
                synchronized(outer) {
                    threadId = outer.threadId;
                    config = outer.pendingConfig;
                    previewConfig = outer.pendingPreviewConfig;
                    outer.pendingConfig = null;
                    outer.pendingPreviewConfig = null;
                    MessageHandler messageHandler = outer.messageHandler = new MessageHandler(outer);
                    outer.looperHandle = ExecutorCompat.create(messageHandler);
                    outer.notifyAll();
                }

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                Log.i("CameraCaptureThread", "Configuring camera capture thread ID " + threadId);
                String message;
                // A null config, or a controller that fails to enter, ends the run with code 3 and
                // never enters the loop.
                if (config == null) {
                    outer.errorCode = 3;
                    message = "Camera capture configuration failed: Supplied config is null";
                    outer.errorMessage = message;
                } else {
                    (outer.controller = new ConfigureController(outer, config)).enter();
                    if (outer.controller.isEnabled()) {
                        outer.setPreviewSurfaces(previewConfig);
                        RepeatingUpdater updater = outer.repeatingUpdater;
                        FrameStages frameStages = updater.aeTracker;
                        frameStages.handlers.clear();
                        ResultStages resultStages = updater.awbTracker;
                        resultStages.handlers.clear();

                        // Each physical camera registers its handlers with the trackers under its
                        // camera id. A 125 ms frame duration matches the update period, which
                        // gives the 20-tick idle limit in run.
                        for (CameraSession session : (Collection<CameraSession>) outer.controller.cameraControllers.values()) {
                            for (PhysicalCameraController physical : (Collection<PhysicalCameraController>) session.writerSurfaceControllers.values()) {
                                frameStages.handlers.put(physical.cameraId, physical.frameHandler);
                                String cameraId = physical.cameraId;
                                resultStages.handlers.put(cameraId, physical.resultHandler);
                                OutputHandler outputHandler = physical.outputHandler;
                                outputHandler.frameDurationNs = 125000000L;
                                updater.frameCounters.put(cameraId, outputHandler);
                            }
                        }

                        frameStages.dirty = true;
                        resultStages.dirty = true;
                        updater.running = true;
                        updater.dispatchUpdates();
                        updater.schedulePeriodicUpdate();
                        // Blocks until message 4 or 5 quits the looper.
                        Looper.loop();
                    } else {
                        outer.errorCode = 3;
                        message = "Failed to immediately enter configure level controller";
                        outer.errorMessage = message;
                    }
                }

                // Reached after the loop ends or configuration fails, and publishes the thread
                // result.
                outer.onThreadTerminated(threadId);
            }
        }
    }
}
