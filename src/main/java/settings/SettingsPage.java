/*
 * Lists each settings screen as an enum constant tied to its fragment class, and gives that
 * class's fully qualified name to the settings framework through getFragmentClassName.
 */
package settings;

import androidx.annotation.NonNull;

import com.sysator.aicapture.settings.fragments.AboutSettingsFragment;
import com.sysator.aicapture.settings.fragments.CaptureSettingsFragment;
import com.sysator.aicapture.settings.fragments.DepthSettingsFragment;
import com.sysator.aicapture.settings.fragments.GallerySettingsFragment;
import com.sysator.aicapture.settings.fragments.IMUSettingsFragment;
import com.sysator.aicapture.settings.fragments.LocSettingsFragment;
import com.sysator.aicapture.settings.fragments.MainSettingsFragment;
import com.sysator.aicapture.settings.fragments.OtherSettingsFragment;
import com.sysator.aicapture.settings.fragments.PoseSettingsFragment;
import com.sysator.aicapture.settings.fragments.SelectStreamsSettingsFragment;
import com.sysator.aicapture.settings.fragments.VideoSettingsFragment;

public enum SettingsPage implements app.settings2.SettingsPage {
    MAIN(MainSettingsFragment.class),
    CAPTURE(CaptureSettingsFragment.class),
    CAPTURE_SELECT_STREAMS(SelectStreamsSettingsFragment.class),
    CAPTURE_VIDEO(VideoSettingsFragment.class),
    CAPTURE_DEPTH(DepthSettingsFragment.class),
    CAPTURE_LOC(LocSettingsFragment.class),
    CAPTURE_IMU(IMUSettingsFragment.class),
    CAPTURE_POSE(PoseSettingsFragment.class),
    CAPTURE_OTHER(OtherSettingsFragment.class),
    GALLERY(GallerySettingsFragment.class),
    ABOUT(AboutSettingsFragment.class);

    /**
     * Set once per constant in the constructor; being public, callers can also read it directly.
     */
    public final String className;

    <F extends BaseSettingsFragment> SettingsPage(@NonNull final Class<F> pageClass) {
        // Only the name from Class.getName is kept, so no Class reference is held; the
        // constructor's type bound limits each constant to a BaseSettingsFragment subclass at
        // compile time.
        this.className = pageClass.getName();
    }

    @NonNull
    @Override
    public final String getFragmentClassName() {
        return className;
    }
}
