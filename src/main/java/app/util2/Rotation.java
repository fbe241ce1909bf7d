/*
 * Models an orientation in quarter turns, with UNKNOWN (-1) when none is known. Constants are
 * found by exact degrees through byDegrees, by rounding any angle with fromDegrees, or by a
 * quarter-turn count, and rotationDelta subtracts two of them into a RotationDelta.
 */
package app.util2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Rotation {
    UNKNOWN(-1),
    UNROTATED(0),
    ROTATED_CCW(90),
    INVERTED(180),
    ROTATED_CW(270);

    public static final Map<Integer, Rotation> byDegrees;
    static {
        HashMap<Integer, Rotation> values = new HashMap<>();
        for (Rotation d : values()) {
            values.put(d.degrees, d);
        }
        byDegrees = Collections.unmodifiableMap(values);
    }

    public final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    /** @return v1 - v2, or {@link RotationDelta#UNKNOWN} if either argument is {@code null} or
     * negative. */
    public static RotationDelta rotationDelta(Rotation v1, Rotation v2) {
        if (v1 == null || v2 == null || v1.degrees < 0 || v2.degrees < 0) {
            return RotationDelta.UNKNOWN;
        }
        // Both values are 0, 90, 180 or 270 here, so the wrapped delta always matches a key; e.g.
        // UNROTATED minus ROTATED_CW is -270, wrapped to 90, giving RotationDelta.ROTATED_CCW.
        int delta = v1.degrees - v2.degrees;
        if (delta < 0) {
            delta += 360;
        }
        return RotationDelta.byDegrees.getOrDefault(delta, RotationDelta.UNKNOWN);
    }

    public static Rotation fromDegrees(int degrees) {
        // Double modulo folds negatives into [0, 360); e.g. -90 becomes 270, which lies in the
        // [225, 315) band and returns ROTATED_CCW, while (45, 135] returns ROTATED_CW.
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees <= 45 || degrees >= 315) {
            return UNROTATED;
        } else if (degrees <= 135) {
            return ROTATED_CW;
        } else if (degrees >= 225) {
            return ROTATED_CCW;
        } else {
            return INVERTED;
        }
    }

    public static Rotation fromQuarterTurns(int turns) {
        switch (turns) {
        case 0:
            return UNROTATED;
        case 1:
            return ROTATED_CCW;
        case 2:
            return INVERTED;
        case 3:
            return ROTATED_CW;
        default:
            // Counts outside 0 to 3, such as 4 or -1, are not wrapped.
            return UNKNOWN;
        }
    }
}
