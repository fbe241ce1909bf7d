/*
 * Wraps a platform Sensor with its position in a list, a SensorType built from its type code, type
 * string, one-shot reporting mode, name and vendor, and a name meant to tell sensors apart.
 */
package app.hardware;

import android.hardware.Sensor;
import android.os.Build;

import java.util.HashMap;

public final class SensorInfo {
  public static final HashMap uniqueNameCounts = new HashMap();

  public final Sensor sensor;
  public final int index;
  public final SensorType type;
  public final String uniqueName;

  public SensorInfo(Sensor sensor, int index) {
    this.sensor = sensor;
    this.index = index;
    this.type = new SensorType(sensor.getType(), sensor.getStringType(),
        sensor.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT, sensor.getName(),
        sensor.getVendor());

    int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? sensor.getId() : 0;

    String uniqueName;

    if (id == -1) {
      uniqueName = sensor.getName() + '@' + sensor.getType();
    } else if (id != 0) {
      uniqueName = String.valueOf(id);
    } else {
      String key = sensor.getName();
      key = key + "@" + sensor.getType();

      // The counter map is static and shared by every instance, so two sensors with the same name
      // and type and an id of 0 get the suffixes #1 and #2.
      int count = ((Integer) uniqueNameCounts.getOrDefault(key, 0)) + 1;
      uniqueNameCounts.put(key, count);

      uniqueName = key + '#' + count;
    }

    this.uniqueName = uniqueName;
  }
}
