/*
 * Declares typed handles to the views of the capture screen's data-binding layout, plus a slot for
 * the view model that a concrete binding fills in. A subclass constructor resolves the views and
 * passes them here. This constructor forwards the binding component, root view and local field
 * count to ViewDataBinding, then stores each view in a final field. The view model is not set
 * during construction. The abstract setViewModel stores it in mViewModel, and in
 * CaptureActivityBindingImpl it also marks the binding dirty and requests a rebind.
 */
package app.capture.binding2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.sysator.aicapture.capture.CaptureActivityViewModel;
import com.sysator.androidp.views.SquareButton;

/**
 * Every view field is final and assigned once by the constructor, so a handle keeps pointing at
 * the same view for the life of the binding. Only mViewModel can change afterwards.
 */
public abstract class CaptureActivityBinding extends ViewDataBinding {

  /**
   * Null until setViewModel runs. In CaptureActivityBindingImpl, executeBindings treats a null
   * model as no checked value, so the toggle shows unchecked.
   */
  public CaptureActivityViewModel mViewModel;

  public final FrameLayout frameContainer;

  public final ViewPager2 viewPager;

  public final TabLayout tabLayout;

  public final LinearLayout leftPanel;

  public final LinearLayout bottomBar;

  public final ToggleButton toggleButton;

  public final LinearLayout overlayPanel;

  public final FrameLayout elapsedTimeView;

  public final TextView titleText;

  /**
   * Each SquareButton is paired with the FrameLayout declared right after it. The two arrive as
   * adjacent constructor arguments and are kept in separate fields.
   */
  public final SquareButton firstButton;

  public final FrameLayout firstButtonFrame;

  public final SquareButton secondButton;

  public final FrameLayout secondButtonFrame;

  public final SquareButton thirdButton;

  public final FrameLayout thirdButtonFrame;

  public final SquareButton fourthButton;

  public final FrameLayout fourthButtonFrame;

  public final SquareButton fifthButton;

  public final FrameLayout fifthButtonFrame;

  public final SquareButton sixthButton;

  public final FrameLayout sixthButtonFrame;

  public final HorizontalScrollView headerPanel;

  public final LinearLayout topBar;

  public final LinearLayout primaryControl;

  public final LinearLayout secondaryControl;

  public final FrameLayout tertiaryControl;

  public final FrameLayout auxiliaryControl;

  public final LinearLayout sensorInfoPanel;

  public final LinearLayout cameraInfoPanel;

  public final TextView stabilizationText;

  public final TextView exposureCompensationText;

  public final TextView focusText;

  public final TextView exposureTimeText;

  public final TextView whiteBalanceText;

  public final TextView isoText;

  public final TextView resolutionText;

  public final TextView frameRateText;

  public final TextView imuRateText;

  public final TextView poseRateText;

  public final TextView otherSensorRateText;

  public final TextView locationText;

  /**
   * Arguments are positional: each view must sit in the slot of the field it belongs to. The body
   * stores them in order without any check, so a null or a misplaced view is kept as given.
   */
  public CaptureActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frameContainer, ViewPager2 viewPager, TabLayout tabLayout, LinearLayout leftPanel,
      LinearLayout bottomBar, ToggleButton toggleButton, LinearLayout overlayPanel,
      FrameLayout elapsedTimeView, TextView titleText, SquareButton firstButton,
      FrameLayout firstButtonFrame, SquareButton secondButton, FrameLayout secondButtonFrame,
      SquareButton thirdButton, FrameLayout thirdButtonFrame, SquareButton fourthButton,
      FrameLayout fourthButtonFrame, SquareButton fifthButton, FrameLayout fifthButtonFrame,
      SquareButton sixthButton, FrameLayout sixthButtonFrame, HorizontalScrollView headerPanel,
      LinearLayout topBar, LinearLayout primaryControl, LinearLayout secondaryControl, FrameLayout tertiaryControl,
      FrameLayout auxiliaryControl, LinearLayout sensorInfoPanel, LinearLayout cameraInfoPanel, TextView stabilizationText,
      TextView exposureCompensationText, TextView focusText, TextView exposureTimeText, TextView whiteBalanceText,
      TextView isoText, TextView resolutionText, TextView frameRateText, TextView imuRateText,
      TextView poseRateText, TextView otherSensorRateText, TextView locationText) {
    // ViewDataBinding must be initialised before any field is stored. _localFieldCount sets how
    // many observed values a subclass can register; CaptureActivityBindingImpl passes one, for its
    // checked-state live data.
    super(_bindingComponent, _root, _localFieldCount);
    this.frameContainer = frameContainer;
    this.viewPager = viewPager;
    this.tabLayout = tabLayout;
    this.leftPanel = leftPanel;
    this.bottomBar = bottomBar;
    this.toggleButton = toggleButton;
    this.overlayPanel = overlayPanel;
    this.elapsedTimeView = elapsedTimeView;
    this.titleText = titleText;
    this.firstButton = firstButton;
    this.firstButtonFrame = firstButtonFrame;
    this.secondButton = secondButton;
    this.secondButtonFrame = secondButtonFrame;
    this.thirdButton = thirdButton;
    this.thirdButtonFrame = thirdButtonFrame;
    this.fourthButton = fourthButton;
    this.fourthButtonFrame = fourthButtonFrame;
    this.fifthButton = fifthButton;
    this.fifthButtonFrame = fifthButtonFrame;
    this.sixthButton = sixthButton;
    this.sixthButtonFrame = sixthButtonFrame;
    this.headerPanel = headerPanel;
    this.topBar = topBar;
    this.primaryControl = primaryControl;
    this.secondaryControl = secondaryControl;
    this.tertiaryControl = tertiaryControl;
    this.auxiliaryControl = auxiliaryControl;
    this.sensorInfoPanel = sensorInfoPanel;
    this.cameraInfoPanel = cameraInfoPanel;
    this.stabilizationText = stabilizationText;
    this.exposureCompensationText = exposureCompensationText;
    this.focusText = focusText;
    this.exposureTimeText = exposureTimeText;
    this.whiteBalanceText = whiteBalanceText;
    this.isoText = isoText;
    this.resolutionText = resolutionText;
    this.frameRateText = frameRateText;
    this.imuRateText = imuRateText;
    this.poseRateText = poseRateText;
    this.otherSensorRateText = otherSensorRateText;
    this.locationText = locationText;
  }

  /**
   * CaptureActivityBindingImpl implements this by storing the model, setting dirty bit 0x2,
   * notifying the viewModel property and requesting a rebind. Writing mViewModel directly would
   * skip all of those steps.
   */
  public abstract void setViewModel(CaptureActivityViewModel viewModel);

}
