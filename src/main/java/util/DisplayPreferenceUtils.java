/*
 * apply receives the slider and returns without changing any of its options.
 */
package util;

import androidx.preference.SeekBarPreference;

/** Display options of a sample-rate slider; it keeps the slider's own summary and value display. */
public final class DisplayPreferenceUtils {
    public static void apply(SeekBarPreference preference) {}
}
