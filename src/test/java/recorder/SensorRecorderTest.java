/*
 * Drives a SensorRecorder through RecorderManager on a SensorCaptureThread as the app does, with
 * an accelerometer, a gyroscope and a rotation sensor and fine location granted. It then checks
 * the recorded CSV files, the capture_info JSON, the capture results and the live rate and fix
 * status. setUp starts capture, waits for the thread, sends the start message and marks the
 * sensors ready. send, sensorEvent and fix each post to the thread's control handler and run its
 * looper, so their effects are complete before the assertions. stopCapturing stops capture, joins
 * the worker threads and drains the main looper.
 */
package recorder;

import static android.hardware.Sensor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.capture.data.LocationData;
import app.hardware.LocationProvider;
import app.hardware.SensorHardwareInfo;
import app.hardware.SensorInfo;
import app.sensor.SensorCaptureThread;
import settings.CaptureKey;
import settings.CaptureSettingsManager;

/** A sensor recording as the view model, CaptureStartObserver and RecorderManager drive it. */
@RunWith(SensorRecorderTest.OwnProcess.class)
public class SensorRecorderTest {

    /**
     * The sensor registry is built once a process, from the sensors there are then, so these tests
     * run in a sandbox of their own, as if on a device with these sensors.
     */
    public static final class OwnProcess extends RobolectricTestRunner {
        public OwnProcess(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().build());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private SensorInfo accelerometer, gyroscope, rotation;
    private RecorderManager manager;
    private SensorRecorder recorder;
    private SensorCaptureThread thread;

    @Before
    public void startCapturing() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The sensors must exist before the registry is first read below, because it is built once
        // from the sensors present at that time.
        for (int type : new int[] {TYPE_ACCELEROMETER, TYPE_GYROSCOPE, TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorHardwareInfo registry = SensorHardwareInfo.Holder.instance;
        accelerometer = registry.sensorsByType.get(TYPE_ACCELEROMETER).primarySensor;
        gyroscope = registry.sensorsByType.get(TYPE_GYROSCOPE).primarySensor;
        rotation = registry.sensorsByType.get(TYPE_ROTATION_VECTOR).primarySensor;

        // IMU and location are on by default, pose is off; the gyroscope's channel is turned off
        CaptureSettingsManager settings = new CaptureSettingsManager();
        // The subkey is the gyroscope's uniqueName, and false turns off its channel, which is why
        // no gyroscope rows appear in sensors.csv.
        settings.setBoolean(settings.getBooleanSubkey(CaptureKey.CAPTURE_IMU_CHANNEL__ENABLED, gyroscope.uniqueName), false);
        manager = new RecorderManager(settings);
        recorder = manager.sensorState;
        assertTrue(recorder.startCapture());
        thread = recorder.captureThread;
        // The view model's start of capturing
        assertTrue(thread.awaitConfigured());
        send(1, 1, null);
        recorder.sensorsReady = true;
    }

    private void send(int what, int action, Object config) {
        // The action travels as arg1, arg2 is always 0, and the config is the message object.
        thread.controlHandler.sendMessage(thread.controlHandler.obtainMessage(what, action, 0, config));
        shadowOf(thread.controlHandler.getLooper()).idle();
    }

    // The sensor service calls its listeners on the handler they were registered with
    private void sensorEvent(SensorInfo sensor, long nanos, float... values) {
        Handler handler = thread.controlHandler;
        // Posting to the control handler delivers the event on the capture thread's looper, where
        // the listeners were registered.
        handler.post(() -> shadowOf(SensorHardwareInfo.Holder.instance.sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor.sensor).setTimestamp(nanos)
                        .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setValues(values).build()));
        shadowOf(handler.getLooper()).idle();
    }

    private void fix(double latitude, long nanos) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The elapsed-realtime nanos, not the wall-clock time, are the timestamp that location.csv
        // records.
        location.setElapsedRealtimeNanos(nanos);
        shadowOf(LocationProvider.Holder.instance.locationManager).simulateLocation(location);
        shadowOf(thread.controlHandler.getLooper()).idle();
    }

