/*
 * Both markers accept a preference and do nothing with it, so the order and number of calls make
 * no difference.
 */
package ui;

import androidx.preference.Preference;

/**
 * Marks where a section of related preferences starts and ends on a page built in code. The rows
 * keep the standard preference layout, so the marks change nothing on screen.
 */
public final class PreferenceSections {
    public static void markFirst(Preference preference) {}

    public static void markLast(Preference preference) {}
}
