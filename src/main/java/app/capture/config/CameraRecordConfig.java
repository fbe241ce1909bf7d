/*
 * Collects the recording targets for one capture: per-session request logs and per-physical-camera
 * outputs, plus an optional location. The two builder lists are filtered independently, dropping
 * nulls and any entry whose camera id was already seen, so the first occurrence is kept. The lists
 * keep builder order, while the lookup maps are plain hash maps with no order. Sessions and
 * physical cameras are not cross-checked, so either list may be empty.
 */
package app.capture.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CameraRecordConfig {
    /**
     * Not range-checked here; read it together with locationValid.
     */
    public final float longitude;
    public final float latitude;
    public final Map<String, PhysicalRecordConfig> physicalRecordConfigMap;
    public final List<PhysicalRecordConfig> physicalRecordConfigs;
    public final Map<String, SessionRecordConfig> sessionRecordConfigMap;
    public final List<SessionRecordConfig> sessionRecordConfigs;
    public final boolean locationValid;
    /**
     * The identity hash in hex; for example, a hash of 255 becomes "ff". Two live instances can
     * still share a value, because identity hashes can collide.
     */
    public final String instanceId = Integer.toHexString(System.identityHashCode(this));

    public CameraRecordConfig(Builder builder) {
        // Location validity is taken as given, and the coordinates are not consulted to decide it.
        this.locationValid = builder.locationValid;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        ArrayList<SessionRecordConfig> arrayList = new ArrayList<SessionRecordConfig>();
        HashMap<String, SessionRecordConfig> hashMap = new HashMap<String, SessionRecordConfig>();
        ArrayList<PhysicalRecordConfig> arrayList2 = new ArrayList<PhysicalRecordConfig>();
        HashMap<String, PhysicalRecordConfig> hashMap2 = new HashMap<String, PhysicalRecordConfig>();
        // Example: entries for cameras 0, null, 0 and 1 produce a list of 0 and 1, with two
        // warnings logged.
        for (SessionRecordConfig sessionRecordConfig : builder.sessionRecordConfigs) {
            if (sessionRecordConfig == null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("CameraRecordConfig constructor: Ignoring null SessionRecordConfig");
                Log.w("CameraRecordConfig", stringBuilder.toString());
                continue;
            }
            if (hashMap.containsKey(sessionRecordConfig.camera.id)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("CameraRecordConfig constructor: Ignoring SessionRecordConfig that has the same session ID (");
                stringBuilder.append(sessionRecordConfig.camera.id);
                stringBuilder.append(") as a previous SessionRecordConfig");
                Log.w("CameraRecordConfig", stringBuilder.toString());
                continue;
            }
            arrayList.add(sessionRecordConfig);
            hashMap.put(sessionRecordConfig.camera.id, sessionRecordConfig);
        }
        // Physical entries are checked only against each other, so a physical camera id may equal
        // a session camera id.
        for (PhysicalRecordConfig physicalRecordConfig : builder.physicalRecordConfigs) {
            if (physicalRecordConfig == null) {
                Log.w("CameraRecordConfig", "CameraRecordConfig constructor: Ignoring null PhysicalRecordConfig");
                continue;
            }
            if (hashMap2.containsKey(physicalRecordConfig.camera.id)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("CameraRecordConfig constructor: Ignoring PhysicalRecordConfig that has the same camera ID (");
                stringBuilder.append(physicalRecordConfig.camera.id);
                stringBuilder.append(") as a previous PhysicalRecordConfig");
                Log.w("CameraRecordConfig", stringBuilder.toString());
                continue;
            }
            arrayList2.add(physicalRecordConfig);
            hashMap2.put(physicalRecordConfig.camera.id, physicalRecordConfig);
        }
        // Wrapping stops callers from altering the filtered collections after construction.
        this.sessionRecordConfigs = Collections.unmodifiableList(arrayList);
        this.sessionRecordConfigMap = Collections.unmodifiableMap(hashMap);
        this.physicalRecordConfigs = Collections.unmodifiableList(arrayList2);
        this.physicalRecordConfigMap = Collections.unmodifiableMap(hashMap2);
        // This only logs when both lists are empty; the object is still built and usable.
        if (this.sessionRecordConfigs.isEmpty() && this.physicalRecordConfigs.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("CameraRecordConfig constructor: Neither valid SessionRecordConfig's nor valid ");
            stringBuilder.append("PhysicalRecordConfig's were specified");
            Log.w("CameraRecordConfig", stringBuilder.toString());
        }
    }

    public static final class Builder {
        /**
         * Both lists are kept by reference and read only when the config is constructed.
         */
        public final List<PhysicalRecordConfig> physicalRecordConfigs;
        public final List<SessionRecordConfig> sessionRecordConfigs;
        /**
         * Both default to Float.MAX_VALUE and are copied unchanged.
         */
        public float latitude = Float.MAX_VALUE;
        public float longitude = Float.MAX_VALUE;
        /**
         * The location stays invalid unless the builder sets it.
         */
        public boolean locationValid = false;

        /**
         * The first list holds session entries, and the second holds physical ones.
         */
        public Builder(ArrayList arrayList, ArrayList arrayList2) {
            this.sessionRecordConfigs = arrayList;
            this.physicalRecordConfigs = arrayList2;
        }
    }
}
