/*
 * Builds the capture setup for one camera session from candidate configs, one per physical camera.
 * Candidates are filtered in order. Then the session camera's own entry is dropped if other
 * physical cameras remain, and the primary is chosen by sort key among the survivors. The list and
 * the map always hold the same configs, the list in accepted order and the map in insertion order.
 * CameraCaptureConfig relies on primaryPhysicalConfig being non-null whenever physicalConfigs is
 * non-empty, and the selection loop ensures this.
 */
package app.capture.config;

import android.os.Build;
import android.util.Log;

import app.hardware.CameraInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionCaptureConfig {
    public final CameraInfo2 camera;
    public final Map<String, PhysicalCaptureConfig> physicalConfigMap;
    public final List<PhysicalCaptureConfig> physicalConfigs;
    public final PhysicalCaptureConfig primaryPhysicalConfig;

    public SessionCaptureConfig(Builder builder) {
        this.camera = builder.camera;
        ArrayList arrayList = new ArrayList();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // Rejection order is: null; then, on API below 28, any camera other than the session
        // camera; then a camera whose concurrentIds lack the session id; then a repeated id. The
        // first check that matches logs a warning and skips the entry.
        for (PhysicalCaptureConfig physicalConfig : builder.physicalConfigs) {
            String message = "Ignoring null physical capture config in camera session ";
            if (physicalConfig == null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(message);
                stringBuilder.append(this.camera.id);
                Log.w("SessionCaptureConfig", stringBuilder.toString());
                continue;
            }
            // Below API 28, only an entry for the session camera itself passes this check.
            if (Build.VERSION.SDK_INT < 28 && !this.camera.id.equals(physicalConfig.camera.id)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("[API < 28] Ignoring physical camera ");
                stringBuilder.append(physicalConfig.camera.id);
                stringBuilder.append(" that is not equal to the session camera ");
                stringBuilder.append(this.camera.id);
                Log.w("SessionCaptureConfig", stringBuilder.toString());
                continue;
            }
            // The session camera's own entry must also list its own id in concurrentIds to pass.
            if (!physicalConfig.camera.concurrentIds.contains(this.camera.id)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Ignoring physical camera ");
                stringBuilder.append(physicalConfig.camera.id);
                stringBuilder.append(" for session ");
                stringBuilder.append(this.camera.id);
                stringBuilder.append(" as the physical camera does not belong to this session camera");
                Log.w("SessionCaptureConfig", stringBuilder.toString());
                continue;
            }
            if (linkedHashMap.containsKey(physicalConfig.camera.id)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Ignoring physical camera with already-seen camera ID ");
                stringBuilder.append(physicalConfig.camera.id);
                stringBuilder.append(" in camera session ");
                stringBuilder.append(this.camera.id);
                Log.w("SessionCaptureConfig", stringBuilder.toString());
                continue;
            }
            arrayList.add(physicalConfig);
            linkedHashMap.put(physicalConfig.camera.id, physicalConfig);
        }
        PhysicalCaptureConfig sessionCameraConfig;
        // Example: accepted ids 0, 2 and 3 for session 0 become 2 and 3. If only 0 was accepted,
        // the size is 1 and it is kept. The removal runs on both the map and the list so that they
        // stay in step.
        if (linkedHashMap.size() > 1 && (sessionCameraConfig = (PhysicalCaptureConfig)linkedHashMap.remove(this.camera.id)) != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Ignoring physical capture config for session camera ");
            stringBuilder.append(this.camera.id);
            stringBuilder.append(" as other physical cameras have been specified in the configuration, and these have priority over the session camera (you can't have both)");
            Log.w("SessionCaptureConfig", stringBuilder.toString());
            arrayList.remove(sessionCameraConfig);
        }
        PhysicalCaptureConfig primary = null;
        Iterator iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            PhysicalCaptureConfig physicalCaptureConfig = (PhysicalCaptureConfig)iterator.next();
            // Keeps the config with the greatest sort key. On a tie the earlier one stays, because
            // compare must return more than 0 to replace it.
            if (primary != null && CameraInfo2.SortKey.compare(physicalCaptureConfig.camera.sortKey, primary.camera.sortKey) <= 0) continue;
            primary = physicalCaptureConfig;
        }
        this.physicalConfigs = Collections.unmodifiableList(arrayList);
        this.physicalConfigMap = Collections.unmodifiableMap(linkedHashMap);
        // This is null only when no config survived filtering.
        this.primaryPhysicalConfig = primary;
        if (this.physicalConfigs.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("No valid PhysicalCaptureConfig's were specified for camera session ");
            stringBuilder.append(this.camera.id);
            Log.w("SessionCaptureConfig", stringBuilder.toString());
        }
    }

    public static final class Builder {
        public final CameraInfo2 camera;
        public final List<PhysicalCaptureConfig> physicalConfigs;

        /**
         * The list is kept by reference and read once, in the constructor.
         */
        public Builder(CameraInfo2 cameraInfo2, ArrayList arrayList) {
            this.camera = cameraInfo2;
            this.physicalConfigs = arrayList;
        }
    }
}
