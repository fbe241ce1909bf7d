/*
 * Runs the camera capture thread under Robolectric, with CameraStandIn's session and codec shadows
 * and one back camera registered with the shadowed CameraManager. Setup follows the view model: a
 * preview view, a pending config and a started capture thread, then a wait until capturing is on.
 * One test records two frames, stops, and checks the CSV files, the mp4, the results JSON and the
 * stats sent to LiveData. The other test adds a second preview view. Teardown removes the previews
 * and expects the thread to end.
 */
package app.camera.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import app.camera.exposure.AutoOemExposure;
import app.capture.config.CameraCaptureConfig;
import app.capture.config.CameraRecordConfig;
import app.capture.config.PhysicalCaptureConfig;
import app.capture.config.PhysicalRecordConfig;
import app.capture.config.SessionCaptureConfig;
import app.capture.config.SessionRecordConfig;
import app.hardware.CameraInfo;
import app.hardware.CameraInfo2;
import app.media.MediaWriterThread;
import app.settings.ExposureMode;
import recorder.RecorderManager;
import settings.CaptureSettingsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.SessionShadow.class, CameraStandIn.CodecShadow.class})
public class CameraRecordingTest {

    // Gives the recording test a fresh directory that is deleted after each test.
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private RecorderManager manager;
    private CaptureThread thread;
    private Thread captureThread;
    private CameraInfo2 camera;
    private CameraCaptureConfig config;
    private CameraSession session;

    // Polls up to 500 times with 10 ms sleeps, about 5 s in all, then asserts the condition once
    // more, so a timeout fails the test instead of hanging it.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private TextureView preview() {
        // The SurfaceTexture gives the view a texture for the preview to draw into.
        TextureView view = new TextureView(app);
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    // Starts the capture thread as the view model does, with a preview view, and starts capturing
    @Before
    public void startCapturing() throws Exception {
        // The static sequence counter is reset because static fields can keep their values from
        // one test to the next.
        CameraStandIn.sequence = 0;
        // The capture thread needs the CAMERA permission, and CameraInfo needs camera "0" in the
        // shadowed CameraManager before it reads the cameras.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", CameraStandIn.backCamera());
        camera = new CameraInfo().camerasById.get("0");
        manager = new RecorderManager(CaptureSettingsManager.Holder.INSTANCE);
        thread = manager.cameraState.processor;
        PhysicalCaptureConfig.Builder physical = new PhysicalCaptureConfig.Builder(camera, new Size(640, 480), new Size(320, 240));
        // encodingQuality takes ExposureMode.AUTO_OEM; the end of setup checks that it produced an
        // AutoOemExposure session mode.
        physical.encodingQuality = ExposureMode.AUTO_OEM;
        // The configs nest: one physical config for camera 0 inside one session config, inside the
        // camera capture config.
        ArrayList<PhysicalCaptureConfig> physicals = new ArrayList<>(List.of(new PhysicalCaptureConfig(physical)));
        ArrayList<SessionCaptureConfig> sessions = new ArrayList<>(List.of(new SessionCaptureConfig(new SessionCaptureConfig.Builder(camera, physicals))));
        config = new CameraCaptureConfig(new CameraCaptureConfig.Builder(sessions));

        // Maps the preview view to camera 0 so that recreatePreviewSurfaces below has a view to
        // build the pending preview from.
        thread.physicalPreviewViews.put(preview(), "0");
        thread.resetPreviews();
        // The pending fields and the incremented threadId are set together under the thread's
        // lock, so the runner starts from one consistent pending state.
        synchronized (thread) {
            thread.hasPendingPreview = true;
            thread.currentConfig = config;
            thread.pendingConfig = config;
            thread.pendingPreviewConfig = thread.recreatePreviewSurfaces();
            thread.threadId++;
            thread.threadRunning = true;
        }
        // Before it starts, the thread is tracked in childThreads and given the thread's
        // uncaughtHandler; onThreadStarted runs only after the start.
        captureThread = new Thread(thread.threadRunner, "CameraCaptureThread");
        thread.childThreads.add(captureThread);
        captureThread.setUncaughtExceptionHandler(thread.uncaughtHandler);
        captureThread.start();
        thread.onThreadStarted();

        // Waits for the controller first and then for camera 0's session controller, so that each
        // read below finds an object.
        await(() -> thread.controller != null && thread.controller.isEnabled());
        session = thread.controller.cameraControllers.get("0");
        await(() -> session.captureSessionController.isEnabled());
        assertTrue(thread.isControllerReady());
        // The message is followed by a wait for the capturing controller and by a check that
        // AUTO_OEM produced an AutoOemExposure.
        thread.messageHandler.sendMessage(thread.messageHandler.obtainMessage(3, 1, 0, null));
        await(() -> session.capturingController.isEnabled());
        assertTrue(session.sessionModes.get(camera) instanceof AutoOemExposure);
    }

    @After
    public void stopThread() throws InterruptedException {
        // Removing the previews must let the capture thread finish: the join waits up to 5 s, and
        // the test fails if the thread is still alive.
        thread.resetPreviews();
        captureThread.join(5000);
        assertFalse(captureThread.isAlive());
    }

