package util;

import android.app.Activity;
import android.os.Build;
import android.view.Display;

/** The display that an activity is shown on. */
public final class DisplayUtils {

    @SuppressWarnings("deprecation")
    public static Display getDisplay(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
    }
}
