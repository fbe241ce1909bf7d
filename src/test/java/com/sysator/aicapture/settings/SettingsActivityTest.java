/*
 * Opens SettingsActivity on each settings page in Robolectric and checks its preference fragments,
 * titles, back navigation, stored values, reset, contact mail and device-dependent channel lists.
 * The class runs under SensorRecorderTest.OwnProcess, so the camera and sensor registries are
 * built from the back camera, the depth camera and the rotation sensor that setUp adds. Each test
 * starts from an emptied shared CaptureSettingsManager store. The open helper builds the activity
 * on an optional root page, and the page helper flushes fragment transactions and the main looper
 * before returning the fragment shown in the container.
 */
package com.sysator.aicapture.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.sysator.aicapture.R;
import com.sysator.aicapture.settings.fragments.VideoSettingsFragment;

import app.camera.capture.CameraStandIn;
import app.hardware.SensorHardwareInfo;
import app.hardware.SensorInfo;
import app.settings.ExposureMode;
import app.settings.LocationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import recorder.SensorRecorderTest;

import settings.CaptureKey;
import settings.CaptureSettingsManager;
import settings.SettingsPage;

// The camera and sensor registries are built from the devices of the first test
@RunWith(SensorRecorderTest.OwnProcess.class)
public class SettingsActivityTest {
    /**
     * This is the process-wide instance that the pages write to, so the tests read the pages'
     * writes back through it.
     */
    private final CaptureSettingsManager store = CaptureSettingsManager.Holder.INSTANCE;

