/*
 * Summarizes the switch from its checked state: checked picks settings_manual_focus_on and
 * unchecked picks settings_manual_focus_off. The text is read through the preference's context
 * each time a summary is asked for.
 */
package summaries;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.sysator.aicapture.R;

/** Tells whether the setting is fixed by hand or left to the camera. */
public final class ManualFocusSummary implements Preference.SummaryProvider<SwitchPreferenceCompat> {
    @Override
    public CharSequence provideSummary(SwitchPreferenceCompat preference) {
        return preference.getContext().getString(preference.isChecked() ? R.string.settings_manual_focus_on : R.string.settings_manual_focus_off);
    }
}
