/*
 * Builds the default value of a setting's value class by reflection, for callers that know only
 * the class.
 */
package config;

import app.options.SerialValue;
import app.settings2.ValueType;

/** The default value of a setting's value type. */
public final class DebugLog {
    /** An enum type gives its getDefault(); any other type a new instance from its no-arg constructor. */
    public static <C extends ValueType<?>> C defaultOf(Class<C> type) {
        if (type.isEnum()) {
            // The default is read from the first constant, so the enum needs at least one constant
            // and must implement SerialValue, or the cast throws.
            return type.cast(((SerialValue<?>) type.getEnumConstants()[0]).getDefault());
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No default value for " + type, e);
        }
    }
}
