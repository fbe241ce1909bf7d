/*
 * Registers a light sensor, an uncalibrated gyroscope and an accelerometer on the SensorManager
 * shadow, then checks how SensorHardwareInfo sorts them into groups. The two motion sensors form
 * the IMU group, and the light sensor falls into the other group.
 */
package app.hardware;

import static android.hardware.Sensor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorHardwareInfoTest {

    @Test
    public void groupsTheSensorsByType() {
        SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(TYPE_LIGHT);
        Sensor gyroscope = ShadowSensor.newInstance(TYPE_GYROSCOPE_UNCALIBRATED);
        Sensor accelerometer = ShadowSensor.newInstance(TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(light);
        shadowOf(sensorManager).addSensor(gyroscope);
        shadowOf(sensorManager).addSensor(accelerometer);

        SensorHardwareInfo info = new SensorHardwareInfo();

        // The IMU lists its sensors in the order of the device list
        assertEquals(2, info.imuGroup.sortedSensors.size());
        assertSame(gyroscope, info.imuGroup.sortedSensors.get(0).sensor);
        assertSame(accelerometer, info.imuGroup.sortedSensors.get(1).sensor);
        assertTrue(info.imuGroup.matchesFilter);
        // The IMU group matches the filter but lacks some required type, because no calibrated
        // gyroscope was added.
        assertFalse(info.imuGroup.matchesAllRequired);
        assertSame(light, info.otherGroup.sortedSensors.get(0).sensor);
        // No pose sensor was added, so that group has no entries.
        assertFalse(info.poseGroup.hasEntries);
        // Required types get an entry even without a sensor
        assertFalse(info.sensorsByType.get(TYPE_GYROSCOPE).hasPrimary);
    }
}
