/*
 * Wraps each given View in a new CaptureActivity.Rotate3DHolder, and any non-View argument fails
 * the cast.
 */
package app.capture;

import android.view.View;

import com.sysator.aicapture.capture.CaptureActivity;

import java.util.function.Function;

public final class ViewWrapperFunction implements Function {
  @Override
  public final Object apply(Object view) {
    return new CaptureActivity.Rotate3DHolder((View)view);
  }
}
