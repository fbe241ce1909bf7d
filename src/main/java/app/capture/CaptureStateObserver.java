/*
 * Updates CaptureActivity's capture overlay from one of several sources, picked by type. Result
 * stages drive the elapsed-time view, layout and preview-size changes recompute the preview
 * transform, rotation changes turn the controls, and frame stages fill the camera info panel. The
 * result and frame branches both find the camera shown in cameraPreview by looking up its surface
 * in the capture thread's surfaceInfos, then read the handler for that physical camera id. The
 * result branch sets startTimeNanos, which the frame branch subtracts from each frame's timestamp
 * to show elapsed time.
 */
package app.capture;

import android.util.Size;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import app.preview.CameraPreviewView;
import app.camera.capture.CaptureThread;
import app.util2.RotationDelta;
import app.camera.sensor.FrameStages;
import app.camera.sensor.ResultStages;

import com.sysator.aicapture.capture.CaptureActivity;

import java.util.Locale;
import java.util.Objects;

/**
 * type selects the branch in onChanged and the cast applied to value. Registering with a type that
 * does not match the source throws ClassCastException.
 */
public final class CaptureStateObserver implements Observer, CameraPreviewView.Listener {
  public final int type;
  public final CaptureActivity activity;

  public CaptureStateObserver(CaptureActivity activity, int type) {
    this.type = type;
    this.activity = activity;
  }

  @Override
  public void onPreviewSizeChanged(Size previewSize) {
    // Preview-size callbacks go through the same switch; types 1 and 2 ignore the value, so the
    // Size passes through unused.
    onChanged(previewSize);
  }

