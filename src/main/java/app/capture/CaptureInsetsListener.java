/*
 * Keeps the capture screen's bars clear of the system bars, labels the pager tabs and summarizes
 * sensor rates and the location fix in the sensor info panel. The insets written here into the top
 * bar's margin and the bottom bar's padding are read back by CaptureLayoutListener. onChanged
 * reduces active sensor rates to a min and max per category, and reuses four CaptureActivity flags
 * to remember which lines were shown on the previous update.
 */
package app.capture;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;

import app.hardware.SensorInfo;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sysator.aicapture.capture.CaptureActivity;

import java.util.Map;

import app.capture.data.LocationData;

/**
 * Applies window insets to the bars, labels the pager's tabs and turns sensor and location data
 * into the sensor info panel.
 */
public final class CaptureInsetsListener implements Observer, OnApplyWindowInsetsListener, TabLayoutMediator.TabConfigurationStrategy {
  public final CaptureActivity activity;

  public CaptureInsetsListener(CaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    CaptureActivity activity = this.activity;
    View bottomBar = activity.binding.bottomBar;
    int paddingLeft = bottomBar.getPaddingLeft();
    int paddingRight = activity.binding.bottomBar.getPaddingRight();
    // Only the bottom padding changes, so the bar's side padding survives repeated inset passes.
    bottomBar.setPadding(paddingLeft, 0, paddingRight, insets.getSystemWindowInsets().bottom);
    ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams)activity.binding.topBar.getLayoutParams();
    layoutParams.setMargins(0, insets.getSystemWindowInsets().top, 0, 0);
    activity.binding.topBar.setLayoutParams(layoutParams);
    // The returned insets have the system window part consumed, so views receiving them later see
    // zero there.
    return insets.consumeSystemWindowInsets();
  }

  @Override
  public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
    // Each tab shows the label of its page's stream.
    tab.setText(((CaptureType) activity.pagerAdapter.types.get(position)).labelResId);
  }

  @Override
  public void onChanged(Object value) {
    LocationData data = (LocationData)value;
    CaptureActivity activity = this.activity;
    // A category with no active sensor keeps its max at MIN_VALUE, below its min at MAX_VALUE, so
    // its line counts as not shown.
    int imuMax = Integer.MIN_VALUE;
    int otherMax = Integer.MIN_VALUE;
    int imuMin = Integer.MAX_VALUE;
    int poseMin = Integer.MAX_VALUE;
    int otherMin = Integer.MAX_VALUE;
    int poseMax = Integer.MIN_VALUE;
    for (Map.Entry<SensorInfo, LocationData.SensorPollState> entry : data.sensors.entrySet()) {
      SensorInfo key = entry.getKey();
      LocationData.SensorPollState rateInfo = entry.getValue();
      if (rateInfo.active) {
        int rate = Math.round(rateInfo.value);
        // Only category ordinals 0, 1 and 3 feed the IMU, Pose and Other lines, and sensors of any
        // other category are skipped.
        int ordinal = key.type.category.ordinal();
        if (ordinal == 0) {
          if (rate > imuMax) {
            imuMax = rate;
          }
          if (rate < imuMin) {
            imuMin = rate;
          }
        } else if (ordinal == 1) {
          if (rate > poseMax) {
            poseMax = rate;
          }
          if (rate < poseMin) {
            poseMin = rate;
          }
        } else if (ordinal == 3) {
          if (rate > otherMax) {
            otherMax = rate;
          }
          if (rate < otherMin) {
            otherMin = rate;
          }
        }
      }
    }

    boolean imuShown = imuMax >= imuMin;
    if (imuShown) {
      // A range is shown only above a 4% spread: rates 200 and 210 give 1.05 and "IMU 200-210Hz",
      // while 200 and 205 give 1.025 and just "IMU 205Hz".
      if ((float)imuMax / imuMin > 1.04F) {
        activity.binding.imuRateText.setText("IMU " + imuMin + "-" + imuMax + "Hz");
      } else {
        activity.binding.imuRateText.setText("IMU " + imuMax + "Hz");
      }
    } else if (activity.cameraReady) {
      activity.binding.imuRateText.setText("IMU -");
    }

    // cameraReady records whether the IMU line is shown, and viewsReady, locationAllowed and
    // trackingEnabled do the same below for the Pose, Other and location lines.
    activity.cameraReady = imuShown;
    boolean poseShown = poseMax >= poseMin;
    if (poseShown) {
      if ((float)poseMax / poseMin > 1.04F) {
        activity.binding.poseRateText.setText("Pose " + poseMin + "-" + poseMax + "Hz");
      } else {
        activity.binding.poseRateText.setText("Pose " + poseMax + "Hz");
      }
    } else if (activity.viewsReady) {
      activity.binding.poseRateText.setText("Pose -");
    }

    activity.viewsReady = poseShown;
    boolean otherShown = otherMax >= otherMin;
    if (otherShown) {
      if ((float)otherMax / otherMin > 1.04F) {
        activity.binding.otherSensorRateText.setText(otherMin + "-" + otherMax + "Hz Other");
      } else {
        activity.binding.otherSensorRateText.setText(otherMax + "Hz Other");
      }
    } else if (activity.locationAllowed) {
      activity.binding.otherSensorRateText.setText("- Other");
    }

    activity.locationAllowed = otherShown;
    LocationData.LocationFix fix = data.fix;
    boolean hasFix = fix.enabled && fix.timestampNanos != null;
    if (hasFix) {
      StringBuilder builder = new StringBuilder();
      // A non-zero age is prefixed, e.g. deltaSeconds 3.4 gives "(3s) ".
      if (fix.deltaSeconds != 0.0F) {
        builder.append('(').append(Math.round(fix.deltaSeconds)).append("s) ");
      }

      float accuracy = fix.accuracy;
      // Accuracies that would round to 1000 or more show an infinity sign instead; otherwise 12.6
      // gives "13m Location", or "(3s) 13m Location" with that age.
      if (accuracy >= 999.5F) {
        builder.append("\u221e ");
      } else {
        builder.append(Math.round(accuracy));
      }

      activity.binding.locationText.setText(builder.append("m Location").toString());
    } else if (activity.trackingEnabled) {
      activity.binding.locationText.setText("- Location");
    }

    activity.trackingEnabled = hasFix;
    int visibility;
    // The panel goes INVISIBLE (4), keeping its space, only when none of the four lines has data;
    // otherwise it is VISIBLE (0).
    if (!activity.cameraReady && !activity.viewsReady && !activity.locationAllowed && !hasFix) {
      visibility = 4;
    } else {
      visibility = 0;
    }

    // shownVisibility caches the last value set, so setVisibility runs only on a change.
    if (visibility != activity.shownVisibility) {
      activity.shownVisibility = visibility;
      activity.binding.sensorInfoPanel.setVisibility(visibility);
    }
  }
}
