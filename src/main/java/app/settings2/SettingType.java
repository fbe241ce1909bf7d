package app.settings2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Enumeration of the type of preferences associated to a setting. */
public enum SettingType {
  // A special preference type used to represent keys that carry no data but only subkeys.
  VOID(null),
  BOOLEAN("bool"),
  INT("integer"),
  LONG("integer|string"),
  FLOAT("dimen"),
  STRING("string"),
  STRINGSET("array"),
  /**
   * SERIAL, like VOID, has no resource type.
   */
  SERIAL(null);

  private SettingType(String concatenatedTypes) {
    // The resource types are computed but not kept.
    if (concatenatedTypes == null) {
      Collections.emptySet();
    } else {
      // The regex must escape "|", so "integer|string" splits into "integer" and "string".
      new HashSet<>(Arrays.asList(concatenatedTypes.split("\\|")));
    }
  }
}
