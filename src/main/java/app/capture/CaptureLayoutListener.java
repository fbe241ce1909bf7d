/*
 * After each layout pass, sets the view pager's padding from the header and the bottom bars. It
 * also publishes to the view model a ladder of top and bottom insets that pages can use. The
 * insets are derived from the measured bars and from the values CaptureInsetsListener stored in
 * the top bar's margin and the bottom bar's padding.
 */
package app.capture;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;

import com.sysator.aicapture.capture.CaptureActivity;
import com.sysator.aicapture.capture.CaptureActivityViewModel;

public final class CaptureLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final CaptureActivity activity;

  public CaptureLayoutListener(CaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onGlobalLayout() {
    CaptureActivity activity = this.activity;
    // topMargin and bottomPadding hold the system bar insets set by CaptureInsetsListener; the
    // cast requires topBar to sit in a FrameLayout.
    int topMargin = ((FrameLayout.LayoutParams)activity.binding.topBar.getLayoutParams()).topMargin;
    int headerHeight = activity.binding.headerPanel.getMeasuredHeight();
    // Heights are stacked from the screen edges inward, e.g. a header of 120 plus a camera info
    // panel of 80 gives 200, and a bottom bar of 150 plus tabs of 48 gives 198.
    int headerWithInfo = activity.binding.cameraInfoPanel.getMeasuredHeight() + headerHeight;
    int bottomPadding = activity.binding.bottomBar.getPaddingBottom();
    int bottomBarHeight = activity.binding.bottomBar.getMeasuredHeight();
    int bottomWithTabs = activity.binding.tabLayout.getMeasuredHeight() + bottomBarHeight;
    int bottomWithSensors = activity.binding.sensorInfoPanel.getMeasuredHeight() + bottomWithTabs;
    View content = activity.binding.viewPager;
    // The pager's content sits between the header and the tab strip, while its left and right
    // padding are kept.
    content.setPadding(content.getPaddingLeft(), headerHeight, activity.binding.viewPager.getPaddingRight(), bottomWithTabs);
    CaptureActivityViewModel viewModel = activity.viewModel;
    // Top and bottom insets, from the most covered layout to the least covered one.
    CaptureActivityViewModel.PageMargin[] levels = new CaptureActivityViewModel.PageMargin[]{
        new CaptureActivityViewModel.PageMargin(headerWithInfo, bottomWithSensors),
        new CaptureActivityViewModel.PageMargin(headerWithInfo, bottomWithTabs),
        new CaptureActivityViewModel.PageMargin(headerHeight, bottomWithTabs),
        new CaptureActivityViewModel.PageMargin(headerHeight, bottomBarHeight),
        new CaptureActivityViewModel.PageMargin(headerHeight, bottomPadding),
        new CaptureActivityViewModel.PageMargin(topMargin, bottomPadding),
        new CaptureActivityViewModel.PageMargin(0, bottomPadding)};
    CaptureActivityViewModel.MarginSet insetLevels = new CaptureActivityViewModel.MarginSet(levels);
    MutableLiveData<CaptureActivityViewModel.MarginSet> liveData = viewModel.mutableMargins;
    // Published only when unequal to what getValue() returns, so repeated layout passes do not notify
    // observers again.
    if (!insetLevels.equals(liveData.getValue())) {
      liveData.setValue(insetLevels);
    }
  }
}
