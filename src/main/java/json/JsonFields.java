/*
 * Wraps JSONObject.put so that a file's fields can be written one by one without handling
 * JSONException. Every typed put boxes its value and ends in the same put, which logs a failure
 * and returns.
 */
package json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Puts into a JSONObject that never throw: a value JSON cannot hold (such as NaN) is logged and
 * left out, so one bad field does not lose the rest of the file.
 */
public final class JsonFields {

    /**
     * JSONObject checks a value before storing it, so a rejected value leaves that name as it was;
     * the warning names both the field and the value.
     */
    public static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            Log.w("JsonFields", "Failed to put " + name + " = " + value + ": " + e);
        }
    }

    public static void putInt(JSONObject json, String name, int value) { put(json, name, value); }

    public static void putLong(JSONObject json, String name, long value) { put(json, name, value); }

    public static void putBoolean(JSONObject json, String name, boolean value) { put(json, name, value); }

    // Boxed as a Float, so it is written in its own short form (0.1, not 0.10000000149011612)
    public static void putFloat(JSONObject json, String name, float value) { put(json, name, value); }

    public static void putDouble(JSONObject json, String name, double value) { put(json, name, value); }

    /**
     * A null JSONObject here removes any existing mapping, since JSONObject.put drops a name whose
     * value is null; putValue writes JSON null instead.
     */
    public static void putObject(JSONObject json, String name, JSONObject value) { put(json, name, value); }

    // A collection becomes a JSONArray
    public static void putList(JSONObject json, String name, Collection<?> values) {
        // A null collection is wrapped to JSONObject.NULL and so is written as JSON null rather
        // than left out.
        put(json, name, JSONObject.wrap(values));
    }

    // Arrays (primitive ones too) and collections become JSONArrays, null becomes JSON null
    public static void putValue(JSONObject json, String name, Object value) {
        put(json, name, JSONObject.wrap(value));
    }
}
