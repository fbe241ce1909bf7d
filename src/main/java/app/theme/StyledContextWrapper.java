/*
 * Returns a context carrying the theme overlay named in the attributes. The given context is
 * wrapped in a ContextThemeWrapper only when an overlay is set and the context does not already
 * use it; otherwise it is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public final class StyledContextWrapper {
  public static final int[] themeAttrs = new int[]{16842752, 2130969704};
  public static final int[] overlayAttrs = new int[]{2130969310};

  public static Context obtainThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray overlayArray = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
    int overlayId = overlayArray.getResourceId(0, 0);
    overlayArray.recycle();
    boolean alreadyWrapped;
    // A context already wrapped with the same overlay is returned as is, so repeated calls do not
    // nest wrappers.
    if (context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == overlayId) {
      alreadyWrapped = true;
    } else {
      alreadyWrapped = false;
    }

    if (overlayId != 0 && !alreadyWrapped) {
      ContextThemeWrapper wrapped = new ContextThemeWrapper(context, overlayId);
      TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
      int themeId = themeArray.getResourceId(0, 0);
      int fallbackThemeId = themeArray.getResourceId(1, 0);
      themeArray.recycle();
      // The index 1 attribute is used only when index 0 is unset, and a style found this way is
      // applied over the overlay with force true.
      if (themeId == 0) {
        themeId = fallbackThemeId;
      }

      if (themeId != 0) {
        wrapped.getTheme().applyStyle(themeId, true);
      }

      return wrapped;
    }

    return context;
  }
}
