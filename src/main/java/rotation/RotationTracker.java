/*
 * Tracks the device's orientation relative to a display and publishes it as a RotationDelta
 * through orientationData. updateSource picks the orientation source and the per-display rotation
 * LiveData from host, based on enabled and displayRotation. updateObservers then attaches or
 * detaches the two observers, and updateOrientation computes the delta and publishes it only when
 * it changes. The updating flag suppresses recomputation while the observers are being changed.
 */
package rotation;

import app.capture.PreferenceHandler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util2.Rotation;
import app.util2.RotationDelta;

import java.util.Objects;

public final class RotationTracker {
  public Rotation rotation;
  public int displayRotation;

  public DisplayHost host = null;
  public boolean enabled = false;
  public boolean forceActive = false;
  public boolean paused = false;
  public Rotation sensorRotation = null;
  public boolean updating = false;
  public RotationDelta orientation = null;
  public DisplayHost.OrientationSource currentSource = null;

  public final PreferenceHandler observer = new PreferenceHandler(4, this);

  public Integer displayId = null;
  public LiveData<Rotation> displayLiveData = null;
  public final PreferenceHandler rotationObserver = new PreferenceHandler(4, this);

  public final MutableLiveData<RotationDelta> orientationData;

  public RotationTracker() {
    rotation = Rotation.UNROTATED;
    displayRotation = -1;

    orientationData = new MutableLiveData<>(RotationDelta.UNKNOWN);

    // Runs with enabled still false, so host, which is still null, is never touched and both
    // sources stay null.
    updateSource();
  }

  public final void updateOrientation() {
    // A tracker that is disabled, paused without forceActive, or in the middle of an update leaves
    // the last published value unchanged.
    if (enabled && (!paused || forceActive) && !updating) {
      LiveData<Rotation> liveRotation = displayLiveData;
      Rotation x = (liveRotation != null) ? liveRotation.getValue() : rotation;

      // An explicit sensorRotation takes priority over the source's value, and with neither the
      // delta is UNKNOWN. The display side falls back to the stored rotation field when no display
      // LiveData exists.
      RotationDelta delta = sensorRotation == null ? (currentSource == null
          ? RotationDelta.UNKNOWN
          : Rotation.rotationDelta(currentSource.getValue(), x))
          : Rotation.rotationDelta(sensorRotation, x);

      // orientation starts as null, so the first computed delta is always published, even when it
      // equals the initial UNKNOWN.
      if (delta != orientation) {
        orientation = delta;
        orientationData.setValue(delta);
      }
    }
  }

  public final void updateObservers(boolean update) {
    // blocks updates while observers change
    updating = true;

    if (enabled && !paused) {
      if (currentSource != null) {
        currentSource.observeForever(observer);
      }

      LiveData<Rotation> liveRotation = displayLiveData;
      if (liveRotation != null) {
        liveRotation.observeForever(rotationObserver);
      }
    } else {
      if (currentSource != null) {
        currentSource.removeObserver(observer);
      }

      LiveData<Rotation> liveRotation = displayLiveData;
      if (liveRotation != null) {
        liveRotation.removeObserver(rotationObserver);
      }
    }

    // resets updating
    updating = false;

    // updates if needed
    if (update) {
      updateOrientation();
    }
  }

  public final void updateSource() {
    if (enabled && currentSource == null) {
      currentSource = host.orientationSource;
    } else if (!enabled && currentSource != null) {
      currentSource.removeObserver(observer);

      currentSource = null;
    }

    // A displayRotation of -1, the constructor default, means no display; disabling the tracker
    // also clears the id.
    Integer newDisplayId = enabled && displayRotation != -1 ? displayRotation : null;

    // resets display liveData
    if (!Objects.equals(displayId, newDisplayId)) {
      if (displayLiveData != null) {
        displayLiveData.removeObserver(rotationObserver);
      }

      if (newDisplayId != null) {
        DisplayHost displayHost = host;
        int id = newDisplayId;
        LiveData data;
        // An id the DisplayManager does not know clears the tracked display, while known ids share
        // one LiveData per id in host's map.
        if (displayHost.displayManager.getDisplay(id) == null) {
          data = null;
        } else {
          data = (LiveData) displayHost.displayLiveDataById.computeIfAbsent(newDisplayId,
              new DisplayLiveDataFactory(displayHost));
        }

        if (data != null) {
          displayId = newDisplayId;
          displayLiveData = data;
        } else {
          displayId = null;
          displayLiveData = null;
        }
      } else {
        displayId = null;
        displayLiveData = null;
      }
    }

    // changes updating and updates if needed
    updateObservers(true);
  }
}
