/*
 * Turns settings and permission events into UI. The streams row lists the enabled streams, and the
 * reset row opens a confirmation dialog that is kept on the fragment. A full permission grant
 * opens CaptureActivity. The only state is the target, fixed at construction.
 */
package listeners;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.sysator.aicapture.R;
import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.main.MainActivity;
import com.sysator.aicapture.settings.fragments.MainSettingsFragment;

import app.capture.DialogClickListener;
import app.sensor.SensorCaptureThread;
import settings.BaseSettingsFragment;
import settings.CaptureKey;
import settings.CaptureSettingsManager;

import java.util.Map;

/**
 * One listener class serves several callbacks, each of which casts target to the type it expects:
 * the select-streams summary takes a settings page, the reset click takes the MainSettingsFragment;
 * as a sensor capture thread's result listener it takes the SensorRecorder; as the permission
 * request's callback it takes the MainActivity. A mismatch throws ClassCastException.
 */
public final class CaptureListener implements Preference.SummaryProvider<Preference>,
        Preference.OnPreferenceClickListener, SensorCaptureThread.ResultListener,
        ActivityResultCallback<Map<String, Boolean>> {
    /**
     * STREAMS and STREAM_LABELS are parallel arrays: entry i of one pairs with entry i of the
     * other. Both must keep the same length and order, or provideSummary shows the wrong label or
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final CaptureKey[] STREAMS = {CaptureKey.CAPTURE_VIDEO_ENABLED, CaptureKey.CAPTURE_DEPTH_ENABLED,
            CaptureKey.CAPTURE_LOC_ENABLED, CaptureKey.CAPTURE_IMU_ENABLED, CaptureKey.CAPTURE_POSE_ENABLED,
            CaptureKey.CAPTURE_OTHER_ENABLED};
    public static final int[] STREAM_LABELS = {R.string.prefs_stream_video, R.string.prefs_stream_depth,
            R.string.prefs_stream_loc, R.string.prefs_stream_imu, R.string.prefs_stream_pose, R.string.prefs_stream_other};

    /**
     * Typed as Object so that one class can serve several hosts; each callback casts it to the
     * type it needs.
     */
    public final Object target;

    public CaptureListener(Object target) {
        this.target = target;
    }

    /** The enabled streams, such as "Video, Location", or the inactive text when there is none. */
    @Override
    public CharSequence provideSummary(Preference preference) {
        CaptureSettingsManager store = ((BaseSettingsFragment) target).store;
        Context context = preference.getContext();
        StringBuilder summary = new StringBuilder();
        // Walks the streams in declaration order. With video and location on and the rest off, the
        // result is the video label, ", ", then the location label; the separator goes only before
        // the second and later entries.
        for (int i = 0; i < STREAMS.length; i++) {
            if (store.getBoolean(STREAMS[i])) {
                if (summary.length() > 0) summary.append(", ");
                summary.append(context.getString(STREAM_LABELS[i]));
            }
        }
        // An empty builder means no stream is on, which shows the same inactive text that
        // EnableListener uses for a switched-off stream.
        return summary.length() > 0 ? summary : context.getString(R.string.settings_stream_inactive);
    }

    /** RESET_SETTINGS asks for confirmation before anything is cleared. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        MainSettingsFragment fragment = (MainSettingsFragment) target;
        // The fragment keeps a reference to the shown dialog. OK hands the fragment to
        // DialogClickListener, and Cancel, with no listener, just dismisses the dialog.
        fragment.confirmDialog = new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.prefs_reset_title)
                .setMessage(R.string.prefs_reset_confirm)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(2, fragment))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Returning true marks the click as handled.
        return true;
    }

    /** The permission request's result: capture starts once every requested permission is granted. */
    @Override
    public void onActivityResult(Map<String, Boolean> grants) {
        // An empty map counts as a refusal, because containsValue(false) alone would pass on it; a
        // single denied permission also keeps the capture screen closed.
        if (!grants.isEmpty() && !grants.containsValue(false)) {
            MainActivity activity = (MainActivity) target;
            activity.startActivity(new Intent(activity, CaptureActivity.class));
        }
    }
}
