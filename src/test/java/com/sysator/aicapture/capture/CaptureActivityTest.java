/*
 * Robolectric tests of the capture screen. setUp registers one back camera with a single 1280x720
 * output and an accelerometer, resets the shared settings store, and turns location services on.
 * The tests then check the tabs, buttons, settings intents, location dialog and preview transform.
 * The last test runs a full recording: it feeds camera frames through CameraStandIn, sends a
 * sensor event and a location fix, and reads back the files in the capture folder.
 */
package com.sysator.aicapture.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Size;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.camera.capture.CameraSession;
import app.camera.capture.CameraStandIn;
import app.camera.capture.CaptureThread;
import app.media.MediaWriterThread;
import app.sensor.SensorCaptureThread;

import com.google.android.material.tabs.TabLayout;
import com.sysator.aicapture.R;
import com.sysator.aicapture.settings.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;

import settings.CaptureKey;
import settings.CaptureSettingsManager;
import settings.SettingsPage;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * A process-wide instance, which is why setUp clears its preferences and cache before each
     * test.
     */
    private final CaptureSettingsManager store = CaptureSettingsManager.Holder.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per test instance; tearDown always takes it down to destroyed.
     */
    private final ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() {
        CameraCharacteristics chars = CameraStandIn.backCamera();
        // Its one output size for the encoder and the preview: 0x22 is the surfaces' format
        StreamConfiguration[] sizes = {new StreamConfiguration(0x22, 1280, 720, false)};
        // A minimum frame duration of 33,333,333 ns, about 30 frames a second.
        StreamConfigurationDuration[] durations = {new StreamConfigurationDuration(0x22, 1280, 720, 33_333_333L)};
        // Only the output sizes and their minimum frame durations are filled in; the other tables
        // are left empty or null.
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", chars);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // The shared store outlives a test: start each one from the defaults (video and location;
        // IMU only where the sensor registry found an IMU, so it is turned off here)
        store.prefs.edit().clear().commit();
        store.cache.clear();
        store.initialized = false;
        enable(CaptureKey.CAPTURE_IMU_ENABLED, false);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        // Destroying stops and joins the sensor capture thread that the location stream started
        controller.pause().stop().destroy();
    }

    private void enable(CaptureKey key, boolean enabled) {
        // The key's setting object is looked up first, then written.
        store.setBoolean(store.getBooleanSetting(key), enabled);
    }

    private CaptureActivity open() {
        CaptureActivity activity = controller.setup().get();
        // Runs the work that was posted to the main thread during setup, so the screen is settled
        // before the assertions.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private SettingsPage nextSettingsPage() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The settings page arrives as the serializable root_page extra of the started settings
        // activity.
        return (SettingsPage) intent.getSerializableExtra("root_page");
    }

    @Test
    public void showsOneTabAndOneButtonPerEnabledStream() {
        CaptureActivity activity = open();

        TabLayout tabs = activity.binding.tabLayout;
        // With IMU off, the default streams give two tabs.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Location", tabs.getTabAt(0).getText());
        assertEquals("Video", tabs.getTabAt(1).getText());
        // The first page that is not the location page is shown first
        assertEquals(1, activity.binding.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.binding.thirdButtonFrame.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.sixthButtonFrame.getVisibility());
        assertEquals(View.GONE, activity.binding.secondButtonFrame.getVisibility());
        assertEquals(View.INVISIBLE, activity.binding.leftPanel.getVisibility());
        assertTrue(activity.viewModel.ready);
        // The icons turn with the default orientation lock, landscape with the left side down
        assertEquals(90f, activity.binding.topBar.getChildAt(1).getRotation(), 0);
        assertEquals(90f, activity.binding.bottomBar.getChildAt(0).getRotation(), 0);

        // With every stream off, the pager is empty and the empty panel shows on the next start
        enable(CaptureKey.CAPTURE_LOC_ENABLED, false);
        enable(CaptureKey.CAPTURE_VIDEO_ENABLED, false);
        // The changed settings take effect when the activity starts again.
        controller.pause().stop().start().resume();
        assertEquals(0, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.binding.leftPanel.getVisibility());
        assertFalse(activity.viewModel.ready);
    }

    @Test
    public void buttonsOpenTheirSettingsPages() {
        CaptureActivity activity = open();

        activity.binding.thirdButton.performClick();
        assertEquals(SettingsPage.CAPTURE_LOC, nextSettingsPage());
        activity.binding.sixthButton.performLongClick();
        assertEquals(SettingsPage.CAPTURE_VIDEO, nextSettingsPage());
        activity.findViewById(R.id.stream_select).performClick();
        assertEquals(SettingsPage.CAPTURE_SELECT_STREAMS, nextSettingsPage());
        activity.findViewById(R.id.control_settings).performClick();
        assertEquals(SettingsPage.CAPTURE, nextSettingsPage());
    }

    @Test
    public void locationOffAsksOnceForTheLocationSettings() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        open();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens the system location-source settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        controller.pause().stop().start().resume();
        // After a restart, the latest dialog is still the first one, so no second prompt was
        // shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    // Native graphics for the real Matrix.setPolyToPoly
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewIsFittedBetweenTheBars() {
        CaptureActivity activity = open();
        // The container is measured at exactly 1080x2400 before the preview size is set.
        activity.binding.frameContainer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        activity.viewModel.mutableMargins.setValue(new CaptureActivityViewModel.MarginSet(
                new CaptureActivityViewModel.PageMargin[]{new CaptureActivityViewModel.PageMargin(100, 100)}));

        // Crop mode: the landscape frame fills the width and is centred in the band between bars
        activity.cameraPreview.setPreviewSize(new Size(1920, 1080));
        Matrix matrix = new Matrix();
        activity.cameraPreview.getTransform(matrix);
        RectF rect = new RectF(0, 0, 1080, 2400);
        matrix.mapRect(rect);
        // Scaled to the full width, 1920x1080 becomes 1080x607.5. With a margin of 100 on each
        // side, the band between the bars is 100 to 2300, centred on 1200, so the frame spans
        // 896.25 to 1503.75.
        assertEquals(new RectF(0, 896.25f, 1080, 1503.75f), rect);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, sleeping 10 ms and idling the main looper on each round (about 5
        // s at most), then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    // A sandbox of its own (native graphics, the camera stand-in), as the hardware registries are
    // built once a sandbox: here they hold this test's camera and accelerometer
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {CameraStandIn.SessionShadow.class, CameraStandIn.CodecShadow.class})
    public void recordToggleFillsACaptureFolder() throws Exception {
        // Camera and fine location are granted so both the camera and the location streams can
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        enable(CaptureKey.CAPTURE_IMU_ENABLED, true);
        CaptureActivity activity = open();
        // Robolectric draws nothing: the preview's texture is handed over as a drawn window would
        SurfaceTexture texture = new SurfaceTexture(0);
        activity.cameraPreview.setSurfaceTexture(texture);
        activity.cameraPreview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        CaptureThread camera = activity.viewModel.recorderManager.cameraState.processor;
        SensorCaptureThread sensors = activity.viewModel.recorderManager.sensorState.captureThread;
        // deliver needs a stored repeating request, so the test waits until the controller exists
        // and session 0 is capturing.
        await(() -> camera.controller != null && camera.controller.cameraControllers.get("0").capturingController.isEnabled());
        CameraSession session = camera.controller.cameraControllers.get("0");

        activity.binding.toggleButton.performClick();
        MediaWriterThread writer = session.writerSurfaceControllers.get("0").writer.frameQueue;
        // Frames are fed only once the camera recording, its writer and the sensor recording are
        // all running.
        await(() -> session.recordingController.isEnabled() && writer.writer != null
                && sensors.recordingController.recordingController.isEnabled());
        CameraStandIn.deliver(100, 1_000_000_000L);
        CameraStandIn.deliver(101, 1_033_333_333L);
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{9.81f, 0, 0}).setTimestamp(1_010_000_000L).build();
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(event, accelerometer);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        // The accuracy of 12.6 m is expected on screen rounded to 13m.
        fix.setAccuracy(12.6f);
        fix.setElapsedRealtimeNanos(1_020_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The stats reach the screen at the next update, 125 ms on
        ShadowSystemClock.advanceBy(Duration.ofMillis(125));
        await(() -> activity.binding.elapsedTimeView.getVisibility() == View.VISIBLE
                && activity.binding.locationText.getText().toString().equals("13m Location"));
        // The resolution is shown as width, multiplication sign, height.
        assertEquals("1280\u00d7720", activity.binding.resolutionText.getText().toString());
        activity.binding.toggleButton.performClick();
        // The camera goes on with frames: the recording ends at the first one of the preview request
        for (long frame = 102; writer.running && frame < 500; frame++) {
            // Keeps the 30 fps spacing: frame 102 gets 1_000_000_000 + 2 × 33_333_333 =
            // 1_066_666_666 ns. Feeding stops once the writer stops, or at frame 499.
            CameraStandIn.deliver(frame, 1_000_000_000L + (frame - 100) * 33_333_333L);
            Thread.sleep(10);
        }
        await(() -> !writer.running && !sensors.recordingController.recordingController.isEnabled());

        // Robolectric has no media directories, so the capture folder is under the files directory
        File dir = new File(app.getExternalFilesDir(null), "captures").listFiles()[0];
        JSONObject info = new JSONObject(read(dir, "capture_info.json"));
        assertEquals("1280", info.getJSONObject("camera").getJSONObject("captureConfig").getJSONObject("sessions")
                .getJSONObject("0").getJSONObject("physicalCameras").getJSONObject("0").getJSONObject("recordingSize").getString("width"));
        assertEquals("sensors.csv", info.getJSONObject("sensor").getJSONObject("recordingConfig").getString("sensorFilePath"));
        assertTrue(new File(dir, "camera_0.mp4").length() > 0);
        assertTrue(read(dir, "camera_0_requests.csv").contains("1, 2, 1, 1000000000"));
        // The second frame is logged at 1033333000 ns, its microsecond encoder time times 1000,
        // which drops the last 333 ns.
        assertTrue(read(dir, "camera_0_frames.csv").contains("2, 1033333000"));
        // The accelerometer event is expected with its 1010000000 ns timestamp and 9.81 as its
        // first value.
        assertTrue(read(dir, "sensors.csv").contains("1010000000, 0.000000, U, 9.810000"));
        // The fix is expected with its 1020000000 ns elapsed time, its latitude and longitude, and
        // an accuracy of 12.600.
        assertTrue(read(dir, "location.csv").contains("1020000000, 0, 0.000000, 47.50000000, 8.25000000, 12.600"));
        JSONObject results = new JSONObject(read(dir, "capture_results.json"));
        // Both the camera and the sensor sections of the results file must report that they
        // recorded.
        assertTrue(results.getJSONObject("camera").getBoolean("recorded") && results.getJSONObject("sensor").getBoolean("recorded"));
    }
}