  @Override
  public void onChanged(Object value) {
    // Views start as INVISIBLE (4) and become VISIBLE (0) only when an enabled handler is found.
    int visibility = 4;
    CaptureActivity activity = this.activity;
    switch (this.type) {
      case 0: {
        // Result stage: shows the elapsed-time view while the camera reports results.
        ResultStages stages = (ResultStages)value;
        CaptureThread captureThread = activity.viewModel.recorderManager.cameraState.processor;
        CameraPreviewView preview = activity.cameraPreview;
        String cameraId;
        if (preview != null) {
          // With no preview, or a preview without a registered surface, no camera id is found and
          // the elapsed-time view ends up hidden.
          CaptureThread.SurfaceInfo stream = (CaptureThread.SurfaceInfo)captureThread.surfaceInfos.get(preview);
          if (stream != null) {
            cameraId = stream.physicalCameraId;
          } else {
            cameraId = null;
          }
        } else {
          cameraId = null;
        }

        ResultStages.ResultHandler handler;
        if (cameraId != null) {
          handler = stages.handlers.get(cameraId);
        } else {
          handler = null;
        }

        if (handler != null && handler.enabled) {
          Long timestamp = handler.minTimestamp;
          // A new minimum timestamp restarts the display at zero and becomes the start time, while
          // an unchanged one leaves the running display alone.
          if (!Objects.equals(timestamp, activity.startTimeNanos)) {
            activity.showElapsedTime(0L);
            activity.startTimeNanos = timestamp;
          }

          visibility = 0;
        } else if (!Objects.equals(null, activity.startTimeNanos)) {
          activity.showElapsedTime(0L);
          activity.startTimeNanos = null;
        }

        // hiddenVisibility caches the elapsed-time view's last visibility, so setVisibility runs
        // only on a change.
        if (visibility != activity.hiddenVisibility) {
          activity.hiddenVisibility = visibility;
          activity.binding.elapsedTimeView.setVisibility(visibility);
        }
        return;
      }
      case 1:
      case 2: {
        // value is ignored here. Any notification, of a new layout (1) or a new preview size (2),
        // just recomputes the preview transform.
        activity.updatePreviewTransform();
        return;
      }
      case 3: {
        RotationDelta rotation = (RotationDelta)value;
        // Negative degrees are ignored, leaving the stored rotation and the views as they were.
        if (rotation.degrees >= 0) {
          activity.rotation = rotation;
          // Before the activity is resumed, the views take the new rotation without animating.
          boolean skipAnimation = !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);

          int topCount = activity.binding.topBar.getChildCount();
          for (int index = 0; index < topCount; ++index) {
            // Children of the two bars get false as the third argument, while the tabs and the
            // single controls below get true.
            activity.animateRotation(activity.binding.topBar.getChildAt(index), rotation, false, skipAnimation);
          }

          int bottomCount = activity.binding.bottomBar.getChildCount();
          for (int index = 0; index < bottomCount; ++index) {
            activity.animateRotation(activity.binding.bottomBar.getChildAt(index), rotation, false, skipAnimation);
          }

          int tabCount = activity.binding.tabLayout.getTabCount();
          for (int index = 0; index < tabCount; ++index) {
            activity.animateRotation(activity.binding.tabLayout.getTabAt(index).view, rotation, true, skipAnimation);
          }

          activity.animateRotation(activity.binding.primaryControl, rotation, true, skipAnimation);
          activity.animateRotation(activity.binding.secondaryControl, rotation, true, skipAnimation);
          activity.animateRotation(activity.binding.elapsedTimeView, rotation, true, skipAnimation);
          activity.animateRotation(activity.binding.tertiaryControl, rotation, true, skipAnimation);
          activity.animateRotation(activity.binding.auxiliaryControl, rotation, true, skipAnimation);
        }
        return;
      }
      default: {
        // Frame stage: fills the camera info panel.
        FrameStages stages = (FrameStages)value;
        CaptureThread captureThread = activity.viewModel.recorderManager.cameraState.processor;
        CameraPreviewView preview = activity.cameraPreview;
        String cameraId;
        if (preview != null) {
          CaptureThread.SurfaceInfo stream = (CaptureThread.SurfaceInfo)captureThread.surfaceInfos.get(preview);
          if (stream != null) {
            cameraId = stream.physicalCameraId;
          } else {
            cameraId = null;
          }
        } else {
          cameraId = null;
        }

        FrameStages.FrameHandler handler = null;
        if (cameraId != null) {
          handler = stages.handlers.get(cameraId);
        }

        if (handler != null && handler.enabled) {
          boolean optical = handler.opticalStabilization;
          TextView stabilizationText = activity.binding.stabilizationText;
          String stabilization;
          if (optical && handler.videoStabilization) {
            stabilization = "OIS+EIS";
          } else if (optical) {
            stabilization = "OIS";
          } else if (handler.videoStabilization) {
            stabilization = "EIS";
          } else {
            stabilization = "No IS";
          }
          stabilizationText.setText(stabilization);

          // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, e.g.
          // exposure compensation 0.333 shows as "EV +0.33".
          Locale locale = Locale.ROOT;
          activity.binding.exposureCompensationText.setText(String.format(locale, "EV %+.2f", Float.valueOf(handler.exposureCompensation)));
          float focusDistance = handler.focusDistance;
          // Distances of 999.5 and up show an infinity sign; otherwise 0.5 gives "0.50m AF" under
          // autofocus or "0.50m MF" without it.
          activity.binding.focusText.setText((focusDistance >= 999.5F ? "\u221e m" : String.format(locale, "%.2fm", Float.valueOf(focusDistance)))
              .concat(handler.autoFocus ? " AF" : " MF"));
          // Nanoseconds become milliseconds: 16666667 gives "16.67ms AE" under auto exposure, and
          // the white balance line reads like "AWB f/1.8".
          activity.binding.exposureTimeText.setText(String.format(locale, "%.2fms %cE", Double.valueOf(handler.exposureTimeNanos / 1E06),
              Character.valueOf(handler.autoExposure ? 'A' : 'M')));
          activity.binding.whiteBalanceText.setText(String.format(locale, "%cWB f/%.1f", Character.valueOf(handler.autoWhiteBalance ? 'A' : 'M'),
              Float.valueOf(handler.aperture)));
          StringBuilder builder = new StringBuilder("ISO").append(handler.iso).append(" \u00d7");
          int boost = handler.isoBoost;
          // isoBoost is a percentage: for iso 400, a boost of 100 shows "ISO400 ×1" and 150 shows
          // "ISO400 ×1.50".
          activity.binding.isoText.setText(builder.append(boost == 100 ? "1"
              : String.format(locale, "%.2f", Float.valueOf(boost / 100.0F))).toString());
          activity.binding.resolutionText.setText(handler.width + "\u00d7" + handler.height);
          activity.binding.frameRateText.setText(String.format(locale, "%.1ffps", Float.valueOf(handler.frameRate)));
          // Elapsed time is shown only once the result branch has stored a start time, as the
          // frame timestamp minus that start.
          if (activity.startTimeNanos != null) {
            Long timestamp = handler.timestamp;
            if (timestamp != null) {
              activity.showElapsedTime(timestamp - activity.startTimeNanos);
            }
          }

          visibility = 0;
        }

        // frameCount caches the camera info panel's last visibility here, so setVisibility runs
        // only on a change.
        if (visibility != activity.frameCount) {
          activity.frameCount = visibility;
          activity.binding.cameraInfoPanel.setVisibility(visibility);
        }
        return;
      }
    }
  }
}