    @Before
    public void setUp() {
        // One back camera, which the registry makes the primary video camera
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", CameraStandIn.backCamera());
        // A depth camera of its own, not a logical one, and a pose sensor
        CameraCharacteristics depth = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A camera whose only capability is depth output, added as ID 1, is the one the depth page
        // must list among its physical cameras.
        shadowOf(depth).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT});
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", depth);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // The shared store outlives a test: start each one from the defaults
        store.prefs.edit().clear().commit();
        // The cache and the initialized flag are reset along with the preferences, so reads after
        // the clear cannot return values cached by an earlier test.
        store.cache.clear();
        store.initialized = false;
    }

    private static SettingsActivity open(SettingsPage page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        // Without the extra the activity opens on the main page, which the first assertion of the
        // page test checks.
        if (page != null) intent.putExtra("root_page", page);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragmentCompat page(SettingsActivity activity) {
        // Pending transactions are committed and the looper is idled first, so a page that was
        // just pushed is the one found in the container.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings2_fragment_container);
    }

    @Test
    public void everyPageOpensWithItsPreferencesAndTitle() {
        assertEquals(SettingsPage.MAIN.className, page(open(null)).getClass().getName());
        for (SettingsPage p : SettingsPage.values()) {
            SettingsActivity activity = open(p);
            PreferenceFragmentCompat fragment = page(activity);
            assertEquals(p.className, fragment.getClass().getName());
            // Every page except GALLERY must have at least one preference, and GALLERY must have
            // none.
            assertEquals(p != SettingsPage.GALLERY, fragment.getPreferenceScreen().getPreferenceCount() > 0);
            // The activity's title must follow the getTitle of the fragment it shows.
            assertEquals(((app.settings2.SettingsFragmentBase<?>) fragment).getTitle(), activity.getTitle().toString());
        }
        // The Video page lists the camera, and the select-streams page counts it
        VideoSettingsFragment video = (VideoSettingsFragment) page(open(SettingsPage.CAPTURE_VIDEO));
        // A channel preference key is the channel setting key, a "|" and the device ID, here
        // camera "0".
        Preference camera = video.findPreference("CAPTURE_VIDEO_CHANNEL__ENABLED|0");
        assertEquals("Wide back camera", camera.getTitle().toString());
        assertEquals("ID 0, 12MP, FOV 90\u00b0", camera.getSummary().toString());
        Preference videoStream = page(open(SettingsPage.CAPTURE_SELECT_STREAMS)).findPreference("CAPTURE_VIDEO_ENABLED");
        // Only camera 0 counts as a video camera here, since camera 1 is a depth camera.
        assertEquals("1 camera", videoStream.getSummary().toString());
        Preference streams = page(open(SettingsPage.CAPTURE)).findPreference("CAPTURE_SELECT_STREAMS");
        // With the default settings and these devices, the stream summary names Video and
        // Location.
        assertEquals("Video, Location", streams.getSummary().toString());
        assertEquals("1.3", page(open(SettingsPage.ABOUT)).findPreference("ABOUT_VERSION_NAME").getSummary().toString());
    }

    @Test
    public void subPagesOpenOnTheBackStackWithTheirTitle() {
        SettingsActivity activity = open(SettingsPage.MAIN);
        PreferenceFragmentCompat main = page(activity);
        // Clicking a preference that leads to another page pushes that page onto the back stack.
        main.onPreferenceTreeClick(main.findPreference("CAPTURE"));
        PreferenceFragmentCompat capture = page(activity);
        assertEquals("Capture", activity.getTitle().toString());
        capture.onPreferenceTreeClick(capture.findPreference("CAPTURE_SELECT_STREAMS"));
        page(activity);
        assertEquals("Data streams", activity.getTitle().toString());

        // Up goes back one page, as back does
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // assertSame shows that Up brings back the same fragment instance instead of a new one.
        assertSame(capture, page(activity));
        assertEquals("Capture", activity.getTitle().toString());
        activity.onBackPressed();
        assertSame(main, page(activity));
        assertEquals("Settings", activity.getTitle().toString());
    }

    @Test
    public void aSwitchASliderAndAnEnumChoiceAreStoredAndResetRestoresTheDefaults() {
        SettingsActivity activity = open(SettingsPage.CAPTURE_LOC);
        PreferenceFragmentCompat loc = page(activity);
        TwoStatePreference enabled = loc.findPreference("CAPTURE_LOC_ENABLED");
        // Location capture is on by default, so this click turns it off.
        assertTrue(enabled.isChecked());
        enabled.performClick();
        ((SeekBarPreference) loc.findPreference("CAPTURE_LOC_UPDATE_TIME")).setValue(10);

        // The enum dialog: picking an item stores it
        loc.onDisplayPreferenceDialog(loc.findPreference("CAPTURE_LOC_TYPE"));
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragmentBase.DIALOG");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The item position passed is the enum ordinal, so the dialog's list must follow
        // LocationProvider's declaration order.
        shadowOf(list).performItemClick(LocationProvider.GPS.ordinal());
        ShadowLooper.idleMainLooper();

        assertFalse(store.getBoolean(CaptureKey.CAPTURE_LOC_ENABLED));
        assertEquals(10, store.getInt(CaptureKey.CAPTURE_LOC_UPDATE_TIME));
        assertSame(LocationProvider.GPS, store.getSerial(CaptureKey.CAPTURE_LOC_TYPE, LocationProvider.class));
        // After a pick, the preference summary shows the chosen value's name.
        assertEquals("GPS", loc.findPreference("CAPTURE_LOC_TYPE").getSummary().toString());

        // Reset asks first, then restores every default and keeps the version
        activity = open(SettingsPage.MAIN);
        PreferenceFragmentCompat main = page(activity);
        main.findPreference("RESET_SETTINGS").performClick();
        AlertDialog confirm = ((com.sysator.aicapture.settings.fragments.MainSettingsFragment) main).confirmDialog;
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(store.getBoolean(CaptureKey.CAPTURE_LOC_ENABLED));
        // The defaults restored are 1 for the update time and FINE for the provider.
        assertEquals(1, store.getInt(CaptureKey.CAPTURE_LOC_UPDATE_TIME));
        assertSame(LocationProvider.FINE, store.getSerial(CaptureKey.CAPTURE_LOC_TYPE, LocationProvider.class));
        // The "!version" entry is still 1 after the reset, so the store is not treated as unknown
        // on the next load.
        assertEquals(1, store.prefs.getInt("!version", 0));
    }

    @Test
    public void contactSendsTheReportByEmail() {
        page(open(SettingsPage.MAIN)).findPreference("CONTACT").performClick();
        // Contact starts a chooser, and the mail intent it wraps travels in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body includes the settings version, 1 here.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Settings version: 1"));
    }

    @Test
    public void theVideoPageShowsTheControlsOfTheChosenModes() {
        VideoSettingsFragment video = (VideoSettingsFragment) page(open(SettingsPage.CAPTURE_VIDEO));
        // The default shutter-priority mode uses limits, not fixed values
        assertTrue(video.sensitivityMax.isVisible());
        // The upper sensitivity limit cannot be set below 200.
        assertEquals(200, video.sensitivityMax.getMin());
        assertFalse(video.sensitivityNom.isVisible());
        // callChangeListener runs only the change listener, and true means the value was accepted,
        // after which manual mode shows the nominal sensitivity and hides the tolerance.
        assertTrue(video.exposureMode.callChangeListener(ExposureMode.MANUAL));
        assertTrue(video.sensitivityNom.isVisible());
        assertFalse(video.exposureTolerance.isVisible());

        assertFalse(video.focusDistance.isVisible());
        // The manual-focus switch both stores true and reveals the focus-distance control.
        video.manualFocus.performClick();
        assertTrue(video.focusDistance.isVisible());
        assertTrue(store.getBoolean(CaptureKey.CAPTURE_VIDEO_MANUAL_FOCUS));
        assertFalse(video.whiteBalanceMode.isVisible());
    }

    @Test
    public void theChannelPagesListEachDeviceInItsCategoryUnderTheKeyThatIsRead() {
        PreferenceCategory physical = page(open(SettingsPage.CAPTURE_DEPTH)).findPreference("CAPTURE_CAMERA_CHANNEL_LIST_PHYSICAL");
        // Depth camera 1 is listed in the physical category under the key
        // "CAPTURE_DEPTH_CHANNEL__ENABLED|1".
        assertNotNull(physical.findPreference("CAPTURE_DEPTH_CHANNEL__ENABLED|1"));

        SensorInfo rotation = SensorHardwareInfo.Holder.instance.sensorsByType.get(Sensor.TYPE_ROTATION_VECTOR).primarySensor;
        // Sensor channel keys use the sensor's uniqueName as the subkey.
        TwoStatePreference box = page(open(SettingsPage.CAPTURE_POSE)).findPreference("CAPTURE_POSE_CHANNEL__ENABLED|" + rotation.uniqueName);
        box.performClick();
        // The click must write false under the same subkey that capture reads through
        // getBooleanSubkey.
        assertFalse(store.getBoolean2(store.getBooleanSubkey(CaptureKey.CAPTURE_POSE_CHANNEL__ENABLED, rotation.uniqueName)));
    }
}
