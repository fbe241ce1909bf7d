/*
 * Registers cameras on Robolectric's CameraManager shadow, builds a CameraInfo and checks how it
 * lists and ranks them. The second test adds no cameras and expects every list and choice to be
 * empty.
 */
package app.hardware;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {

    private static void addCamera(String id, int facing, int height, int... capabilities) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(LENS_FACING, facing);
        // Gives a 4:3 pixel array from the height: 3000 gives 4000x3000, and 1080 gives 1440x1080.
        shadowOf(chars).set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(height * 4 / 3, height));
        shadowOf(chars).set(REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, chars);
    }

    @Test
    public void listsTheCamerasAndPicksTheBestVideoAndDepthCameras() {
        addCamera("0", LENS_FACING_FRONT, 3000, REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        addCamera("1", LENS_FACING_BACK, 1080, REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        addCamera("2", LENS_FACING_BACK, 3000, REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        addCamera("3", LENS_FACING_FRONT, 480, REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT);

        CameraInfo info = new CameraInfo();

        assertEquals(4, info.cameras.size());
        assertSame(info.cameras.get(3), info.camerasById.get("3"));
        // Back before front, then the larger sensor
        assertEquals("2", info.videoChannels.get(0).id);
        assertEquals("1", info.videoChannels.get(1).id);
        assertEquals("0", info.videoChannels.get(2).id);
        assertEquals("2", info.primaryInfo.id);
        // The depth-only camera is the one expected as the secondary camera.
        assertEquals("3", info.secondaryInfo.id);
        assertTrue(info.videoSupported && info.depthSupported);
    }

    @Test
    public void withoutCamerasNothingIsSupported() {
        CameraInfo info = new CameraInfo();

        assertTrue(info.cameras.isEmpty());
        assertFalse(info.videoSupported || info.depthSupported);
        assertNull(info.primaryInfo);
        assertNull(info.secondaryInfo);
    }
}
