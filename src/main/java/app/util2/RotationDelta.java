/*
 * Difference between two Rotation values, with byDegrees for exact lookup and normalizedDegrees as
 * the equivalent signed angle.
 */
package app.util2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum RotationDelta {
    UNKNOWN(-1),
    UNROTATED(0),
    ROTATED_CCW(90),
    INVERTED(180),
    ROTATED_CW(270);

    public static final Map<Integer, RotationDelta> byDegrees;
    static {
        HashMap<Integer, RotationDelta> values = new HashMap<>();
        for (RotationDelta d : values()) {
            values.put(d.degrees, d);
        }
        byDegrees = Collections.unmodifiableMap(values);
    }

    public final int degrees;
    public final int normalizedDegrees;

    RotationDelta(int degrees) {
        this.degrees = degrees;

        // Maps the angle into the range (-180, 180].
        this.normalizedDegrees = 180 - (((180 - degrees) % 360 + 360) % 360);
    }
}
