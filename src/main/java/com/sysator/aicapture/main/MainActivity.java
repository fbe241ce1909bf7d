/*
 * Landing screen whose buttons start capture, open the device report or the settings, or only log
 * the choice. Starting capture goes through a permission gate. The first button collects each
 * required permission not yet granted, then it starts CaptureActivity directly, asks for the
 * missing ones through permissionLauncher, or stores them in pendingPermissions and shows
 * rationaleDialog first. The launcher and the dialog are both built in onCreate and reused for
 * every click.
 */
package com.sysator.aicapture.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import app.capture.DialogClickListener;

import com.sysator.aicapture.R;
import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.settings.SettingsActivity;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import dialog.DialogActionListener;

import listeners.CaptureListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag and message prefix that onMainActionTrigger uses for every button press.
     */
    private static final String TAG = "MainActivity";

    private final static String MSG_ACTION = "ACTION: ";

    // launcher requesting the missing permissions
    public ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Everything capture needs. actionBtn1Click requests only the entries still missing, and both
     * location levels are listed so each one is checked on its own.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    // dialog shown when a permission rationale should be shown
    public AlertDialog rationaleDialog;

    // permissions pending while the rationale dialog is shown
    public String[] pendingPermissions;

    @Override
    public final void onBackPressed() {
        // on Android 10, a task root with an empty back stack finishes after its transition
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot()) {
            // When fragments are on the back stack, the default handling below pops the top one
            // instead of leaving the screen.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finishAfterTransition();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle( R.string.main_activity_heading);

        // Registered here because activity result launchers must be registered before the activity
        // reaches STARTED. The CaptureListener receives the grant results.
        permissionLauncher = registerForActivityResult(new RequestMultiplePermissions(),
                new CaptureListener(this));

        // setup rationale dialog (popup)
        rationaleDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prefs_permission_prohibited)
                .setMessage(R.string.prefs_permission_prohibited_description)
                .setPositiveButton(R.string.prefs_permission_prohibited_open_settings,
                        new DialogClickListener(1, this))
                .setNegativeButton(R.string.prefs_permission_prohibited_cancel,
                        new DialogActionListener(0, this))
                .setCancelable(true)
                .create();
    }

    public void actionBtn1Click(View view)
    {
        onMainActionTrigger(getString(R.string.action_start));
        boolean show_rationale = false;
        // A set, so no permission is requested twice. The set's iteration order, not the array's,
        // decides the request order.
        HashSet<String> permissions = new HashSet<>();
        // Example: the camera is granted and location was denied once before. Both location
        // permissions land in the set, and because the system asks for a rationale on them, the
        // dialog path is taken instead of a direct request.
        for (String entry : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, entry) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(entry);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry)) {
                    show_rationale = true;
                }
            }
        }
        // A single permission that needs a rationale sends the whole missing set through the
        // dialog. pendingPermissions then keeps the same set that a direct request would have
        // used.
        if (permissions.isEmpty()) {
            // all permissions granted -> start capture
            startActivity(new Intent(this, CaptureActivity.class));
        } else if (!show_rationale) {
            String[] permissions_arr = permissions.toArray(new String[0]);
            if (permissions_arr != null) {
                permissionLauncher.launch(permissions_arr);
            }
        } else {
            // show rationale for why we need permissions
            String[] permissions_arr = permissions.toArray(new String[0]);
            pendingPermissions = permissions_arr;
            rationaleDialog.show();
        }
    }
    public void actionBtn2Click(View view)
    {
        onMainActionTrigger(getString(R.string.action_sysinfo));
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        startActivity(intent);
    }
    public void actionBtn3Click(View view)
    {
        // This button and the next one only log. No screen is opened for either action.
        onMainActionTrigger(getString(R.string.action_enter_code));
    }
    public void actionBtn4Click(View view)
    {
        onMainActionTrigger(getString(R.string.action_manage_uploads));
    }
    public void actionBtn5Click(View view)
    {
        onMainActionTrigger(getString(R.string.action_settings));
        startActivity(new Intent(this, SettingsActivity.class));
    }
    private void onMainActionTrigger(String action)
    {
        // Debug-level log of the chosen action's localized label.
        Log.d(TAG, MSG_ACTION + action);
    }
}
