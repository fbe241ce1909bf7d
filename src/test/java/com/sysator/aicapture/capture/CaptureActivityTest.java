package com.sysator.aicapture.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.RectF;
import android.location.LocationManager;
import android.util.Size;
import android.util.SizeF;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.sysator.aicapture.R;
import com.sysator.aicapture.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import settings.CaptureKey;
import settings.CaptureSettingsManager;
import settings.SettingsPage;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private final CaptureSettingsManager store = CaptureSettingsManager.Holder.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class);

    @Before
    public void setUp() {
        // The back camera that the other tests add too, as the camera registry is built once a run
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4f});
        shadowOf(chars).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", chars);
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
        store.setBoolean2(store.getBooleanSetting(key), enabled);
    }

    private CaptureActivity open() {
        CaptureActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private SettingsPage nextSettingsPage() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return (SettingsPage) intent.getSerializableExtra("root_page");
    }

    @Test
    public void showsOneTabAndOneButtonPerEnabledStream() {
        CaptureActivity activity = open();

        TabLayout tabs = activity.binding.tabLayout;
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

        // With every stream off, the pager is empty and the empty panel shows on the next start
        enable(CaptureKey.CAPTURE_LOC_ENABLED, false);
        enable(CaptureKey.CAPTURE_VIDEO_ENABLED, false);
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
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        controller.pause().stop().start().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    // Native graphics for the real Matrix.setPolyToPoly
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewIsFittedBetweenTheBars() {
        CaptureActivity activity = open();
        activity.binding.frameContainer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        activity.viewModel.mutableSettings.setValue(new CaptureActivityViewModel.MarginSet(
                new CaptureActivityViewModel.PageMargin[]{new CaptureActivityViewModel.PageMargin(100, 100)}));

        // Crop mode: the landscape frame fills the width and is centred in the band between bars
        activity.cameraPreview.setPreviewSize(new Size(1920, 1080));
        Matrix matrix = new Matrix();
        activity.cameraPreview.getTransform(matrix);
        RectF rect = new RectF(0, 0, 1080, 2400);
        matrix.mapRect(rect);
        assertEquals(new RectF(0, 896.25f, 1080, 1503.75f), rect);
    }
}
