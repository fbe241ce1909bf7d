/*
 * Binds the capture screen's layout to its view model. It locates the layout's views, hands them
 * to CaptureActivityBinding, and keeps one toggle button in step with the view model's
 * isCaptureToggleChecked live data. The constructor, invalidateAll, setViewModel and the live-data
 * handler reached through onFieldChange each record a change as a bit in mDirtyFlags, and a rebind
 * is then requested. executeBindings later consumes those bits: it re-observes the live data and
 * pushes its value to the toggle. On a full rebind it also installs the toggle's change listener.
 * Flag updates in methods happen inside synchronized(this) blocks.
 */
package app.capture.binding2;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.lifecycle.MutableLiveData;

import app.capture.binding.CaptureToggleListener;

import com.sysator.aicapture.BR;

public final class CaptureActivityBindingImpl extends CaptureActivityBinding  {

  /**
   * Maps each layout view id to its slot in the bindings array built by mapBindings. The slots run
   * from 5 to 46 and each appears once.
   */
  public static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(2131296440, 5);
    sViewsWithIds.put(2131296441, 6);
    sViewsWithIds.put(2131296681, 7);
    sViewsWithIds.put(2131296682, 8);
    sViewsWithIds.put(2131296649, 9);
    sViewsWithIds.put(2131296648, 10);
    sViewsWithIds.put(2131296643, 11);
    sViewsWithIds.put(2131296642, 12);
    sViewsWithIds.put(2131296651, 13);
    sViewsWithIds.put(2131296650, 14);
    sViewsWithIds.put(2131296639, 15);
    sViewsWithIds.put(2131296638, 16);
    sViewsWithIds.put(2131296641, 17);
    sViewsWithIds.put(2131296640, 18);
    sViewsWithIds.put(2131296647, 19);
    sViewsWithIds.put(2131296646, 20);
    sViewsWithIds.put(2131296645, 21);
    sViewsWithIds.put(2131296644, 22);
    sViewsWithIds.put(2131296716, 23);
    sViewsWithIds.put(2131296711, 24);
    sViewsWithIds.put(2131296717, 25);
    sViewsWithIds.put(2131296718, 26);
    sViewsWithIds.put(2131296719, 27);
    sViewsWithIds.put(2131296720, 28);
    sViewsWithIds.put(2131296712, 29);
    sViewsWithIds.put(2131296721, 30);
    sViewsWithIds.put(2131296722, 31);
    sViewsWithIds.put(2131296723, 32);
    sViewsWithIds.put(2131296724, 33);
    sViewsWithIds.put(2131296623, 34);
    sViewsWithIds.put(2131296624, 35);
    sViewsWithIds.put(2131296715, 36);
    sViewsWithIds.put(2131296713, 37);
    sViewsWithIds.put(2131296725, 38);
    sViewsWithIds.put(2131296726, 39);
    sViewsWithIds.put(2131296714, 40);
    sViewsWithIds.put(2131296727, 41);
    sViewsWithIds.put(2131296728, 42);
    sViewsWithIds.put(2131296401, 43);
    sViewsWithIds.put(2131296510, 44);
    sViewsWithIds.put(2131296534, 45);
    sViewsWithIds.put(2131296536, 46);
  }

  /**
   * Assigned once to a non-null object and final, so the null branch in executeBindings is not
   * taken for this class.
   */
  public final CheckedCallback checkedCallback;

  /**
   * Bit 0x1 marks a new checked value from the live data, 0x2 a new view model, and 0x4 a full
   * rebind from the constructor or invalidateAll. The -1 start value is replaced in the
   * constructor before the first pass.
   */
  public long mDirtyFlags = -1L;

  public CaptureActivityBindingImpl(DataBindingComponent bindingComponent, final View[] roots) {
    // Builds a 47-slot array of views. Slots 5 to 46 are found by view id through sViewsWithIds,
    // and slots 0 to 4 are filled from the views' binding tags.
    this(bindingComponent, roots, mapBindings(bindingComponent, roots, 47, null, sViewsWithIds));
  }

  private CaptureActivityBindingImpl(DataBindingComponent bindingComponent, final View[] roots, final Object[] bindings) {
    // Each slot is cast to its parameter's type, so a layout with a view of another type in that
    // slot fails here with ClassCastException. Slot order and parameter order differ, so the
    // mapping exists only in this argument list.
    this(bindingComponent, roots, (android.widget.FrameLayout) bindings[0]
        , (androidx.viewpager2.widget.ViewPager2) bindings[2], (com.google.android.material.tabs.TabLayout) bindings[43], (android.widget.LinearLayout) bindings[1], (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[6], (android.widget.LinearLayout) bindings[44], (android.widget.ImageButton) bindings[45], (android.widget.ToggleButton) bindings[4]
        , (android.widget.ImageButton) bindings[46], (android.widget.LinearLayout) bindings[3], (android.widget.FrameLayout) bindings[34]
        , (android.widget.TextView) bindings[35], (com.sysator.androidp.views.SquareButton) bindings[16], (android.widget.FrameLayout) bindings[15]
        , (com.sysator.androidp.views.SquareButton) bindings[18], (android.widget.FrameLayout) bindings[17], (com.sysator.androidp.views.SquareButton) bindings[12]
        , (android.widget.FrameLayout) bindings[11], (com.sysator.androidp.views.SquareButton) bindings[22], (android.widget.FrameLayout) bindings[21]
        , (com.sysator.androidp.views.SquareButton) bindings[20], (android.widget.FrameLayout) bindings[19], (com.sysator.androidp.views.SquareButton) bindings[10]
        , (android.widget.FrameLayout) bindings[9], (com.sysator.androidp.views.SquareButton) bindings[14], (android.widget.FrameLayout) bindings[13]
        , (android.widget.HorizontalScrollView) bindings[7], (android.widget.LinearLayout) bindings[8]
        , (android.widget.LinearLayout) bindings[24], (android.widget.LinearLayout) bindings[29], (android.widget.FrameLayout) bindings[37]
        , (android.widget.FrameLayout) bindings[40], (android.widget.LinearLayout) bindings[36], (android.widget.LinearLayout) bindings[23]
        , (android.widget.TextView) bindings[25], (android.widget.TextView) bindings[26], (android.widget.TextView) bindings[27]
        , (android.widget.TextView) bindings[28], (android.widget.TextView) bindings[30], (android.widget.TextView) bindings[31]
        , (android.widget.TextView) bindings[32], (android.widget.TextView) bindings[33], (android.widget.TextView) bindings[38]
        , (android.widget.TextView) bindings[39], (android.widget.TextView) bindings[41], (android.widget.TextView) bindings[42]);
  }

  private CaptureActivityBindingImpl(DataBindingComponent bindingComponent, final View[] roots, final android.widget.FrameLayout frameContainer,
      final androidx.viewpager2.widget.ViewPager2 viewPager,
      final com.google.android.material.tabs.TabLayout tabLayout,
      final android.widget.LinearLayout emptyView,
      final android.widget.TextView labelOne, final android.widget.TextView labelTwo,
      final android.widget.LinearLayout rightPanel,
      final android.widget.ImageButton settingsButton,
      final android.widget.ToggleButton toggleButton,
      final android.widget.ImageButton cameraButton, final android.widget.LinearLayout topBar,
      final android.widget.FrameLayout frameTop, final android.widget.TextView titleText,
      final com.sysator.androidp.views.SquareButton buttonEight,
      final android.widget.FrameLayout frameEight,
      final com.sysator.androidp.views.SquareButton buttonSeven,
      final android.widget.FrameLayout frameSeven,
      final com.sysator.androidp.views.SquareButton buttonNine,
      final android.widget.FrameLayout frameNine,
      final com.sysator.androidp.views.SquareButton buttonTen,
      final android.widget.FrameLayout frameTen,
      final com.sysator.androidp.views.SquareButton buttonEleven,
      final android.widget.FrameLayout frameEleven,
      final com.sysator.androidp.views.SquareButton buttonTwelve,
      final android.widget.FrameLayout frameTwelve,
      final com.sysator.androidp.views.SquareButton buttonThirteen,
      final android.widget.FrameLayout frameThirteen,
      final android.widget.HorizontalScrollView scroller, final android.widget.LinearLayout rowSix,
      final android.widget.LinearLayout rowSeven,
      final android.widget.LinearLayout rowTwoItemTwo,
      final android.widget.FrameLayout frameBot, final android.widget.FrameLayout frameBotLeft,
      final android.widget.LinearLayout rowFour, final android.widget.LinearLayout rowTwo,
      final android.widget.TextView textView18, final android.widget.TextView textView19,
      final android.widget.TextView textView20, final android.widget.TextView textView21,
      final android.widget.TextView textView22, final android.widget.TextView textView23,
      final android.widget.TextView textView24, final android.widget.TextView textView25,
      final android.widget.TextView textView26, final android.widget.TextView textView27,
      final android.widget.TextView textView28, final android.widget.TextView textView29) {
    // One local field: the observed checked value in slot 0.
    super(bindingComponent, roots[0], 1, frameContainer, viewPager, tabLayout, emptyView, rightPanel, toggleButton, topBar, frameTop, titleText, buttonEight, frameEight, buttonSeven, frameSeven, buttonNine, frameNine, buttonTen, frameTen, buttonEleven, frameEleven, buttonThirteen, frameThirteen, scroller, rowSix, rowSeven, rowTwoItemTwo, frameBot, frameBotLeft, rowFour, rowTwo, textView18, textView19, textView20, textView21, textView22, textView23, textView24, textView25, textView26, textView27, textView28, textView29);
    // Must exist before the first pass, because executeBindings wraps it in a
    // CaptureToggleListener for the toggle when bit 0x4 is set.
    this.checkedCallback = new CheckedCallback(this);
    // These five views are the ones located by binding tag. Their tags are cleared once mapping is
    // done.
    this.frameContainer.setTag(null);
    this.viewPager.setTag(null);
    this.leftPanel.setTag(null);
    this.toggleButton.setTag(null);
    this.overlayPanel.setTag(null);
    // mark every root as owned by this binding
    setRootTag(roots);
    // Leaves only the full-rebind bit pending, so the first pass observes the live data, sets the
    // toggle and installs its listener.
    synchronized(this) {
      mDirtyFlags = 4L;
    }
    // Schedules executeBindings rather than running it now; until it runs, hasPendingBindings
    // returns true.
    requestRebind();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      // Assigns rather than ORs, because bit 0x4 alone already makes executeBindings take every
      // branch, so bits 0x1 and 0x2 would add nothing.
      mDirtyFlags = 4L;
    }
    requestRebind();
  }

  @Override
  public final boolean setVariable(int variableId, Object variable) {
    // Only the viewModel id is accepted. Any other id returns false and changes nothing, and a
    // variable of another type throws ClassCastException at the cast.
    if (BR.viewModel == variableId) {
      setViewModel((com.sysator.aicapture.capture.CaptureActivityViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public final void executeBindings() {
    long dirtyFlags;
    // Copies and clears the flags under the lock. A change that arrives while bindings run then
    // sets fresh bits and leads to another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    final com.sysator.aicapture.capture.CaptureActivityViewModel viewModel = mViewModel;
    // A missing view model and a live data holding null both end as false below, so in either case
    // the toggle shows unchecked.
    final MutableLiveData<java.lang.Boolean> viewModelIsCaptureToggleChecked = (viewModel != null) ? viewModel.isCaptureToggleChecked : null;
    boolean viewModelIsCaptureToggleCheckedGetValue = false;

    // Any of the three bits makes the pass re-read the checked value. For example, flags 0x6 after
    // construction plus setViewModel, or 0x1 after the live data fires.
    if ((dirtyFlags & 0x7L) != 0) {
      // observe the live data in local field slot 0, replacing a stale observer. Slot 0 is the
      // same local field id that onFieldChange routes to the checked-value handler.
      updateLiveDataRegistration(0, viewModelIsCaptureToggleChecked);

      if (viewModelIsCaptureToggleChecked != null) {
        final java.lang.Boolean checkedValue = viewModelIsCaptureToggleChecked.getValue();
        if (checkedValue != null) {
          viewModelIsCaptureToggleCheckedGetValue = checkedValue;
        }
      }
    }
    // Writes the toggle only when it differs from the model value. With the model true and the
    // toggle unchecked, setChecked(true) is called; with the toggle already checked, no call is
    // made.
    if ((0x7L & dirtyFlags) != 0) {
      if (this.toggleButton.isChecked() != viewModelIsCaptureToggleCheckedGetValue) {
        this.toggleButton.setChecked(viewModelIsCaptureToggleCheckedGetValue);
      }
    }
    // Only a full rebind installs the listener, so passes caused by 0x1 or 0x2 alone keep the
    // listener already set. Each install replaces the toggle's previous listener with a new
    // CaptureToggleListener.
    if ((dirtyFlags & 0x4L) != 0) {
      final CheckedCallback callback = this.checkedCallback;
      if (callback == null) {
        this.toggleButton.setOnCheckedChangeListener(null);
      } else {
        this.toggleButton.setOnCheckedChangeListener(new CaptureToggleListener(callback));
      }
    }
  }

  @Override
  public final boolean hasPendingBindings() {
    // Any set bit counts, including the 4 left by the constructor or invalidateAll before their
    // pass runs.
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot 0 is the only registered slot, and fieldId is not consulted. An unknown slot returns
    // false, so the base class requests no rebind for it.
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelIsCaptureToggleChecked((MutableLiveData<java.lang.Boolean>) object);
    }
    return false;
  }

  private boolean onChangeViewModelIsCaptureToggleChecked(MutableLiveData<java.lang.Boolean> ViewModelIsCaptureToggleChecked) {
    // The new value is not read here. executeBindings reads it again from the live data when it
    // runs.
    synchronized(this) {
      // ORs in 0x1 so that bits already pending, such as 0x2 from setViewModel, are handled in the
      // same pass. The true result lets the base class request the rebind.
      mDirtyFlags |= 0x1L;
    }
    return true;
  }

  @Override
  public final void setViewModel(com.sysator.aicapture.capture.CaptureActivityViewModel ViewModel) {
    // Setting the same model again still marks it dirty, and setting null makes the next pass stop
    // observing the old live data and uncheck the toggle.
    this.mViewModel = ViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    // Informs observers of this binding's viewModel property. requestRebind then schedules the
    // pass that re-registers slot 0 against the new model's live data.
    notifyPropertyChanged(BR.viewModel);
    requestRebind();
  }

  /**
   * The toggle's inverse-binding callback. CaptureToggleListener, installed on the toggle, does its
   * work: it writes the checked state of this binding's toggle into the view model.
   */
  public static final class CheckedCallback implements InverseBindingListener {
    /**
     * The binding that created this callback, set once in the constructor.
     */
    public final CaptureActivityBinding captureBinding;

    public CheckedCallback(CaptureActivityBinding captureBinding) {
      this.captureBinding = captureBinding;
    }

    /**
     * Has no body, so calling it changes neither the view model nor the toggle.
     */
    @Override
    public void onChange() {
    }
  }
}
