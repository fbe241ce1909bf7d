/*
 * Holds the required and optional sensor type code sets; the standard-type check and summary
 * matching read only the required set.
 */
package app.hardware;

import java.util.Set;

public final class SensorTypeFilter {
  public final Set<Integer> required;
  public final Set<Integer> optional;

  public SensorTypeFilter(Set<Integer> required, Set<Integer> optional) {
    this.required = required;
    this.optional = optional;
  }
}
