/*
 * Bundles one sensor type with its sensors and an optional primary sensor; hasPrimary is true
 * exactly when a non-null primary sensor was given.
 */
package app.hardware;

import java.util.List;

public final class SensorEntry {
  public final SensorType type;

  public final List<SensorInfo> sensors;
  public final SensorInfo primarySensor;

  public final boolean hasPrimary;

  public SensorEntry(SensorType type, List<SensorInfo> sensors, SensorInfo primarySensor) {
    this.type = type;
    this.sensors = sensors;
    this.primarySensor = primarySensor;
    this.hasPrimary = primarySensor != null;
  }

}
