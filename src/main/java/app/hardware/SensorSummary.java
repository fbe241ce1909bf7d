/*
 * Summarises the sensors of one category against a filter of required type codes. The constructor
 * walks the given entries once. It collects every sensor into a list ordered by index and records
 * the entries of standard types. Only entries that have a primary sensor are kept in
 * entriesByType, and the match flags are then computed from those kept entries alone.
 */
package app.hardware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SensorSummary {
  public final SensorCategory category;
  public final SensorTypeFilter filter;

  public final Map<Integer, SensorEntry> entriesByType;

  public final List<SensorInfo> sortedSensors;
  public final Set<SensorEntry> builtInEntries;

  public final boolean hasEntries;
  public final boolean matchesFilter;
  public final boolean matchesAllRequired;

  public SensorSummary(SensorCategory category, SensorTypeFilter filter,
      Map<Integer, SensorEntry> entriesByType) {
    this.category = category;
    this.filter = filter;

    ArrayList<SensorInfo> sortedSensors = new ArrayList();
    Set<SensorEntry> builtInEntries = new HashSet<>();
    Set<SensorEntry> specialEntries = new HashSet<>();
    Map<Integer, SensorEntry> entriesByType2 = new HashMap<>();

    for (Map.Entry<Integer, SensorEntry> entry : entriesByType.entrySet()) {
      SensorEntry sensors = entry.getValue();
      sortedSensors.addAll(sensors.sensors);

      SensorType typeInfo = sensors.type;
      if (typeInfo.standard) {
        builtInEntries.add(sensors);
      }
      if (sensors.hasPrimary) {
        if (!typeInfo.standard) {
          specialEntries.add(sensors);
        }
        entriesByType2.put(entry.getKey(), sensors);
      }
    }

    this.entriesByType = Collections.unmodifiableMap(entriesByType2);
    this.builtInEntries = Collections.unmodifiableSet(builtInEntries);
    Set<SensorEntry> specialEntries2 = Collections.unmodifiableSet(specialEntries);

    Collections.sort(sortedSensors, Comparator.comparingInt(sensor -> sensor.index));

    this.sortedSensors = Collections.unmodifiableList(sortedSensors);

    hasEntries = !this.entriesByType.isEmpty();

    // Starts true for an empty required set, so any category with entries matches. Otherwise it
    // becomes true if any required type is kept, while matchesAll stays true only if every one is.
    // For example, required {1, 4} with only 1 kept gives a match but not all.
    boolean matchesFilter = this.filter.required.isEmpty();
    boolean matchesAll = true;
    for (Integer type : this.filter.required) {
      boolean contained = this.entriesByType.containsKey(type);
      matchesFilter |= contained;
      matchesAll &= contained;
    }

    // Both flags are false when no entry has a primary sensor, whatever the filter says.
    this.matchesFilter = this.hasEntries && matchesFilter;
    this.matchesAllRequired = this.matchesFilter && matchesAll;
  }
}
