/*
 * Routes several kinds of callback through one small object whose kind code and target decide the
 * behavior. As a LiveData observer, kind 0 copies a Boolean into a ToggleButton's enabled state,
 * and any other kind passes a Rotation update on to a RotationTracker. As a preference click
 * listener, it opens a mail composer prefilled with a device and build report, reading the target
 * as a MainSettingsFragment. The caller must pair each kind with a target of the matching type,
 * because every path casts target without checking it.
 */
package app.capture;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import app.hardware.DeviceInfo;
import app.media.MediaWriterThread;
import app.settings2.SettingsManagerBase;
import rotation.RotationTracker;
import settings.CaptureSettingsManager;
import app.util2.Rotation;

import com.sysator.aicapture.settings.fragments.MainSettingsFragment;
import com.sysator.aicapture.R;

public final class PreferenceHandler implements Observer, MediaWriterThread.Listener, Preference.OnPreferenceClickListener {
    /**
     * Selects the onChanged branch: 0 for the toggle, and any other value for rotation.
     */
    public final int kind;
    /**
     * Its type is known only by use: ToggleButton, RotationTracker or MainSettingsFragment,
     * depending on which callback fires.
     */
    public final Object target;

    public PreferenceHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 2, CONTACT: an e-mail to the developers with the build, device and settings-version report. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // getActivity returns null when the fragment is not attached. In that case nothing is
        // sent, but the click still counts as handled.
        FragmentActivity activity = ((MainSettingsFragment) this.target).getActivity();
        if (activity != null) {
            // ACTION_SENDTO with a bare mailto: URI lets only mail apps respond, and the recipient
            // comes from EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.contact_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_subject));
            DeviceInfo deviceInfo = DeviceInfo.Holder.instance;
            SettingsManagerBase settingsManager = CaptureSettingsManager.Holder.INSTANCE;
            // The report joins fixed build metadata with the live device model, Android release,
            // API level and settings version. The contact_body format string then wraps it.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("App information\n===============\nModel: ");
            stringBuilder.append(deviceInfo.model);
            stringBuilder.append("\nAndroid: ");
            stringBuilder.append(Build.VERSION.RELEASE);
            stringBuilder.append("\nAPI: ");
            stringBuilder.append(Build.VERSION.SDK_INT);
            stringBuilder.append("\nBuild type: ");
            stringBuilder.append("release");
            stringBuilder.append("\nBuild stamp: ");
            stringBuilder.append("2024-07-21 16:03:03 +0200");
            stringBuilder.append("\nVersion: ");
            stringBuilder.append("1.3");
            stringBuilder.append("\nVersion code: ");
            stringBuilder.append(4);
            stringBuilder.append("\nSettings version: ");
            // settings are loaded lazily before their version is read
            if (!settingsManager.initialized) {
                settingsManager.checkVersion();
            }
            stringBuilder.append(settingsManager.version);
            stringBuilder.append("\nGit commit: ");
            stringBuilder.append("e2391d1");
            stringBuilder.append(" (");
            stringBuilder.append("tags/v4^0");
            stringBuilder.append(")");
            stringBuilder.append("\nGit stamp: ");
            stringBuilder.append("2024-07-21 15:39:44 +0200");
            stringBuilder.append("\nTracked changes: ");
            stringBuilder.append("2 files changed, 9 insertions(+), 1 deletion(-)");
            stringBuilder.append("\nUntracked files: ");
            stringBuilder.append("0");
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.contact_body, stringBuilder.toString()));
            try {
                // A failure to start the chooser is caught and shown as a long toast
                // naming the recipient string, so the settings screen does not crash.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_chooser_title)));
            }
            catch (Exception exception) {
                Toast.makeText(activity, activity.getString(R.string.contact_error, activity.getString(R.string.contact_email)), Toast.LENGTH_LONG).show();
            }
        }
        // Returning true tells the preference framework that the click was consumed.
        return true;
    }

    @Override
    public void onChanged(Object object) {
        switch (this.kind) {
            case 0: {
                // Unboxing throws if the observed value is null.
                boolean enabled = (Boolean) object;
                ((ToggleButton) this.target).setEnabled(enabled);
                return;
            }
            default: {
                Rotation rotation = (Rotation) object;
                ((RotationTracker) this.target).updateOrientation();
                return;
            }
        }
    }
}
