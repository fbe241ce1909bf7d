package app.camera.capture;

import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.camera.sensor.FrameStages;
import app.camera.sensor.OutputHandler;
import app.camera.sensor.ResultStages;
import app.capture.config.PhysicalCaptureConfig;
import app.util.ErrorFormatter;
import app.flags.BaseController;
import app.flags.BaseFlag;
import app.flags.LevelFlag;
import app.hardware.CameraInfo2;
import app.media.MediaWriterThread;
import app.media.VideoTrackConfig;

import java.util.Collections;
import java.util.Set;

/**
 * Controller for one physical camera of a session; it owns that camera's writer surface controller
 * and running flag.
 */
public final class PhysicalCameraController extends BaseController {
    // The configure controller owning the camera session
    public final ConfigureController owner;
    // The camera session this physical camera belongs to
    public final CameraSession parent;
    // Static immutable information about this camera
    public final CameraInfo2 cameraInfo;
    // Capture configuration of this physical camera
    public final PhysicalCaptureConfig config;
    // Camera ID for this physical camera
    public final String cameraId;
    // Surfaces to be used as an output of the current session
    public Set<Surface> pendingSurfaces = Collections.emptySet(), activeSurfaces = Collections.emptySet(),
            outputSurfaces = Collections.emptySet();
    public final FrameStages.FrameHandler frameHandler = new FrameStages.FrameHandler();
    public final ResultStages.ResultHandler resultHandler = new ResultStages.ResultHandler();
    public final OutputHandler outputHandler = new OutputHandler();
    // Raised while the writer thread is running
    public final LevelFlag runningFlag;
    // Controller of the writer surface of this camera
    public final WriterSurfaceController writer;

    public PhysicalCameraController(final CameraSession mgr, final PhysicalCaptureConfig config) {
        // The label joins the session label and "phys=<id>".
        super("PhysicalCamera", buildLabel(mgr, config));
        this.config = config; cameraInfo = config.camera; cameraId = cameraInfo.id; parent = mgr; owner = mgr.cameraManager;
        final LevelFlag writerRunning = runningFlag = new LevelFlag("WriterThreadRunningFlag", label, false);
        // The running flag is a child of this controller, so it stops with it.
        writerRunning.addParent(this, BaseFlag.StopMode.STOP);
        // The writer surface controller depends on this controller.
        writer = new WriterSurfaceController(); writer.addParent(this);
    }

    // Joins the session label and the physical camera id into this controller's label
    private static String buildLabel(final CameraSession manager, final PhysicalCaptureConfig cameraInfo) {
        // Example: session label "main" and id "2" give "main, phys=2". A null or empty session
        // label gives "phys=2".
        final String physTag = cameraInfo.camera.id, msg = "phys=" + physTag;
        StringBuilder build = null;
        for (final String part : new String[] { manager.label, msg }) {
            if (part != null && part.length() > 0) {
                if (build == null) build = new StringBuilder(part);
                else build.append(", ").append(part);
            }
        }
        return build != null ? build.toString() : "";
    }

    public final class WriterSurfaceController extends BaseController implements MediaWriterThread.Listener {
        // Persistent input surface the camera writes into, or null when released
        public Surface surface = null;
        // Video track configuration for the surface
        public VideoTrackConfig encoder = null;
        // The codec that is wrapped by this writer or null if it was released
        public MediaCodec codec = null;
        // The thread responsible for processing the payloads prepared for this surface
        public final MediaWriterThread frameQueue = new MediaWriterThread();

        public WriterSurfaceController() {
            super("WriterSurfaceController", PhysicalCameraController.this.label);
            // The writer thread reports back to this controller through the listener.
            frameQueue.listener = this;
        }

        // Mirrors the writer thread's running state into the running flag
        public final void updateRunningFlag() {
            final LevelFlag active = runningFlag;
            final MediaWriterThread writer = frameQueue;
            boolean val;
            // The running state is read under the writer thread's monitor.
            synchronized (writer) {
                val = writer.running;
            }
            active.updateState(val);
            // Once the writer thread has stopped, a stop waiting for it may go on.
            if (!runningFlag.active) notifyParents();
        }

        @Override
        public final boolean onPrepare() {
            try {
                // The surface is assigned before later steps run. If one of them throws, the
                // surface stays set while start returns false.
                final Surface surf = surface = MediaCodec.createPersistentInputSurface();
                final PhysicalCaptureConfig cfg = PhysicalCameraController.this.config;
                final int width = cfg.previewSize.getWidth(), height = cfg.previewSize.getHeight();
                final VideoTrackConfig.Builder tracks = new VideoTrackConfig.Builder();
                // These frame rate and bitrate values are overwritten below.
                tracks.frameRate = 30f;
                tracks.bitrate = 0;
                tracks.surface = surf;
                // Select the source format
                tracks.width = width;
                tracks.height = height;
                // Frame rate of the session's primary physical config
                tracks.frameRate = parent.config.primaryPhysicalConfig.frameRate;
                // Bitrate estimated from resolution and frame rate, scaled by the zoom factor
                float variationFactor;
                // The factor is 1 on every SDK level, because Math.round(1f) is 1.
                final float d = Build.VERSION.SDK_INT >= 25 ? 1f : Math.max(Math.round(1f), 1); variationFactor = d; final float zoom = cfg.zoom;
                // The estimate is scaled by the config's zoom; a zoom of 2 doubles the bitrate.
                tracks.bitrate = Math.round(VideoTrackConfig.estimateBitrate(width, height, tracks.frameRate, variationFactor) * zoom);
                encoder = new VideoTrackConfig(tracks);
                markStarted(true);
                return true;
            }
            catch (final Exception exc) {
                // Any failure is logged and reported as an unsuccessful start rather than
                // rethrown.
                Log.w("WriterSurfaceController", "Attempt to create writer surface resulted in " + ErrorFormatter.describe(exc));
                return false;
            }
        }

        @Override
        public final void onReset(final boolean asynchronous) {
            MediaCodec buf;
            if ((buf = codec) != null) {
                // Each resource is nulled after release, so a repeated stop releases nothing
                // twice.
                buf.release(); codec = null;
            }
            encoder = null;
            Surface surface;
            if ((surface = this.surface) != null) {
                surface.release(); this.surface = null;
            }
            markStopped();
        }

        // Quiescent only while the writer thread is not running and no pending request targets the surface
        @Override
        public final boolean isQuiescent() {
            if (!super.isQuiescent()) {
                return false;
            }
            final PhysicalCameraController physical = PhysicalCameraController.this;
            if (!physical.runningFlag.active) {
                final Surface mine = surface;
                if (mine != null) {
                    // Scans every pending request of the session on each call.
                    for (final CameraSession.PendingCaptureRequest pending : parent.captureSessionController.pendingRequests.values()) {
                        if (pending.writerSurfaces.contains(mine)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
    }
}
