/*
 * Checks in Robolectric that DeviceInfoActivity lists the device model, the API level and the real
 * display size with its aspect ratio, while a separate size line still shows the window's own
 * metrics. The real size is set on the default display before the activity is built, so it is
 * already there when the activity fills in its text during setup.
 */
package com.sysator.aicapture.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.widget.TextView;

import com.sysator.aicapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    @Test
    public void listsTheDeviceAndTheRealDisplayWithoutChangingTheWindowMetrics() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The ratio is 1080 x 2400 reduced by their common divisor 120, which gives the 20:9 that
        // the text must show.
        display.setRealWidth(1080);
        display.setRealHeight(2400);
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        String info = ((TextView) activity.findViewById(R.id.infoText)).getText().toString();

        assertTrue(info, info.contains("Model: robolectric"));
        assertTrue(info, info.contains("API: 35"));
        assertTrue(info, info.contains("Size: 1080 x 2400 (20:9)"));
        DisplayMetrics window = activity.getResources().getDisplayMetrics();
        assertTrue(info, info.contains("Size: " + window.widthPixels + " x " + window.heightPixels + "\n"));
        // The window height differs from the real 2400, so the 2400 line cannot come from the
        // window metrics, and the test proves the window was not resized to the real display.
        assertNotEquals(2400, window.heightPixels);
    }
}
