/*
 * Checks CaptureSettingsManager against Robolectric's shared preferences. It covers the defaults
 * when nothing is stored, values written through the observers data store and read back by a new
 * manager, a wipe and a version reset when the stored "!version" is unknown, and the pruning of
 * keys that match no setting. It also checks that fromStringOrNull returns null for a serialized
 * value that was never saved.
 */
package settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.CoordinatePair;
import app.settings.Dimensions;
import app.settings.OrientationLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureSettingsManagerTest {

    @Test
    public void readsTheDefaultsAndANewManagerReadsBackWhatWasWritten() {
        CaptureSettingsManager settings = new CaptureSettingsManager();
        assertEquals(30, settings.getInt(CaptureKey.CAPTURE_VIDEO_FPS));
        assertTrue(settings.getBoolean(CaptureKey.CAPTURE_VIDEO_USE_OIS));
        assertSame(OrientationLock.LEFT_LANDSCAPE, settings.getSerial(CaptureKey.CAPTURE_ORIENTATION_LOCK, OrientationLock.class));

        // The data store the settings pages write through
        settings.observers.putInt("CAPTURE_VIDEO_FPS", 24);
        settings.observers.putBoolean("CAPTURE_VIDEO_USE_OIS", false);

        // A new manager reads the same preferences file, so these reads prove the writes were
        // stored and not only cached.
        CaptureSettingsManager again = new CaptureSettingsManager();
        assertEquals(24, again.getInt(CaptureKey.CAPTURE_VIDEO_FPS));
        assertFalse(again.getBoolean(CaptureKey.CAPTURE_VIDEO_USE_OIS));
        assertEquals(24, again.observers.getInt("CAPTURE_VIDEO_FPS", 0));
    }

    @Test
    public void anUnknownStoredVersionWipesTheSettingsAndKeysOfNoSettingArePruned() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.sysator.aicapture_preferences", Context.MODE_PRIVATE);
        prefs.edit().putInt("!version", 99).putInt("CAPTURE_VIDEO_FPS", 10).commit();
        // Version 99 is unknown, so the whole store is wiped, the FPS falls back to its default of
        // 30 and the version is rewritten as 1.
        assertEquals(30, new CaptureSettingsManager().getInt(CaptureKey.CAPTURE_VIDEO_FPS));
        assertEquals(1, prefs.getInt("!version", 0));

        prefs.edit().putBoolean("GONE|x", true).putBoolean("CAPTURE_IMU_CHANNEL__ENABLED|accel", true).commit();
        // checkVersion removes "GONE|x", which names no setting, and keeps the subkey of the real
        // IMU channel setting.
        new CaptureSettingsManager().checkVersion();
        assertFalse(prefs.contains("GONE|x"));
        assertTrue(prefs.contains("CAPTURE_IMU_CHANNEL__ENABLED|accel"));
    }

    @Test
    public void aSerialValueThatWasNeverSavedParsesToNull() {
        assertNull(new Dimensions().fromStringOrNull(null));
        assertNull(new CoordinatePair().fromStringOrNull(null));
    }
}
