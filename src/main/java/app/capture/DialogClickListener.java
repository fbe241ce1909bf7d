/*
 * Handles dialog button clicks for three actions chosen by action, and casts target to the screen
 * each one expects. The actions are opening the location source settings from CaptureActivity,
 * re-requesting MainActivity's pending permissions, or wiping MainSettingsFragment's stored
 * settings. The clicked button, which, is never consulted.
 */
package app.capture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.settings2.SettingsManagerBase;

import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.main.MainActivity;
import com.sysator.aicapture.settings.fragments.MainSettingsFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int action;
  public final Object target;

  public DialogClickListener(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Object target = this.target;
    switch (this.action) {
      case 0: {
        Context context = (CaptureActivity)target;
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return;
      }
      case 1: {
        MainActivity activity = (MainActivity)target;
        String[] permissions = activity.pendingPermissions;
        // With no pending permissions the click does nothing.
        if (permissions != null) {
          activity.permissionLauncher.launch(permissions);
        }
        return;
      }
      default: {
        // Reset all settings, keeping only the stored version.
        MainSettingsFragment fragment = (MainSettingsFragment)target;
        SettingsManagerBase.EditSession session = fragment.store.editSession;
        session.beginEdit();
        // clear() drops every key before the version is written back; the dirty flag is set before
        // flush, and refreshPreferences runs only after flush.
        session.editor.clear().putInt("!version", fragment.store.version);
        session.dirty = true;
        session.flush();
        fragment.refreshPreferences();
        return;
      }
    }
  }
}
