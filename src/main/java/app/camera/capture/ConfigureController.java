package app.camera.capture;

import android.app.Application;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import app.capture.config.CameraCaptureConfig;
import app.capture.config.SessionCaptureConfig;
import app.context.AppContextHolder;
import app.flags.BaseController;
import app.flags.BaseFlag;
import app.flags.LevelFlag;
import app.flags.SimpleController;
import app.hardware.CameraInfo;
import app.debug.DebugLog;
import app.media.MediaWriterThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

// Controller that configures the camera sessions and the flags and conditions gating them
public final class ConfigureController extends BaseController {
    // The capture configuration the sessions are built from
    public final CameraCaptureConfig deviceList;
    // Reference to the thread this controller runs on
    public final CaptureThread host;
    // Application instance
    public final Application application = AppContextHolder.Holder.INSTANCE.application;
    // Instance of the camera manager system service
    public final CameraManager cameraManager = CameraInfo.Holder.instance.cameraManager;
    // List of cameras sessions, keyed by camera id
    public final LinkedHashMap<String, CameraSession> cameraControllers = new LinkedHashMap<>();
    // Preview surfaces that the UI asked to omit until the next preview config
    public final HashSet<Surface> omittedSurfaces = new HashSet<>();
    // Request ids grouped by output surface
    public final HashMap<Surface, ControllerGroup> surfaceGroups = new HashMap<>();
    // Writer threads of dropped sessions that still have work pending
    public final HashSet<MediaWriterThread> pendingSessions = new HashSet<>();
    // Flag for complete preview surfaces
    public LevelFlag completeFlag = null;
    // Condition over all camera devices
    public CameraDevicesCondition cameraDevicesCondition = null;
    // Condition over the sessionable flags of all cameras
    public SimpleController allSessionsCondition = null;
    // Condition permitting capture sessions, depending on the two conditions above
    public SimpleController permitSessionsCondition = null;
    // Flag permitting capturing
    public LevelFlag capturingFlag = null;
    // Flag permitting recording
    public LevelFlag recordingFlag = null;
    // Whether the controller is closing
    public boolean closing = false;

    public ConfigureController(final CaptureThread ht, final CameraCaptureConfig ctl) {
        super("ConfigureController", "camera");
        host = ht;
        deviceList = ctl;
    }

    // Releases the host's controller and quits the looper once that controller is gone or stopped
    @Override
    public final void onCleanup() {
        super.onCleanup();
        final CaptureThread ht = host;
        final BaseController ctl = ht.controller;
        // Quits only once the host's controller is absent or stopped, so a live controller keeps
        // the looper running.
        if (ctl == null || ctl.isStopped()) {
            ht.releaseController();
            // Must run on a looper thread, because Looper.myLooper() is null elsewhere; quitSafely
            // still delivers messages already due.
            Looper.myLooper().quitSafely();
        }
    }

    // Prune pending writer threads that have no work left
    public final void pruneSessions() {
        final HashSet<MediaWriterThread> pending = pendingSessions;
        final Iterator<MediaWriterThread> iterPws = pending.iterator();
        while (iterPws.hasNext()) {
            final MediaWriterThread pws = iterPws.next();
            pws.pruneThreads();
            if (pws.threads.isEmpty()) { // No threads left
                pws.listener = null; // No longer notified
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the set.
                iterPws.remove();
            }
        }
    }

    // Detach all output surfaces
    public final void releaseSurfaces() {
        // Notify the host of the omitted requests of every surface
        final HashMap<Surface, ControllerGroup> surfaces = surfaceGroups;
        for (final Map.Entry<Surface, ControllerGroup> entry : surfaces.entrySet()) {
            final ControllerGroup group = entry.getValue();
            final HashSet<Long> ids = group.ids;
            final Surface surf = entry.getKey();
            // Each surface's ids are reported once, because the map is cleared right after.
            host.onRequestsOmitted(ids, surf);
        }
        surfaces.clear();
    }