    @Test
    public void aRecordingWritesTheVideoAndTheMetadataOfEachFrame() throws Exception {
        // As the record toggle starts a recording, and stops it through the recorder manager
        File dir = folder.newFolder("capture_1");
        // The recording state is set on the manager directly, with its output going into the
        // temporary folder.
        manager.recording = true;
        manager.recordingState = new RecorderManager.RecordingState();
        manager.recordingState.outputFile = dir;
        manager.cameraState.recorded = true;
        // All record files share the base path capture_1/camera_0, for example
        // capture_1/camera_0_frames.csv and capture_1/camera_0.mp4.
        String base = dir.getPath() + File.separatorChar + "camera_0";
        SessionRecordConfig.Builder sessionRecord = new SessionRecordConfig.Builder(camera, dir.getPath());
        sessionRecord.csvPath = base + "_requests.csv";
        PhysicalRecordConfig.Builder cameraRecord = new PhysicalRecordConfig.Builder(camera, base);
        cameraRecord.framesCsvPath = base + "_frames.csv";
        cameraRecord.capturesCsvPath = base + "_captures.csv";
        CameraRecordConfig record = new CameraRecordConfig(new CameraRecordConfig.Builder(
            new ArrayList<>(List.of(new SessionRecordConfig(sessionRecord))), new ArrayList<>(List.of(new PhysicalRecordConfig(cameraRecord)))));
        // The record config travels as the message object. The wait then needs both an enabled
        // recording controller and an open writer on the frame queue.
        thread.messageHandler.sendMessage(thread.messageHandler.obtainMessage(3, 3, 0, record));
        MediaWriterThread writer = session.writerSurfaceControllers.get("0").writer.frameQueue;
        await(() -> session.recordingController.isEnabled() && writer.writer != null);

        // Two frames 33,333,333 ns apart, about 30 fps, come before the stop; a third comes after
        // the preview request is in place.
        CameraStandIn.deliver(100, 1_000_000_000L);
        CameraStandIn.deliver(101, 1_033_333_333L);
        manager.stopRecording();
        // The recording ends at the first frame of the preview request that replaced the writer request
        await(() -> CameraStandIn.sequence == 3);
        CameraStandIn.deliver(102, 1_066_666_666L);
        // The frame queue stops running once the recording has ended, so the files are complete
        // before they are read.
        await(() -> !writer.running);

        List<String> requests = Files.readAllLines(new File(base + "_requests.csv").toPath());
        assertEquals("Request, SeqID, Frame, Timestamp, Time, Type, CONTROL_CAPTURE_INTENT", requests.get(0));
        // The Time column is seconds since the first frame. The writer row is at 0.000000, and the
        // preview row is at (1066666666 - 1000000000) / 1e9 = 0.066667.
        assertEquals("1, 2, 1, 1000000000, 0.000000, W, 3", requests.get(1));
        assertEquals(", 3, 3, 1066666666, 0.066667, P, 3", requests.get(2));
        // The captures file holds a header and two rows; its third line is the second frame,
        // 33333333 ns or 0.033333 s after the first.
        List<String> captures = Files.readAllLines(new File(base + "_captures.csv").toPath());
        assertEquals(3, captures.size());
        assertTrue(captures.get(2).startsWith("2, 1033333333, 0.033333, null, "));
        // The frames file keeps microsecond precision: 1033333333 ns is written as 1033333000,
        // while 1000000000 is already exact.
        assertEquals(List.of("Frame, Timestamp", "1, 1000000000", "2, 1033333000"),
            Files.readAllLines(new File(base + "_frames.csv").toPath()));
        // The muxer stopped, which closed the file with its two samples
        assertEquals(8, new File(base + ".mp4").length());
        JSONObject results = new JSONObject(new String(Files.readAllBytes(new File(dir, "capture_results.json").toPath())));
        // recorded reads back true, matching manager.cameraState.recorded as it was set above.
        assertTrue(results.getJSONObject("camera").getBoolean("recorded"));

        // The frame and recording stats reach the UI at the next update
        ShadowSystemClock.advanceBy(Duration.ofMillis(125));
        // Each poll idles the main looper so that the posted LiveData updates run. minTimestamp is
        // the first frame's timestamp, and the frame data keeps the third frame's.
        await(() -> { shadowOf(Looper.getMainLooper()).idle(); return thread.sensorLiveData.resultData.getValue().handlers.get("0").minTimestamp != null; });
        assertEquals(1_000_000_000L, (long) thread.sensorLiveData.resultData.getValue().handlers.get("0").minTimestamp);
        assertEquals(1_066_666_666L, (long) thread.sensorLiveData.frameData.getValue().handlers.get("0").timestamp);
    }

    @Test
    public void aNewPreviewViewJoinsTheRepeatingRequest() throws Exception {
        TextureView view = preview();
        // Adds a second view for camera 0 during preview; the repeating request must then target
        // two surfaces, the first view's and the new one's.
        thread.addPreviewView(view, "0", config, true);
        await(() -> { shadowOf(Looper.getMainLooper()).idle(); return CameraStandIn.request.getTargets().size() == 2; });
        // The new view's own surface, looked up through surfaceInfos, must be among the targets.
        assertTrue(CameraStandIn.request.getTargets().contains(((CaptureThread.SurfaceInfo) thread.surfaceInfos.get(view)).surface));
    }
}
