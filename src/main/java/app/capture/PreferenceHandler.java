package app.capture;

import android.widget.ToggleButton;

import androidx.lifecycle.Observer;

import app.media.MediaWriterThread;
import rotation.RotationTracker;
import app.util2.Rotation;

/**
 * One handler class serves several callback interfaces. Each callback casts target to the type it
 * expects, so a handler must be built with the target that matches the callback it is registered
 * for. A mismatch throws ClassCastException. (The settings pages' contact click and focus-distance
 * toggle are MainSettingsFragment.contact and VideoPreferenceListener.)
 */
public final class PreferenceHandler implements Observer, MediaWriterThread.Listener {
    public final int kind;
    public final Object target;

    public PreferenceHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChanged(Object object) {
        // Kind 0 requires a Boolean value and a ToggleButton target. Every other kind requires a
        // Rotation value and a RotationTracker target.
        switch (this.kind) {
            case 0: {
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
