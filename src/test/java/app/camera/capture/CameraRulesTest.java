/*
 * Checks the arithmetic of the frame-rate fit and of two exposure modes, on a camera built from
 * shadowed characteristics. It covers a rate fitted from sensor timestamps, how the two shutter
 * modes divide a target exposure, and how often a bright frame changes the exposure. The helpers
 * build one CameraInfo2 with fixed ranges and pass single timestamps through updateFrameStats.
 */
package app.camera.capture;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.util.Range;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import app.camera.exposure.AutoShutterMinExposure;
import app.camera.exposure.AutoShutterPriExposure;
import app.camera.sensor.FrameStages;
import app.camera.sensor.OutputHandler;
import app.hardware.CameraInfo2;

/** The frame rate estimate and the histogram exposure modes' arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    /**
     * The ranges are exposure time 100,000 to 100,000,000 ns, sensitivity 50 to 3200 and post-raw
     * boost 100 to 800.
     */
    private static CameraInfo2 camera() {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
        shadowOf(chars).set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadowOf(chars).set(CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 800));
        Set<String> none = Set.of();
        return new CameraInfo2("0", chars, new HashSet<>(Set.of("0")), none, none, none);
    }

    /**
     * Each result sets only SENSOR_TIMESTAMP, so the timestamp is the only input that
     * updateFrameStats receives.
     */
    private static void frame(CameraInfo2 camera, FrameStages.FrameHandler stats, OutputHandler rate, long timestamp) {
        CameraSession.CaptureSessionController.updateFrameStats(camera, stats, rate,
            TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build());
    }

    @Test
    public void theFrameRateIsFittedOnceEightRecentFramesCame() {
        CameraInfo2 camera = camera();
        FrameStages.FrameHandler stats = new FrameStages.FrameHandler();
        OutputHandler rate = new OutputHandler();
        stats.enabled = true;
        // Seven frames 33,333,333 ns apart leave the rate at 0; the eighth gives 1e9 / 33,333,333,
        // about 30 fps.
        for (int i = 0; i < 7; i++) frame(camera, stats, rate, 5_000_000_000L + i * 33_333_333L);
        assertEquals(0f, stats.frameRate, 0f);
        frame(camera, stats, rate, 5_000_000_000L + 7 * 33_333_333L);
        assertEquals(30f, stats.frameRate, 0.01f);
        assertTrue(stats.dirty);
        // A timestamp from before means that the camera restarted, so the history starts again
        frame(camera, stats, rate, 1_000_000_000L);
        assertEquals(0f, stats.frameRate, 0f);
        // After the reset, the history holds only the out-of-order frame.
        assertEquals(1, rate.history.size());
    }

    @Test
    public void theShutterModesSplitTheExposureDifferently() {
        // Defaults: shutter 2 ms (0.5 to 5), ISO 240 to 800, gain 100 to 200
        AutoShutterPriExposure priority = new AutoShutterPriExposure(camera());
        AutoShutterMinExposure minimum = new AutoShutterMinExposure(camera());
        // Too bright for ISO 350 at 2 ms: priority keeps the shutter, minimum keeps ISO 350
        priority.applyEv(Math.log(0.5e9));
        minimum.applyEv(Math.log(0.5e9));
        assertEquals(2_000_000L, priority.getShutterTime());
        assertEquals(250, priority.getIsoLow());
        assertEquals(1_428_571L, minimum.getShutterTime());
        assertEquals(350, minimum.getIsoLow());
        // Too dark for ISO 800 at 2 ms: both raise the gain
        priority.applyEv(Math.log(2e9));
        assertEquals(800, priority.getIsoLow());
        assertEquals(125, priority.getGainLow());
        assertEquals(2_000_000L, priority.getShutterTime());
    }

    @Test
    public void aBrightFrameLowersTheExposureAtOnceThenEverySixthFrame() {
        AutoShutterPriExposure exposure = new AutoShutterPriExposure(camera());
        // The frame is an 8 by 8 bitmap painted all white, the brightest possible input.
        StreamConfig frame = new StreamConfig(null, 1_000_000_000L, 0f, 2_000_000L, 500, 100);
        frame.latestFrame = new FrameSnapshot();
        frame.latestFrame.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.latestFrame.bitmap.eraseColor(Color.WHITE);
        assertTrue(exposure.onFrame(frame));
        int iso = exposure.getIsoLow();
        assertTrue(iso < 500);
        // The loop makes calls 2 to 5, which all return false; the call after it is the sixth,
        // which lowers the ISO again.
        for (int i = 2; i < 6; i++) assertFalse(exposure.onFrame(frame));
        assertTrue(exposure.onFrame(frame));
        assertTrue(exposure.getIsoLow() < iso);
    }
}
