/*
 * Static helpers that turn exceptions and values into single strings. formatValue flattens one
 * level of array into a bracketed, pipe-joined column, so the commas that separate CSV fields
 * never appear inside it.
 */
package app.util;

import android.util.Log;

import java.lang.reflect.Array;

/**
 * Text for exceptions in log lines and result messages, and for array values in CSV columns.
 */
public final class ErrorFormatter {

    // The exception with its stack trace, for a log line
    public static String describe(Throwable e) {
        return Log.getStackTraceString(e);
    }

    // A result message followed by the exception that caused it
    public static String format(String message, Throwable e) {
        // The exception's toString adds its class name and message, for example "Open failed:
        // java.io.IOException: busy".
        return message + ": " + e;
    }

    /**
     * An array as one CSV column, its elements joined with '|' inside brackets ("[a|b|c]"); null
     * is written as "null" and any other value by its toString.
     */
    public static String formatValue(Object value) {
        // isArray is also true for primitive arrays, which Array.getLength and Array.get read by
        // boxing each element.
        if (value == null || !value.getClass().isArray())
            return String.valueOf(value);
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < Array.getLength(value); index++) {
            if (index > 0)
                builder.append('|');
            // Nested arrays are written by their own toString and are not expanded; an int array
            // {1,2,3} gives "[1|2|3]", and an empty one gives "[]".
            builder.append(Array.get(value, index));
        }
        return builder.append(']').toString();
    }
}