    private void stopCapturing() throws Exception {
        recorder.stopCapture();
        // Each worker is joined for at most 5 seconds, so the files are closed before they are
        // read.
        for (Thread worker : thread.threads) worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRecordingWritesTheEnabledChannelsEventsAndTheFixes() throws Exception {
        // CaptureStartObserver: the capture folder, the sensor part of capture_info.json, the start
        RecorderManager.RecordingState state = new RecorderManager.RecordingState();
        state.outputFile = new File(app.getExternalFilesDir(null), "captures/capture_20240721_160303");
        assertTrue(state.outputFile.mkdirs());
        manager.recordingState = state;
        manager.recording = true;
        JSONObject json = new JSONObject();
        // writeConfig fills the JSON and sets recordingConfig, which the message with action 3
        // passes to the thread.
        assertTrue(recorder.writeConfig(json));
        send(1, 3, recorder.recordingConfig);
        recorder.recording = true;

        // The first accelerometer event at 1.000 s becomes time 0.000000, and the one at 1.010 s
        // becomes 0.010000. The gyroscope channel is off, and rotation (pose) is off by default,
        // so neither is written.
        sensorEvent(accelerometer, 1_000_000_000L, 0.5f, 9.81f, -0.25f);
        sensorEvent(gyroscope, 1_005_000_000L, 1, 2, 3);
        sensorEvent(rotation, 1_007_000_000L, 1, 2, 3, 4);
        sensorEvent(accelerometer, 1_010_000_000L, 0.75f, 9.5f, 0);
        fix(52.5, 2_000_000_000L);
        fix(52.6, 3_500_000_000L);
        manager.stopRecording();
        shadowOf(thread.controlHandler.getLooper()).idle();
        // This event arrives after stopRecording, so it must not appear in the file.
        sensorEvent(accelerometer, 1_020_000_000L, 1, 1, 1);
        stopCapturing();

        List<String> rows = Files.readAllLines(new File(state.outputFile, "sensors.csv").toPath());
        // A sensor with three values leaves the Value3 column empty.
        assertEquals(List.of("Sensor, Timestamp, Time, Accuracy, Value0, Value1, Value2, Value3",
                accelerometer.index + ", 1000000000, 0.000000, H, 0.5000000, 9.810000, -0.2500000, ",
                accelerometer.index + ", 1010000000, 0.010000, H, 0.7500000, 9.500000, 0.000000, "), rows);
        rows = Files.readAllLines(new File(state.outputFile, "location.csv").toPath());
        // The file holds the header and one row for each of the two fixes.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("fine, gps, 2000000000, 0, 0.000000, 52.50000000, 13.40000000, 5.000, "));
        // The second fix is 3.5 s - 2.0 s = 1.500000 s after the first.
        assertTrue(rows.get(2), rows.get(2).startsWith("fine, gps, 3500000000, 0, 1.500000, 52.60000000, "));

        JSONObject sensors = json.getJSONObject("captureConfig").getJSONObject("sensors");
        // Only the accelerometer's channel is written to the capture config, and its sampling
        // period of 10000 µs is 100 Hz.
        assertEquals(1, sensors.length());
        assertEquals(10000, sensors.getJSONObject(accelerometer.uniqueName).getInt("samplingPeriodUs"));
        assertEquals("sensors.csv", json.getJSONObject("recordingConfig").getString("sensorFilePath"));
        // The hardware list still names all three sensors, whatever their channels are set to.
        assertEquals(3, json.getJSONObject("hardware").getJSONObject("sensorList").length());
        assertFalse(json.getBoolean("poseEnabled"));
        JSONObject results = new JSONObject(Files.readString(new File(state.outputFile, "capture_results.json").toPath()));
        assertTrue(results.getJSONObject("sensor").getBoolean("recorded"));
    }

    @Test
    public void theStatusShowsEachSensorsRateUntilItFallsIdleAndTheLastFix() throws Exception {
        // 11 events 10 ms apart are 100 Hz
        for (int i = 0; i <= 10; i++) sensorEvent(accelerometer, 1_000_000_000L + i * 10_000_000L, 0, 0, 9.81f);
        fix(52.5, 2_000_000_000L);
        fix(52.6, 3_500_000_000L);
        Looper looper = thread.controlHandler.getLooper();
        // Each 125 ms of looper time runs one status poll.
        shadowOf(looper).idleFor(Duration.ofMillis(125));
        shadowOf(Looper.getMainLooper()).idle();
        LocationData status = thread.sensorBuffer.getLiveData().getValue();
        assertEquals(100, status.sensors.get(accelerometer).value, 0.01);
        // The disabled gyroscope has either no entry or a rate of 0.
        assertEquals(0, status.sensors.get(gyroscope) == null ? 0 : status.sensors.get(gyroscope).value, 0);
        assertEquals(52.6, status.fix.latitude, 0);
        // The fix delta is 3.5 s - 2.0 s = 1.5 s.
        assertEquals(1.5, status.fix.deltaSeconds, 0.001);

        // With 11 stored events the estimate is dropped after round(20 * 0.89) = 18 quiet polls
        shadowOf(looper).idleFor(Duration.ofMillis(125 * 17));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, thread.sensorBuffer.getLiveData().getValue().sensors.get(accelerometer).value, 0.01);
        shadowOf(looper).idleFor(Duration.ofMillis(125));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, thread.sensorBuffer.getLiveData().getValue().sensors.get(accelerometer).value, 0);

        stopCapturing();
        status = thread.sensorBuffer.getLiveData().getValue();
        // Stopping capture clears the status, leaving no sensors and the fix disabled.
        assertTrue(status.sensors.isEmpty());
        assertFalse(status.fix.enabled);
    }
}
