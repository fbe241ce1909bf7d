/*
 * Summarizes the switch from its checked state: checked picks settings_manual_white_balance_on and
 * unchecked picks settings_manual_white_balance_off. The text is read through the preference's
 * context on every request.
 */
package summaries;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.sysator.aicapture.R;

/** Tells whether the setting is fixed by hand or left to the camera. */
public final class ManualWhiteBalanceSummary implements Preference.SummaryProvider<SwitchPreferenceCompat> {
    @Override
    public CharSequence provideSummary(SwitchPreferenceCompat preference) {
        return preference.getContext().getString(preference.isChecked() ? R.string.settings_manual_white_balance_on : R.string.settings_manual_white_balance_off);
    }
}
