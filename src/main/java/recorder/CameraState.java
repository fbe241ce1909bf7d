/*
 * Holds the camera half of a RecorderManager's mutable state: flags, per-camera configurations,
 * current requests and one capture thread. The constructor copies the manager's settings and hands
 * the capture thread a CaptureListener built on this object, so the thread's callbacks reach this
 * state. RecorderManager.disable and stopRecording reset these fields in place rather than
 * replacing the object. Two helpers work apart from that state: computeMismatch scores a video
 * size against a target width and height, and pruneConflicts narrows sets of camera ids against
 * one base camera.
 */
package recorder;

import android.util.Rational;
import android.util.Size;

import app.camera.capture.CaptureThread;
import app.capture.config.CameraCaptureConfig;
import app.capture.config.CameraRecordConfig;
import app.hardware.CameraInfo;
import app.hardware.CameraInfo2;
import app.listener.CaptureListener;
import app.util2.Rotation;
import app.util2.RotationDelta;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Set;

import settings.CaptureSettingsManager;

/**
 * Camera-side state of the recorder.
 */
public final class CameraState {

    /**
     * Has no members, so an entry in frameSizes carries information only through its key.
     */
    public static final class Marker {
    }

    /**
     * Per-camera configuration; until filled in, supported is false, sizes are null and numbers
     * are zero.
     */
    public static final class CameraConfig {
        public boolean supported = false;
        public Size previewSize = null;
        public Rational aspectRatio = null;
        public int sensorOrientation = 0;
        public Size videoSize = null;
        public float maxFps = 0.0f;
        public Size stillSize = null;
        public Size pictureSize = null;
    }

    public final RecorderManager recorder;
    public final CaptureSettingsManager session;
    public final CameraInfo cameraInfo = CameraInfo.Holder.instance;
    /**
     * Created with the state object, one per CameraState; the constructor attaches its listener
     * before any use.
     */
    public final CaptureThread processor = new CaptureThread();
    // The id of the capture thread that was started last
    public long captureThreadId = 0;

    public boolean initialized = false;
    public boolean active = false;
    public boolean frameReady = false;
    public boolean torchOn = false;
    public boolean recorded = false;
    public boolean stopping = false;
    public boolean hasTimestamp = false;

    public Class<?> cameraClass = null;
    public Rotation mode = Rotation.UNKNOWN;
    public Size previewSize = null;
    /**
     * Insertion-ordered so iteration follows the order cameras were added; RecorderManager.disable
     * clears this and frameSizes.
     */
    public final LinkedHashMap<CameraInfo2, CameraConfig> outputSizes = new LinkedHashMap<>();
    public final LinkedHashMap<CameraInfo2, Marker> frameSizes = new LinkedHashMap<>();
    public CameraCaptureConfig frameRequest = null;
    public long lastTimestamp = 0;

    public RotationDelta state = RotationDelta.UNKNOWN;
    public CameraRecordConfig request = null;
    public final DecimalFormat formatter = new DecimalFormat("#.#");

    public CameraState(RecorderManager recorder) {
        this.recorder = recorder;
        this.session = recorder.session;

        this.processor.listener = new CaptureListener(this);
    }

    /**
     * Returns 0 when the video is exactly aspectX by aspectY and grows with both area and shape
     * difference. For 1920x1080 against 1920x1080 both terms cancel to 0; for 1440x1080 against
     * the same target the area term is 518400 and the shape term about 449000, giving about
     * 967000.
     */
    public static float computeMismatch(int videoWidth, int videoHeight, float aspectX, float aspectY) {
        float videoArea = (float)(videoWidth * videoHeight);
        // Area term: how far the video area is from the target area aspectX times aspectY.
        float adjustedVideoArea = (float)Math.abs((double)(aspectX * aspectY - videoArea));
        aspectX /= aspectY;
        // Width and height of a rectangle with the video's area but the target's ratio, to compare
        // shapes at equal area.
        float maxDimension = (float) Math.sqrt((double)(aspectX * videoArea));
        float minDimension = videoArea / maxDimension;
        float larger = maxDimension;
        float smaller = videoWidth;

        if (videoWidth >= maxDimension) {
            float temp = maxDimension;
            larger = videoWidth;
            smaller = temp;
        }

        float candidateLarger = minDimension;
        float candidateSmaller = videoHeight;

        if (videoHeight >= minDimension) {
            float temp = minDimension;
            candidateLarger = videoHeight;
            candidateSmaller = temp;
        }

        // Box covering both rectangles minus their overlap; this is 0 only when the video's sides
        // equal the reshaped rectangle's sides.
        return larger * candidateLarger - smaller * candidateSmaller + adjustedVideoArea;
    }

    /**
     * Mutates the sets in activeMap in place and returns true if at least one set was reduced to
     * the base id alone or, when the base camera is known, left with one id or none after its
     * linked ids were removed. A set without the base id stays untouched when baseCameraId is not
     * in camerasById.
     */
    public final boolean pruneConflicts(LinkedHashMap<?, Set<String>> activeMap, String baseCameraId) {
        CameraInfo2 baseInfo = cameraInfo.camerasById.get(baseCameraId);
        Set<String> baseIds = (baseInfo != null) ? baseInfo.allIds : null;

        boolean hasChanged = false;
        for (Set<String> candidateIds : activeMap.values()) {
            // Check if the set contains the base ID
            if (candidateIds.contains(baseCameraId)) {
                // Check if only contains base ID
                if (candidateIds.size() == 1) {
                    continue;
                }

                // A set holding the base id and others is collapsed to just the base id, and that
                // counts as a change.
                candidateIds.clear();
                candidateIds.add(baseCameraId);
            } else if (baseIds != null) {
                // Drop the IDs linked to the base ID; counts as a change only when this leaves at most one
                int candidateCount = candidateIds.size();
                candidateIds.removeAll(baseIds);

                // Example: {1,2,3} with linked ids {2,3} drops to {1}, a change; {1,2} with linked
                // ids {5} stays size 2, and a set that began with one id never counts even if
                // emptied.
                if (candidateCount <= 1 || candidateIds.size() > 1) {
                    continue;
                }
            } else {
                continue;
            }

            hasChanged = true;
        }

        return hasChanged;
    }
}
