/*
 * Turns a checked change into a LiveData update: it runs the delegate when one is set, then
 * reaches the activity binding through the inverse-binding listener and stores the toggle button's
 * checked state in the view model.
 */
package app.capture.binding;

import android.widget.CompoundButton;

import androidx.databinding.InverseBindingListener;
import androidx.lifecycle.MutableLiveData;

import app.capture.binding2.CaptureActivityBinding;
import app.capture.binding2.CaptureActivityBindingImpl.CheckedCallback;

import com.sysator.aicapture.capture.CaptureActivityViewModel;

/**
 * Checked-change listener that forwards to an optional delegate and then stores the toggle
 * button's checked state in the view model's LiveData.
 */
public final class CaptureToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final InverseBindingListener binding;
    public final CompoundButton.OnCheckedChangeListener delegate = null;

    public CaptureToggleListener(InverseBindingListener binding) {
        this.binding = binding;
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (delegate != null) {
            delegate.onCheckedChanged(v, isChecked);
        }
        // The listener passed to the constructor must be a CheckedCallback, or this cast throws
        // ClassCastException.
        CheckedCallback callback = ((CheckedCallback) binding);
        CaptureActivityBinding activityBinding = callback.captureBinding;
        // The stored value is read from the binding's toggleButton, not from the v or isChecked
        // arguments.
        boolean checked = activityBinding.toggleButton.isChecked();
        CaptureActivityViewModel vm = activityBinding.mViewModel;
        // With no view model or LiveData yet, the change is dropped; setValue must run on the main
        // thread.
        if (vm != null) {
            MutableLiveData<Boolean> audioEnabled = vm.isCaptureToggleChecked;
            if (audioEnabled != null) {
                audioEnabled.setValue(checked);
            }
        }
    }
}
