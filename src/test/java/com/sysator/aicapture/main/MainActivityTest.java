/*
 * Drives MainActivity's column of buttons in Robolectric and reads which screen or permission
 * request each click started. The helpers find a button by its position, drain the main looper,
 * take the next started intent, and feed answers to the last permission request back into the
 * activity. The tests cover the plain navigation buttons and the Start button with all, some or
 * rationale-flagged permissions. Each test gets a fresh activity from open, which one test calls a
 * second time to get a new activity.
 */
package com.sysator.aicapture.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * A button is found by its index in the first child of the content frame, so these tests
     * depend on the layout order Start, System info, Enter code, Manage uploads, Settings.
     */
    private Button button(int index) {
        return (Button) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /** The class or, for a permission request, the action that was started last. */
    private String started() {
        ShadowLooper.idleMainLooper();
        // Taking the next started intent removes it from the shadow's queue, so each start is seen
        // once and a later call returns null until something new is started.
        Intent started = shadow.getNextStartedActivity();
        return started == null ? null : started.getComponent() == null ? started.getAction() : started.getComponent().getClassName();
    }

    private String clickAndGetStarted(int index) {
        button(index).performClick();
        return started();
    }

    private void answer(int... results) {
        // The results are paired by position with requestedPermissions of the last request, so
        // results[i] answers the i-th permission asked for.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void theFiveButtonsOpenTheirScreens() {
        String[] labels = {"Start", "System info", "Enter code", "Manage uploads", "Settings"};
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], button(i).getText().toString());
        assertEquals(DeviceInfoActivity.class.getName(), clickAndGetStarted(1));
        // Enter code and Manage uploads start no activity.
        assertNull(clickAndGetStarted(2));
        assertNull(clickAndGetStarted(3));
        assertEquals(SettingsActivity.class.getName(), clickAndGetStarted(4));
    }

    @Test
    public void startOpensCaptureWhenEveryPermissionIsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(MainActivity.REQUIRED_PERMISSIONS);
        assertEquals(CaptureActivity.class.getName(), clickAndGetStarted(0));
    }

    @Test
    public void startRequestsTheMissingPermissionsAndOpensCaptureOnceAllAreGranted() {
        // With one of the three required permissions granted, Start asks only for the other two,
        // as the next assertion counts.
        shadowOf(activity.getApplication()).grantPermissions(MainActivity.REQUIRED_PERMISSIONS[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, clickAndGetStarted(0));
        assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A single denial is enough to keep capture from opening.
        assertNull(started());

        open(); // the denied request stays open in this activity, so ask from a new one
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, clickAndGetStarted(0));
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(CaptureActivity.class.getName(), started());
    }

    @Test
    public void aDueRationaleShowsTheDialogThatAsksAgainOrGoesOnWithout() {
        // With a rationale due for the first permission, Start shows the dialog instead of
        // requesting anything.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MainActivity.REQUIRED_PERMISSIONS[0], true);
        assertNull(clickAndGetStarted(0));
        assertTrue(activity.rationaleDialog.isShowing());
        assertNull(shadow.getLastRequestedPermission());

        activity.rationaleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started());
        // None of the three permissions is granted in this test, so asking again requests all
        // three.
        assertEquals(3, shadow.getLastRequestedPermission().requestedPermissions.length);

        // A second click on Start shows the dialog again, and its negative button goes on to
        // capture without the permissions.
        assertNull(clickAndGetStarted(0));
        activity.rationaleDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(CaptureActivity.class.getName(), started());
    }
}
