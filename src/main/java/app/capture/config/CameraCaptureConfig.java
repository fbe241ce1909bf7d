/*
 * Assembles the camera setup for one capture from a list of per-session configs, keeping only
 * sessions that can run together. Each candidate is checked in list order against the sessions
 * already accepted, so earlier entries win conflicts and a rejected entry is only logged. Accepted
 * sessions add their physical configs to one flat list and to one map keyed by physical camera id.
 * The primary session and primary physical config are chosen in the same pass by comparing camera
 * sort keys. All resulting collections are wrapped as unmodifiable.
 */
package app.capture.config;

import android.util.Log;

import app.hardware.CameraInfo2;
import app.settings.VibrationMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CameraCaptureConfig {
    /**
     * The builder starts with this capture option, and the constructor copies it unchanged.
     */
    public static final VibrationMode DEFAULT_OPTION = VibrationMode.DEFAULT;
    public final VibrationMode captureOption;
    public final Map<String, PhysicalCaptureConfig> physicalCameraConfigMap;
    public final List<PhysicalCaptureConfig> physicalCameraConfigs;
    public final PhysicalCaptureConfig primaryPhysicalConfig;
    public final SessionCaptureConfig primarySessionConfig;
    public final List<SessionCaptureConfig> sessionConfigs;

    public CameraCaptureConfig(Builder builder) {
        this.captureOption = builder.captureOption;
        ArrayList arrayList = new ArrayList();
        // Holds accepted sessions keyed by session camera id, in insertion order, and serves the
        // duplicate and overlap checks.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        ArrayList<PhysicalCaptureConfig> arrayList2 = new ArrayList<PhysicalCaptureConfig>();
        // Holds the physical configs of all accepted sessions, keyed by physical camera id. A
        // session that shares any key with this map is refused as a whole.
        LinkedHashMap<String, PhysicalCaptureConfig> linkedHashMap2 = new LinkedHashMap<String, PhysicalCaptureConfig>();
        SessionCaptureConfig sessionCaptureConfig = null;
        PhysicalCaptureConfig physicalCaptureConfig = null;
        for (SessionCaptureConfig sessionConfig : builder.sessionConfigs) {
            String message;
            // A session is accepted only if it passes these checks in order: it is non-null with
            // physical configs, its camera is self-listed, its session id is unseen, none of its
            // allIds is already a session id, and none of its physical ids is already taken.
            if (sessionConfig == null || sessionConfig.physicalConfigs.isEmpty()) {
                message = "Ignoring null or empty session config";
            } else {
                CameraInfo2 cameraInfo2 = sessionConfig.camera;
                if (!cameraInfo2.isSelfListed) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Ignoring attempt to create a session for a non-session camera: ");
                    stringBuilder.append(cameraInfo2.id);
                    message = stringBuilder.toString();
                } else if (linkedHashMap.containsKey(cameraInfo2.id)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Ignoring camera session with already-seen session camera ID: ");
                    stringBuilder.append(cameraInfo2.id);
                    message = stringBuilder.toString();
                } else {
                    if (!Collections.disjoint(cameraInfo2.allIds, linkedHashMap.keySet())) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Ignoring session ");
                        stringBuilder.append(cameraInfo2.id);
                        stringBuilder.append(" as it conflicts with previously added sessions");
                        message = stringBuilder.toString();
                    } else if (!Collections.disjoint(linkedHashMap2.keySet(), sessionConfig.physicalConfigMap.keySet())) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Ignoring session ");
                        stringBuilder.append(cameraInfo2.id);
                        stringBuilder.append(" as it contains a physical camera ID that is already part of a previously added session");
                        message = stringBuilder.toString();
                    } else {
                        arrayList.add(sessionConfig);
                        linkedHashMap.put(cameraInfo2.id, sessionConfig);
                        arrayList2.addAll(sessionConfig.physicalConfigMap.values());
                        linkedHashMap2.putAll(sessionConfig.physicalConfigMap);
                        // the session whose primary physical camera sorts highest becomes the primary session
                        PhysicalCaptureConfig sessionPrimary = sessionConfig.primaryPhysicalConfig;
                        // Ties keep the earlier session. Example: if sessions A and then B have
                        // primary sort keys that compare equal, compare returns 0 for B, so B is
                        // skipped and A stays primary.
                        if (physicalCaptureConfig != null && CameraInfo2.SortKey.compare(sessionPrimary.camera.sortKey, physicalCaptureConfig.camera.sortKey) <= 0) continue;
                        sessionCaptureConfig = sessionConfig;
                        physicalCaptureConfig = sessionPrimary;
                        continue;
                    }
                }
            }
            Log.w("CameraCaptureConfig", message);
        }
        this.sessionConfigs = Collections.unmodifiableList(arrayList);
        Collections.unmodifiableMap(linkedHashMap);
        // This is null when no session was accepted, and so is primaryPhysicalConfig.
        this.primarySessionConfig = sessionCaptureConfig;
        this.physicalCameraConfigs = Collections.unmodifiableList(arrayList2);
        this.physicalCameraConfigMap = Collections.unmodifiableMap(linkedHashMap2);
        this.primaryPhysicalConfig = physicalCaptureConfig;
        if (this.sessionConfigs.isEmpty() || this.physicalCameraConfigs.isEmpty()) {
            Log.w("CameraCaptureConfig", "No valid SessionCaptureConfig's were specified in camera capture config");
        }
    }

    public static final class Builder {
        public VibrationMode captureOption;
        public final List<SessionCaptureConfig> sessionConfigs;

        /**
         * Keeps the caller's list itself rather than a copy. Null entries are allowed, and the
         * constructor filters them out.
         */
        public Builder(ArrayList arrayList) {
            this.captureOption = DEFAULT_OPTION;
            this.sessionConfigs = arrayList;
        }
    }
}
