/*
 * Gives rotation observers two kinds of LiveData: one OrientationSource for how the device is
 * held, and a DisplayRotationLiveData for a display that the DisplayManager reports on. Each
 * source attaches its system listener in onActive and removes it in onInactive, so sensor and
 * display callbacks run only while something observes. The shared instance is built lazily from
 * the application context.
 */
package rotation;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.OrientationEventListener;

import androidx.lifecycle.LiveData;

import app.context.AppContextHolder;
import app.util2.Rotation;

import java.util.HashMap;
import java.util.Map;

/**
 * The device orientation and each display's rotation as LiveData, shared by every RotationTracker.
 * Each one follows its source only while it has observers.
 */
public final class DisplayHost {

    public static final class Holder {
        /**
         * Created on first access to Holder, from the application, so the host holds no activity.
         */
        public static final DisplayHost instance = new DisplayHost(AppContextHolder.Holder.INSTANCE.application);
    }

    public final OrientationSource orientationSource;
    public final DisplayManager displayManager;
    public final Map<Integer, LiveData<Rotation>> displayLiveDataById = new HashMap<>();

    public DisplayHost(Context context) {
        orientationSource = new OrientationSource(context);
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /** How the device is held, from the accelerometer; a device lying flat keeps the last value. */
    public static final class OrientationSource extends LiveData<Rotation> {
        public final OrientationEventListener listener;

        public OrientationSource(Context context) {
            listener = new OrientationEventListener(context) {
                @Override
                public void onOrientationChanged(int degrees) {
                    Rotation rotation = Rotation.fromDegrees(degrees);
                    // Only a change of quarter calls setValue, so observers are not woken by every
                    // small angle change; ORIENTATION_UNKNOWN readings are dropped.
                    if (degrees != ORIENTATION_UNKNOWN && rotation != getValue()) {
                        setValue(rotation);
                    }
                }
            };
        }

        @Override
        protected void onActive() {
            listener.enable();
        }

        @Override
        protected void onInactive() {
            listener.disable();
        }
    }

    /** The rotation of one display, UNKNOWN once the display is gone. */
    public final class DisplayRotationLiveData extends LiveData<Rotation> implements DisplayManager.DisplayListener {
        public final int displayId;

        public DisplayRotationLiveData(int displayId) {
            this.displayId = displayId;
            // Sets a first value at once so that the first observer gets one; like every setValue,
            // this must run on the main thread.
            onDisplayChanged(displayId);
        }

        @Override
        protected void onActive() {
            // A null handler delivers the callbacks on the calling thread's looper.
            displayManager.registerDisplayListener(this, null);
            // Re-reads the display, since changes made while no listener was registered went
            // unseen.
            onDisplayChanged(displayId);
        }

        @Override
        protected void onInactive() {
            displayManager.unregisterDisplayListener(this);
        }

        @Override
        public void onDisplayAdded(int id) {
        }

        @Override
        public void onDisplayRemoved(int id) {
            // A removed display makes getDisplay return null, which becomes UNKNOWN.
            onDisplayChanged(id);
        }

        @Override
        public void onDisplayChanged(int id) {
            Display display = displayManager.getDisplay(displayId);
            // The listener hears about every display, so events for other ids are ignored;
            // getRotation's quarter-turn count, 0 to 3, goes through fromQuarterTurns.
            if (id == displayId) {
                setValue(display == null ? Rotation.UNKNOWN : Rotation.fromQuarterTurns(display.getRotation()));
            }
        }
    }
}
