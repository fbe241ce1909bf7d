/*
 * Holds a width and a height as a setting value. It is written out as a JSON object under the keys
 * W and H, and read back either in place or into a copy.
 */
package app.settings;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents width and height values stored as a JSON data structure.
 */
public final class Dimensions implements app.settings2.ValueType, Cloneable {
    public int width;
    public int height;

    public Dimensions() {
        // The defaults are 1920 by 1080. Parsing keeps them for any key the text lacks.
        width = 1920;
        height = 1080;
    }

    public app.settings2.ValueType copy() {
        // A shallow clone is enough because both fields are ints.
        try {
            return (Dimensions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public @NonNull String getKey() {
        final JSONObject json = new JSONObject();

        try {
            json.put("W", width);
            json.put("H", height);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return json.toString();
    }

    @Override
    public @Nullable app.settings2.ValueType fromString(@Nullable String value) {
        final JSONObject json;
        // Null or malformed text returns null and leaves width and height untouched.
        if (value == null) {
            return null;
        }
        try {
            json = new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }

        // For example, {"H":720} applied to a default object gives 1920 by 720, and this same
        // object is returned.
        width = json.optInt("W", width);
        height = json.optInt("H", height);
        return this;
    }

    @Override
    public @Nullable app.settings2.ValueType fromStringOrNull(@Nullable String value) {
        // Parses into a copy, so this call never changes the receiver.
        return ((Dimensions) copy()).fromString(value);
    }

    @Override
    @NonNull
    public Object clone() {
        try {
            return (Dimensions) super.clone();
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

        final Dimensions pref = (Dimensions) obj;
        // equals and hashCode both use exactly width and height, so equal objects hash alike.
        return width == pref.width && height == pref.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }
}
