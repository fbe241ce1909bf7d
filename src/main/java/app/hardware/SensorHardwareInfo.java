/*
 * Takes one snapshot of the device's sensors from SensorManager. The static block fixes the
 * required and optional types of the IMU and POSE categories, along with fallback type names. The
 * constructor lists every sensor once, then gathers for each checked type its sensors and elected
 * main sensor into a SensorEntry. It files those entries by category into SensorSummary objects
 * for IMU, POSE, TRIGGER and OTHER. Per-type queries are tied back to the first list through
 * halSensors, so each SensorInfo object is shared rather than rebuilt.
 */
package app.hardware;

import static android.hardware.Sensor.*;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.util.Pair;

import app.context.AppContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SensorHardwareInfo
{

    // Sensor types that are always checked
    public static final Set<Integer> sensorTypesWithHardware;

    // Type filters of the IMU and POSE categories
    public static final Map<SensorCategory, SensorTypeFilter> sensorGroupsByType;

    // Category of each sensor type named in the type filters
    public static final Map<Integer, SensorCategory> typeToGroup;

    // Type string and wake-up flag of known sensor types
    public static final Map<Integer, Pair<String, Boolean>> tokenExpansions;

    public final SensorManager sensorManager;

    // ALL sensors, listed by first occurrence, no duplicates
    public final List<SensorInfo> sensors;

    // Sensor entries by type, also for checked types without any available sensor
    public final Map<Integer, SensorEntry> sensorsByType;

    // Sensor summaries by category
    public final Map<SensorCategory, SensorSummary> groupsByType;

    /**
     * Shortcuts to the IMU, POSE and OTHER summaries in groupsByType; the constructor checks that
     * each one is present.
     */
    public final SensorSummary imuGroup;

    public final SensorSummary poseGroup;

    public final SensorSummary otherGroup;

    static
    {
        // Accelerometer, gyroscope and magnetometer always get a SensorEntry, even on a device
        // without them.
        sensorTypesWithHardware = Set.of(TYPE_ACCELEROMETER, TYPE_GYROSCOPE, TYPE_MAGNETIC_FIELD);

        Set<Integer> imuOptional = new HashSet<>(5);
        imuOptional.add(TYPE_ACCELEROMETER_UNCALIBRATED);
        imuOptional.add(TYPE_GYROSCOPE_UNCALIBRATED);
        imuOptional.add(TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        imuOptional.add(TYPE_LINEAR_ACCELERATION);
        imuOptional.add(TYPE_GRAVITY);
        // The three raw IMU types are required; the uncalibrated variants, linear acceleration and
        // gravity are optional.
        SensorTypeFilter imuFilter = new SensorTypeFilter(Set.of(TYPE_ACCELEROMETER, TYPE_GYROSCOPE, TYPE_MAGNETIC_FIELD), unmodifiableSet(imuOptional));

        // 27: device orientation (hidden sensor type)
        SensorTypeFilter poseFilter = new SensorTypeFilter(Set.of(TYPE_POSE_6DOF, TYPE_ROTATION_VECTOR, TYPE_GAME_ROTATION_VECTOR),
                Set.of(TYPE_GEOMAGNETIC_ROTATION_VECTOR, 27, TYPE_ORIENTATION));

        Map<SensorCategory, SensorTypeFilter> groups = new HashMap<>(2);
        groups.put(SensorCategory.IMU, imuFilter);
        groups.put(SensorCategory.POSE, poseFilter);
        sensorGroupsByType = unmodifiableMap(groups);

        // Each type maps to the category of the filter that names it, whether as required or
        // optional; a type named in two filters would keep whichever is iterated last.
        Map<Integer, SensorCategory> groupByType = new HashMap<>();
        for(Map.Entry<SensorCategory, SensorTypeFilter> group: sensorGroupsByType.entrySet())
        {
            SensorCategory category = group.getKey();

            for(Integer type: group.getValue().required)
            {
                groupByType.put(type, category);
            }

            for(Integer type: group.getValue().optional)
            {
                groupByType.put(type, category);
            }
        }
        typeToGroup = unmodifiableMap(groupByType);

        // Only the six required IMU and POSE types have fallback names, used when no sensor of
        // that type exists.
        Map<Integer, Pair<String, Boolean>> expansions = new HashMap<>(6);
        expansions.put(TYPE_ACCELEROMETER, new Pair<>("android.sensor.accelerometer", false));
        expansions.put(TYPE_GYROSCOPE, new Pair<>("android.sensor.gyroscope", false));
        expansions.put(TYPE_MAGNETIC_FIELD, new Pair<>("android.sensor.magnetic_field", false));
        expansions.put(TYPE_POSE_6DOF, new Pair<>("android.sensor.pose_6dof", false));
        expansions.put(TYPE_ROTATION_VECTOR, new Pair<>("android.sensor.rotation_vector", false));
        expansions.put(TYPE_GAME_ROTATION_VECTOR, new Pair<>("android.sensor.game_rotation_vector", false));
        tokenExpansions = unmodifiableMap(expansions);
    }

    public SensorHardwareInfo()
    {

        sensorManager = (SensorManager) AppContextHolder.Holder.INSTANCE.application.getSystemService(Context.SENSOR_SERVICE);

        List<SensorInfo> proposedSensors = new ArrayList<>();
        Map<String, SensorInfo> sensorsById = new LinkedHashMap<>();
        Map<Sensor, SensorInfo> halSensors = new LinkedHashMap<>();

        /*
        Query ALL sensors and create the overall sensor IDs and sensor info maps.
        Duplicates are ignored so that sensor indices stay unique
        */

        for(Sensor sensor: sensorManager.getSensorList(TYPE_ALL))
        {
            // The index is the count of sensors kept so far, so kept sensors are numbered 0..n-1
            // without gaps. Example: sensors A, a duplicate of A, then B give A index 0 and B
            // index 1; the duplicate's index 1 is never kept.
            SensorInfo sInfo = new SensorInfo(sensor, proposedSensors.size());

            if(!sensorsById.containsKey(sInfo.uniqueName)) {
                proposedSensors.add(sInfo);
                sensorsById.put(sInfo.uniqueName, sInfo);
                // halSensors lets the per-type queries below map the Sensor objects they return
                // back to the SensorInfo kept here.
                halSensors.put(sensor, sInfo);
            }
            else {
                Log.e("SensorHardwareInfo", "Sensor ID " + sInfo.uniqueName + " occurred more than once");
            }
        }

        // The checked set holds the three hardware types, the required IMU and POSE types, and
        // every type actually present; optional types are checked only when some sensor reports
        // them.
        Set<Integer> checkedSensorTypes = new HashSet<>(sensorTypesWithHardware);

        for(SensorTypeFilter typeGroup: sensorGroupsByType.values())
        {
            checkedSensorTypes.addAll(typeGroup.required);
        }

        for(SensorInfo sensor: proposedSensors)
        {
            checkedSensorTypes.add(sensor.sensor.getType());
        }

        /*
        Group the sensors of every checked type by category,
        including the TRIGGER and OTHER categories
        */
        Map<SensorCategory, Map<Integer, SensorEntry>> groupedEntries = new HashMap<>();

        // A map is prepared for each category in advance. The put at the end of the type loop
        // looks up the map for the entry's category, so a category outside these four would fail
        // there.
        for(SensorCategory group: sensorGroupsByType.keySet())
        {
            groupedEntries.put(group, new HashMap<>());
        }

        groupedEntries.put(SensorCategory.TRIGGER, new HashMap<>());
        groupedEntries.put(SensorCategory.OTHER, new HashMap<>());

        Map<Integer, SensorEntry> generalMapping = new HashMap<>();
        Set<Integer> triggerSet = new HashSet<>();
        Set<Integer> otherSet = new HashSet<>();

        for(int typeId: checkedSensorTypes)
        {
            List<SensorInfo> availableSensors = new ArrayList<>();

            // Only sensors already in the full list are used, so each type's list shares
            // SensorInfo objects with sensors.
            for(Sensor sensor : sensorManager.getSensorList(typeId))
            {
                SensorInfo existing = halSensors.get(sensor);

                if(existing != null)
                {
                    availableSensors.add(existing);
                }
                else
                {
                    Log.w("SensorHardwareInfo", "A sensor of type " + typeId + " was not in the list of all sensors");
                }
            }

            // getDefaultSensor gives the platform's main sensor for the type, or null.
            Sensor senseHalElected = sensorManager.getDefaultSensor(typeId);
            SensorInfo electedSensor = halSensors.get(senseHalElected);

            if(senseHalElected != null && electedSensor == null)
            {
                Log.w("SensorHardwareInfo", "The main sensor of type " + typeId + " was not in the list of all sensors");
            }

            if(electedSensor != null && !availableSensors.contains(electedSensor))
            {
                Log.w("SensorHardwareInfo", "Sensor type " + typeId + " has a main sensor available that is NOT in the associated sensor list => Correcting this");
                // Example: list [G2] with main sensor G1 becomes [G1, G2], keeping the main sensor
                // first.
                availableSensors.add(0, electedSensor);
            }

            if(electedSensor == null && !availableSensors.isEmpty())
            {
                Log.w("SensorHardwareInfo", "Sensor type " + typeId + " has available sensors but NO elected main sensor => Correcting this");
                // Without a main sensor, the first listed sensor is elected.
                electedSensor = availableSensors.get(0);
            }

            SensorType type;
            if(electedSensor != null)
            {
                type = electedSensor.type;
            }
            else if(!availableSensors.isEmpty())
            {
                type = availableSensors.get(0).type;
            }
            else
            {
                // No sensor exists for this type, so the type is described from tokenExpansions;
                // an unlisted type gets a null name and a false flag.
                Pair<String, Boolean> typeInfo = tokenExpansions.get(typeId);

                if(typeInfo != null)
                {
                    type = new SensorType(typeId, typeInfo.first, typeInfo.second);
                }
                else
                {
                    Log.w("SensorType", "Totally unknown sensor type: " + typeId);
                    type = new SensorType(typeId, null, false);
                }
            }

            // A type whose sensor reports a different type code is skipped entirely and gets no
            // entry in sensorsByType or in any category. For the three hardware types, the
            // requireNonNull checks below then throw.
            if(type.typeCode != typeId)
            {
                Log.e("SensorHardwareInfo", "A sensor that was returned for the type " + typeId + " has an internal type of " + type.typeCode + " instead");
                continue;
            }

            // Types that land in TRIGGER or OTHER are collected to become the optional types of
            // those summaries, since those categories have no static filter.
            if(type.category == SensorCategory.TRIGGER)
            {
                triggerSet.add(typeId);
            }
            else if(type.category == SensorCategory.OTHER)
            {
                otherSet.add(typeId);
            }

            SensorEntry coll = new SensorEntry(type, availableSensors, electedSensor);

            generalMapping.put(typeId, coll);
            groupedEntries.get(type.category).put(typeId, coll);
        }

        Map<SensorCategory, SensorSummary> groupLists = new HashMap<>();

        for(Map.Entry<SensorCategory, SensorTypeFilter> group: sensorGroupsByType.entrySet())
        {
            SensorCategory groupId = group.getKey();
            // IMU and POSE summaries take their static filter; only the types actually checked
            // appear in their entry maps.
            groupLists.put(groupId, new SensorSummary(groupId, group.getValue(), unmodifiableMap(groupedEntries.get(groupId))));
        }

        // TRIGGER and OTHER get a filter with no required types, and the types found at runtime as
        // optional.
        SensorSummary triggerGroup = new SensorSummary(SensorCategory.TRIGGER,
                new SensorTypeFilter(Collections.emptySet(), unmodifiableSet(triggerSet)), unmodifiableMap(groupedEntries.get(SensorCategory.TRIGGER)));
        groupLists.put(SensorCategory.TRIGGER, triggerGroup);

        SensorSummary otherGroup = new SensorSummary(SensorCategory.OTHER,
                new SensorTypeFilter(Collections.emptySet(), unmodifiableSet(otherSet)), unmodifiableMap(groupedEntries.get(SensorCategory.OTHER)));
        groupLists.put(SensorCategory.OTHER, otherGroup);

        this.sensors = unmodifiableList(proposedSensors);
        unmodifiableMap(sensorsById);
        unmodifiableMap(halSensors);
        this.sensorsByType = unmodifiableMap(generalMapping);

        // These throw NullPointerException when a hardware type was dropped by the type-code
        // check.
        Objects.requireNonNull(this.sensorsByType.get(TYPE_ACCELEROMETER));
        Objects.requireNonNull(this.sensorsByType.get(TYPE_GYROSCOPE));
        Objects.requireNonNull(this.sensorsByType.get(TYPE_MAGNETIC_FIELD));

        this.groupsByType = unmodifiableMap(groupLists);

        // All four summaries are put into groupLists above, so these checks only guard that
        // invariant.
        SensorSummary summary = this.groupsByType.get(SensorCategory.IMU);
        Objects.requireNonNull(summary);
        this.imuGroup = summary;

        summary = this.groupsByType.get(SensorCategory.POSE);
        Objects.requireNonNull(summary);
        this.poseGroup = summary;

        Objects.requireNonNull(this.groupsByType.get(SensorCategory.TRIGGER));

        summary = this.groupsByType.get(SensorCategory.OTHER);
        Objects.requireNonNull(summary);
        this.otherGroup = summary;

    }

    /**
     * Built on first access to Holder.instance, querying SensorManager at that moment; the
     * application from AppContextHolder must be available then.
     */
    public static final class Holder {
        public static final SensorHardwareInfo instance = new SensorHardwareInfo();
    }
}
