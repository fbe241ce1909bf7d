package app.settings2;

/** Interface defining common feature across all setting keys (enums). */
public interface SettingKey {
  /** Tells which preference type is used to edit this setting in the settings UI. */
  public SettingType getType();

  /** Tells whether this key can be further sub-keyed with strings. */
  public boolean isSubkeyed();

  /** The class of the custom value type of this key. */
  public Class<? extends ValueType<?>> getValueType();

  /** An integer identifying this key. */
  public int getId();
}
