/*
 * Holds one setting's key, subkey and default value. Boolean, int, long and float defaults are
 * packed into longValue, while string, string-set and custom-type defaults are kept in
 * defaultValue. Each typed constructor first runs the two-argument one, then stores its default,
 * and replaces a null or mistyped object default after logging it.
 */
package app.settings2;

import android.util.Log;

import config.DebugLog;

import java.util.HashSet;

/**
 * A class containing the info needed to read/write the value of a single setting tied to a key,
 * based on the key's type.
 */
public final class SettingInfo<S extends Enum<S> & SettingKey> {
  public final S key;
  public final String subkey;
  /**
   * Shared by the boolean, int, long and float constructors; a float goes in as its raw bit
   * pattern, so 1.0f is stored as 0x3F800000, not as 1.
   */
  public long longValue;
  public Object defaultValue;
  public boolean isCached = false;
  public boolean isEnabled = true;
  public boolean isDirty = false;

  public SettingInfo(Enum key, String subkey) {
    this.key = (S) key;
    this.subkey = subkey;
  }

  public SettingInfo(Enum key, String subkey, float defaultValue) {
    this(key, subkey);
    this.longValue = Float.floatToRawIntBits(defaultValue);
  }

  public SettingInfo(Enum key, String subkey, int defaultValue) {
    this(key, subkey);
    this.longValue = defaultValue;
  }

  public SettingInfo(Enum key, String subkey, long defaultValue) {
    this(key, subkey);
    this.longValue = defaultValue;
  }

  public SettingInfo(Enum key, String subkey, String defaultValue) {
    this(key, subkey);
    if (defaultValue == null) {
      Log.e(
          "SettingInfo",
          "Attempted to construct " + this + " using a null default value");
      // A null string default is stored as the empty string, so readers of defaultValue get a
      // String here.
      defaultValue = "";
    }
    this.defaultValue = defaultValue;
  }

  public SettingInfo(Enum key, String subkey, HashSet<String> defaultValue) {
    this(key, subkey);
    this.defaultValue = defaultValue;
  }

  public SettingInfo(Enum key, String subkey, ValueType defaultValue) {
    this(key, subkey);
    if (defaultValue == null) {
      Log.e(
          "SettingInfo", "Attempted to construct " + this + " using a null default value");
      // The null is replaced with DebugLog.defaultOf for the key's declared value type.
      defaultValue = DebugLog.defaultOf(((SettingKey) key).getValueType());
    } else if (defaultValue.getClass() != ((SettingKey) key).getValueType()) {
      Log.e(
          "SettingInfo",
          "Attempted to construct "
              + this
              + " using a default value of type "
              + defaultValue.getClass()
              + " instead of the expected type "
              + ((SettingKey) key).getValueType());
      defaultValue = DebugLog.defaultOf(((SettingKey) key).getValueType());
    }
    this.defaultValue = defaultValue;
  }

  public SettingInfo(Enum key, String subkey, boolean defaultValue) {
    this(key, subkey);
    this.longValue = defaultValue ? 1 : 0;
  }

  /** Not meant to be called. */
  public SettingInfo() {
    // throw null raises a NullPointerException, so this constructor always fails.
    throw null;
  }

  @Override
  public final String toString() {
    return "SettingInfo(" + key.getType() + ", " + subkey + ")";
  }
}
