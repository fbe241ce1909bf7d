/*
 * Gives a stream switch its summary text. One shared instance is created lazily, on the first
 * access to Holder.
 */
package toggles;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.sysator.aicapture.R;

/** Summary of a stream's enable switch: not available on this device, on, or off. */
public final class EnableListener implements Preference.SummaryProvider<TwoStatePreference> {
    public static final class Holder {
        public static final EnableListener instance = new EnableListener();
    }

    @Override
    public CharSequence provideSummary(TwoStatePreference preference) {
        // The disabled state wins over the checked state: a disabled switch shows
        // settings_stream_disabled even when it is checked.
        return preference.getContext().getString(!preference.isEnabled() ? R.string.settings_stream_disabled
                : preference.isChecked() ? R.string.settings_stream_active : R.string.settings_stream_inactive);
    }
}
