/*
 * Returns the window manager's default display; the warning is suppressed because
 * getDefaultDisplay is deprecated.
 */
package util;

import android.app.Activity;
import android.view.Display;

/** The display that an activity is shown on. */
public final class DisplayUtils {

    @SuppressWarnings("deprecation")
    public static Display getDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }
}
