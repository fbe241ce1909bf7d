/*
 * Holds a pair of ints, right and left, as a setting value. It is written out as a JSON object
 * under the keys R and L, and read back either in place or into a copy.
 */
package app.settings;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code CoordinatePair} class holds a right and a left value, stored as JSON.
 */
public final class CoordinatePair implements app.settings2.ValueType, Cloneable {
    public int right;
    public int left;

    public CoordinatePair() {
        // The defaults are right 125 and left 0. Parsing keeps them for any key the text lacks.
        right = 125;
        left = 0;
    }

    public app.settings2.ValueType copy() {
        try {
            // A shallow clone is a full copy here because both fields are ints.
            return (CoordinatePair) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public @NonNull String getKey() {
        final JSONObject json = new JSONObject();

        try {
            json.put("R", right);
            json.put("L", left);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return json.toString();
    }

    @Override
    public @Nullable app.settings2.ValueType fromString(@Nullable String value) {
        final JSONObject json;
        // Null or malformed text returns null and leaves both fields untouched.
        if (value == null) {
            return null;
        }
        try {
            json = new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }

        // Updates this object in place. For example, {"R":40} applied to a default pair gives
        // right 40 and left 0.
        right = json.optInt("R", right);
        left = json.optInt("L", left);
        return this;
    }

    @Override
    public @Nullable app.settings2.ValueType fromStringOrNull(@Nullable String value) {
        // Parses into a copy, so the receiver keeps its values whatever the text holds.
        return ((CoordinatePair) copy()).fromString(value);
    }

    @Override
    @NonNull
    public Object clone() {
        try {
            return (CoordinatePair) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final CoordinatePair pref = (CoordinatePair) obj;
        return right == pref.right
            && left == pref.left;
    }

    @Override
    public int hashCode() {
        return Objects.hash(right, left);
    }
}
