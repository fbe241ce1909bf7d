/*
 * Four sensor groupings, each carrying a fixed text label.
 */
package app.hardware;

public enum SensorCategory {
  IMU("IMU"),
  POSE("pose"),
  TRIGGER("trigger"),
  OTHER("other");

  public final String label;

  SensorCategory(String label) {
    this.label = label;
  }
}
