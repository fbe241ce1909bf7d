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
 * Holds the views of one capture layout as final fields, filled once by the constructor. Only the
 * view model can change afterwards, through setViewModel.
 */
public abstract class CaptureActivityBinding extends ViewDataBinding {

  /**
   * Stays null until setViewModel runs. The bound code treats a null view model as an unchecked
   * toggle.
   */
  public CaptureActivityViewModel mViewModel;

  public final FrameLayout frameContainer;

  public final ViewPager2 viewPager;

  public final TabLayout tabLayout;

  public final LinearLayout leftPanel;

  public final LinearLayout rightPanel;

  public final ToggleButton toggleButton;

  public final LinearLayout topBar;

  public final FrameLayout frameTop;

  public final TextView titleText;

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

  public final HorizontalScrollView scroller;

  public final LinearLayout rowOne;

  public final LinearLayout rowTwo;

  public final LinearLayout rowThree;

  public final FrameLayout frameOne;

  public final FrameLayout frameTwo;

  public final LinearLayout rowFour;

  public final LinearLayout rowFive;

  public final TextView labelOne;

  public final TextView labelTwo;

  public final TextView labelThree;

  public final TextView labelFour;

  public final TextView labelFive;

  public final TextView labelSix;

  public final TextView labelSeven;

  public final TextView labelEight;

  public final TextView labelNine;

  public final TextView labelTen;

  public final TextView labelEleven;

  public final TextView labelTwelve;

  /**
   * Arguments are positional and many share a type. A caller that swaps two FrameLayouts or
   * TextViews still compiles but binds the wrong view, so the order here must match every subclass
   * call.
   */
  public CaptureActivityBinding(View _root,
      FrameLayout frameContainer, ViewPager2 viewPager, TabLayout tabLayout, LinearLayout leftPanel,
      LinearLayout rightPanel, ToggleButton toggleButton, LinearLayout topBar,
      FrameLayout frameTop, TextView titleText, SquareButton firstButton,
      FrameLayout firstButtonFrame, SquareButton secondButton, FrameLayout secondButtonFrame,
      SquareButton thirdButton, FrameLayout thirdButtonFrame, SquareButton fourthButton,
      FrameLayout fourthButtonFrame, SquareButton fifthButton, FrameLayout fifthButtonFrame,
      SquareButton sixthButton, FrameLayout sixthButtonFrame, HorizontalScrollView scroller,
      LinearLayout rowOne, LinearLayout rowTwo, LinearLayout rowThree, FrameLayout frameOne,
      FrameLayout frameTwo, LinearLayout rowFour, LinearLayout rowFive, TextView labelOne,
      TextView labelTwo, TextView labelThree, TextView labelFour, TextView labelFive,
      TextView labelSix, TextView labelSeven, TextView labelEight, TextView labelNine,
      TextView labelTen, TextView labelEleven, TextView labelTwelve) {
    // The root goes to the data-binding base as the layout root before any view field is assigned.
    super(_root);
    this.frameContainer = frameContainer;
    this.viewPager = viewPager;
    this.tabLayout = tabLayout;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
    this.toggleButton = toggleButton;
    this.topBar = topBar;
    this.frameTop = frameTop;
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
    this.scroller = scroller;
    this.rowOne = rowOne;
    this.rowTwo = rowTwo;
    this.rowThree = rowThree;
    this.frameOne = frameOne;
    this.frameTwo = frameTwo;
    this.rowFour = rowFour;
    this.rowFive = rowFive;
    this.labelOne = labelOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.labelFive = labelFive;
    this.labelSix = labelSix;
    this.labelSeven = labelSeven;
    this.labelEight = labelEight;
    this.labelNine = labelNine;
    this.labelTen = labelTen;
    this.labelEleven = labelEleven;
    this.labelTwelve = labelTwelve;
  }

  /**
   * Implementations store the model and mark it changed, so the next binding pass reads its toggle
   * state again.
   */
  public abstract void setViewModel(CaptureActivityViewModel viewModel);

}