    // Drop all sessions, keeping the writer threads that still have work
    public final void collectSessions() {
        final LinkedHashMap<String, CameraSession> sessions = cameraControllers;
        for (final CameraSession mgr : sessions.values()) {
            for (final PhysicalCameraController physCon: mgr.writerSurfaceControllers.values()) {
                final PhysicalCameraController.WriterSurfaceController wsc = physCon.writer;
                final MediaWriterThread pws = wsc.frameQueue;
                pws.pruneThreads();
                // A writer with no threads left is dropped along with its session; only busy ones
                // are kept for pruneSessions and closeSessions.
                if (pws.threads.isEmpty()) { // No threads left
                    wsc.frameQueue.listener = null; // No longer notified
                }
                else {
                    pendingSessions.add(wsc.frameQueue);
                }
            }
        }
        // The writers are already in pendingSessions before the map is cleared, so clearing the
        // sessions does not lose running writers.
        sessions.clear();
    }

    // Stop all writer threads and drop the pending ones
    public final void closeSessions() {
        for (final CameraSession mgr : cameraControllers.values()) {
            for (final PhysicalCameraController physCon : mgr.writerSurfaceControllers.values()) {
                physCon.writer.frameQueue.stopAndJoin();
            }
        }
        // Afterwards pendingSessions is empty and every listener is detached.
        final HashSet<MediaWriterThread> list = pendingSessions;
        final Iterator<MediaWriterThread> iterPws = list.iterator();
        while (iterPws.hasNext()) {
            final MediaWriterThread pws = iterPws.next();
            pws.stopAndJoin();
            pws.listener = null;
            iterPws.remove();
        }
    }

    // Forcibly close opened camera devices and writer surfaces
    public final void rawCloseAll() {
        // Closes devices and surfaces directly, without going through the controllers' stop paths.
        for (final CameraSession srcMgr : cameraControllers.values()) {
            final CameraSession.CameraDeviceController devCtlr = srcMgr.deviceController;
            final CameraDevice device = devCtlr.camera;
            if (device != null) {
                device.close();
                DebugLog.logLine(new StringBuilder("Clean-up mode performed a raw close of camera "), srcMgr.cameraId, "CameraDeviceController");
            }
            for (final PhysicalCameraController fileMgr : srcMgr.writerSurfaceControllers.values()) {
                final PhysicalCameraController.WriterSurfaceController wsc = fileMgr.writer;
                Surface surface;
                if ((surface = wsc.surface) != null) {
                    surface.release();
                    DebugLog.logLine(new StringBuilder("Clean-up mode performed a raw release of the writer surface for camera "), fileMgr.cameraId, "WriterSurfaceController");
                }
            }
            final CameraSession.CaptureRequestMetadataWriter wri;
            if ((wri = srcMgr.recordingController.requestWriter) != null) {
                wri.close();
                // Nulled so the metadata writer is not closed a second time.
                srcMgr.recordingController.requestWriter = null;
            }
            srcMgr.recordingController.closeWriters();
        }
    }

    // Test whether any session is active
    public final boolean isAnyCameraActive() {
        for (CameraSession active : cameraControllers.values()) {
            if (active.deviceController.opening) {
                return true;
            }
        }
        // With no sessions, no camera is active.
        return false;
    }

    // Remove the omitted surfaces from the given set
    public final Set<Surface> filterNonConflicting(final Set<Surface> foreignIds) {
        final HashSet<Surface> canvasIds = omittedSurfaces;
        // If either set is null or empty, the sets count as disjoint and foreignIds is returned as
        // given, which may be null.
        final boolean disjoint = foreignIds != null && !foreignIds.isEmpty() && canvasIds != null && !canvasIds.isEmpty() ?
                Collections.disjoint(foreignIds, canvasIds) : true;
        // Here the caller's own set comes back, not a copy.
        if (disjoint) {
            return foreignIds;
        }
        else {
            // Example: foreign {a, b} and omitted {b} give the read-only set {a}.
            final Set<Surface> intersect = new HashSet<>(foreignIds);
            intersect.removeAll(canvasIds);
            return Collections.unmodifiableSet(intersect);
        }
    }

    @Override
    public final boolean onPrepare() {
        if (cameraManager == null) {
            Log.e("ConfigureController", "Failed to retrieve camera manager system service");
            // Returns before any flag is built, so the flag fields keep their earlier values or
            // null.
            return false;
        }

        // Forget the previous sessions and their surfaces
        collectSessions();

        releaseSurfaces();
        omittedSurfaces.clear();

        // Flags and conditions are rebuilt on every start; stop detaches the previous ones.
        completeFlag = new LevelFlag("CompletePreviewSurfacesFlag", "", false);
        completeFlag.addParent(this, BaseFlag.StopMode.STOP_EXIT);

        cameraDevicesCondition = new CameraDevicesCondition("AllCameraDevicesConditn", "");
        cameraDevicesCondition.attach(this, BaseFlag.StopMode.STOP_EXIT, BaseFlag.EnterMode.BASE_EXIT);

        allSessionsCondition = new SimpleController("AllCamerasSessionableCondition", "");
        allSessionsCondition.attach(this, BaseFlag.StopMode.STOP_EXIT, BaseFlag.EnterMode.BASE_EXIT);

        // Permits capture sessions once both conditions above are met
        permitSessionsCondition = new SimpleController("PermitCaptureSessionsCondition", "");
        permitSessionsCondition.attach(this, BaseFlag.StopMode.STOP_EXIT, BaseFlag.EnterMode.BASE_EXIT);
        // Permission follows both conditions: it needs every camera device and every sessionable
        // flag.
        permitSessionsCondition.attach(cameraDevicesCondition, BaseFlag.StopMode.STOP, BaseFlag.EnterMode.ENTER);
        permitSessionsCondition.attach(allSessionsCondition, BaseFlag.StopMode.STOP, BaseFlag.EnterMode.ENTER);

        capturingFlag = new LevelFlag("PermitCapturingFlag", "", false);
        capturingFlag.addParent(this, BaseFlag.StopMode.STOP_EXIT);

        recordingFlag = new LevelFlag("PermitRecordingFlag", "", false);
        recordingFlag.addParent(this, BaseFlag.StopMode.STOP_EXIT);

        // Create one camera session per session config
        for (final SessionCaptureConfig config : deviceList.sessionConfigs) {
            final CameraSession dstMgr = new CameraSession(this, config);
            // Iteration follows config order. A later config with the same camera id replaces the
            // earlier map entry.
            cameraControllers.put(dstMgr.cameraId, dstMgr);
            dstMgr.attach(this, BaseFlag.StopMode.STOP_EXIT, BaseFlag.EnterMode.BASE_EXIT);
            cameraDevicesCondition.addParent(dstMgr.deviceController);
            allSessionsCondition.addFlag(dstMgr.sessionableFlag, BaseFlag.EnterMode.BASE, true);
        }

        // Children are refreshed before the controller is marked started. Pruning afterwards drops
        // writers that finished meanwhile.
        refreshChildren(); markStarted(true);
        pruneSessions();
        return true;
    }

    @Override
    public final void onReset(final boolean asynchronous) {

        // Sessions are detached before the flags and conditions they feed.
        for (final CameraSession mgr : cameraControllers.values()) {
            mgr.detach(true);
        }
        // Requires an earlier successful start; these fields are null until then.
        recordingFlag.detach(true); capturingFlag.detach(true); permitSessionsCondition.detach(true); allSessionsCondition.detach(true); cameraDevicesCondition.detach(true); completeFlag.detach(true);

        releaseSurfaces();
        omittedSurfaces.clear();
        refreshChildren();markStopped();pruneSessions();
    }

    /**
     * Groups the request ids and camera names that share one output surface.
     */
    public static final class ControllerGroup {
        public Set<String> names;
        // Request ids reported for the surface
        public final HashSet<Long> ids = new HashSet<>();

        public ControllerGroup(final long id, final HashSet<String> cameras) {
            // A group always starts with the id it was created for.
            ids.add(id);
            names = cameras;
        }
    }

    // Condition over the camera device controllers of all sessions
    public static final class CameraDevicesCondition extends SimpleController {
        public CameraDevicesCondition(final String an, final String tag) {
            super(an, tag);
        }

        @Override
        public final boolean allConditionsMet() {
            // With no inputs, the condition counts as met.
            for (final Map.Entry<BaseFlag, Supplier<Boolean>> entry : inputs.entrySet()) {
                final BaseFlag original = entry.getKey();
                final boolean b = entry.getValue().get();
                // An unset input only counts as met for an exempt camera device controller
                if (!b && (!(original instanceof CameraSession.CameraDeviceController) || !((CameraSession.CameraDeviceController) original).permanentlyFailed)) {
                    return false;
                }
            }
            return true;
        }
    }
}
