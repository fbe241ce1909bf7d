/*
 * Reads a Camera2 CameraCharacteristics object once and turns it into final fields, with defaults
 * for missing keys, so callers can test features without null checks. The constructor fills the
 * fields top to bottom and then builds SortKey and LiteInfo from the finished fields. Camera id
 * relations (physical, remote and concurrent ids) come from the caller as sets; they are merged,
 * or filtered against the set of known cameras through StringSetFilter. containsMode is the shared
 * null-tolerant lookup for mode arrays. getCharacteristic reads any other key with a fallback.
 */
package app.hardware;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.os.Build.VERSION.SDK_INT;
import static java.util.Collections.emptySet;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableSet;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build.VERSION_CODES;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import app.util2.Rotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class CameraInfo2
{

    /**
     * Camera id this object describes; also used to decide whether it is added to its own
     * concurrentIds.
     */
    public final String id;
    /**
     * Kept so SortKey, LiteInfo and getCharacteristic can read keys that are not copied into
     * fields.
     */
    public final CameraCharacteristics characteristics;


    /**
     * Raw INFO_SUPPORTED_HARDWARE_LEVEL value, or -1 when the key is absent.
     */
    public final int hardwareLevel;

    /**
     * Hardware level mapped to an ordered rank where larger means more capable: absent 0, LEGACY
     * 1, EXTERNAL 2, any unrecognized value 3, LIMITED 4, FULL 5, LEVEL_3 6. The raw constants are
     * not in this order, which is why SortKey compares this value and not hardwareLevel.
     */
    public final int normalizedHardwareLevel;


    /**
     * Read-only set of REQUEST_AVAILABLE_CAPABILITIES values; empty when the key is missing, so
     * the contains checks below simply return false.
     */
    public final Set<Integer> capabilities;

    public final boolean manualSensor;

    /**
     * Always false below Android P.
     */
    public final boolean motionTracking;


    /**
     * Read-only view over the set the caller passed, not a copy, so later changes to that set show
     * through here.
     */
    public final Set<String> physicalIds;

    /**
     * Union of the physical, remote and concurrent ids as given, taken before concurrent ids are
     * filtered. The camera's own id is in it only if one of those sets holds it.
     */
    public final Set<String> allIds;

    public final boolean noPhysicalIds;

    /**
     * Always the opposite of noPhysicalIds: a camera counts as logical exactly when the caller
     * gave it physical ids.
     */
    public final boolean isLogical;

    // A logical camera names this one among its physical cameras
    public final boolean partOfLogical;

    /**
     * True when the caller passed any concurrent id, even if every one is later filtered out of
     * concurrentIds.
     */
    public final boolean hasConcurrentIds;

    /**
     * True when this camera's own id is among the known cameras passed in.
     */
    public final boolean isSelfListed;

    /**
     * Concurrent ids that name known cameras, plus this camera's own id when isSelfListed.
     */
    public final Set<String> concurrentIds;


    /**
     * Empty below Android P or when the camera reports no such keys.
     */
    public final Set<CaptureRequest.Key<?>> physicalRequestKeys;

    public final boolean backwardCompatible;

    public final boolean depthOutput;

    // Depth output is not exclusive, i.e. usable together with other outputs
    public final boolean depthNonExclusive;


    /**
     * LENS_FACING value, or LENS_FACING_EXTERNAL when the key is missing.
     */
    public final int lensFacing;

    public final Rotation sensorRotation;


    /**
     * SENSOR_INFO_PIXEL_ARRAY_SIZE, or 0x0 when missing.
     */
    public final Size pixelArraySize;

    public final float megapixels;


    /**
     * Field-of-view angles in degrees, derived from the first listed focal length; all three are 0
     * when the sensor size or the focal lengths are missing.
     */
    public final float horizontalFov;

    public final float verticalFov;

    public final float diagonalFov;


    public final boolean hasOpticalStabilization;

    public final boolean hasVideoStabilization;


    public final boolean hasAeOnMode;

    public final boolean hasAeOffMode;

    /**
     * Exposure compensation bounds in steps, plus the step size; all three are 0 when the reported
     * range or step is unusable.
     */
    public final int minExposureCompensation;

    public final int maxExposureCompensation;

    public final float exposureCompensationStep;


    /**
     * Positive f-numbers in ascending order; empty when none are reported.
     */
    public final List<Float> apertures;

    public final float defaultAperture;


    public final int maxAnalogSensitivity;

    /**
     * Post-RAW boost bounds; both are 100 when the device gives no range that contains 100.
     */
    public final int minPostRawBoost;

    public final int maxPostRawBoost;


    /**
     * Read-only set of CONTROL_AF_AVAILABLE_MODES values; empty when the key is missing.
     */
    public final Set<Integer> afModes;


    /**
     * Both are built last in the constructor, from the finished fields.
     */
    public final SortKey sortKey;

    public final LiteInfo liteInfo;



    /**
     * physicalIds, concurrentIds, remoteIds, cameras and characteristics are all read directly, so
     * none may be null; an empty set expresses "none". cameras holds the known camera ids, used to
     * filter concurrent ids and to decide isSelfListed.
     */
    public CameraInfo2(String id, CameraCharacteristics characteristics, HashSet<String> cameras, Set<String> physicalIds, Set<String> concurrentIds, Set<String> remoteIds)
    {
        this.id = id;
        this.characteristics = characteristics;

        // Hardware level
        Integer hardwareLevel = characteristics.get(INFO_SUPPORTED_HARDWARE_LEVEL);
        this.hardwareLevel = hardwareLevel != null ? hardwareLevel : -1;
        int normalizedHardwareLevel;
        if(this.hardwareLevel == -1)
        {
            normalizedHardwareLevel = 0;
        }
        else if(this.hardwareLevel == INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        {
            normalizedHardwareLevel = 4;
        }
        else if(this.hardwareLevel == INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        {
            normalizedHardwareLevel = 5;
        }
        else if(this.hardwareLevel == INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        {
            normalizedHardwareLevel = 1;
        }
        else if(this.hardwareLevel == INFO_SUPPORTED_HARDWARE_LEVEL_3)
        {
            normalizedHardwareLevel = 6;
        }
        else if(this.hardwareLevel == INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL)
        {
            normalizedHardwareLevel = 2;
        }
        else
        {
            // Any level value not matched above ranks 3, which places it between EXTERNAL and
            // LIMITED.
            normalizedHardwareLevel = 3;
        }
        this.normalizedHardwareLevel = normalizedHardwareLevel;


        // Capabilities
        int[] capabilityArray = characteristics.get(REQUEST_AVAILABLE_CAPABILITIES);
        // The int[] is boxed into a set so the checks below are contains calls; a null array gives
        // the empty set.
        this.capabilities = capabilityArray != null ? unmodifiableSet(Arrays.stream(capabilityArray).boxed().collect(Collectors.toSet())) : emptySet();

        this.manualSensor = this.capabilities.contains(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);

        // The SDK check short-circuits, so devices below P always report false.
        this.motionTracking = SDK_INT >= VERSION_CODES.P && this.capabilities.contains(REQUEST_AVAILABLE_CAPABILITIES_MOTION_TRACKING);

        // Physical cameras
        Set<String> concurrentIdsWrapped = unmodifiableSet(concurrentIds);
        // unmodifiableSet wraps the caller's set rather than copying it.
        this.physicalIds = unmodifiableSet(physicalIds);

        // Copying physicalIds into a new HashSet keeps the addAll calls from changing the caller's
        // set.
        Set<String> allIds = new HashSet<>(physicalIds);
        allIds.addAll(remoteIds);
        allIds.addAll(concurrentIds);

        this.allIds = unmodifiableSet(allIds);
        this.noPhysicalIds = this.physicalIds.isEmpty();
        this.isLogical = !this.noPhysicalIds;
        this.partOfLogical = !remoteIds.isEmpty();

        // Concurrent IDs, restricted to known cameras
        this.hasConcurrentIds = !concurrentIdsWrapped.isEmpty();
        this.isSelfListed = cameras.contains(this.id);

        // Example: concurrentIds {"1","5"}, cameras {"0","1"} and id "0" give {"1"}, then
        // {"0","1"} after the next step, because "0" is in cameras.
        Set<String> resolvedConcurrentIds = concurrentIdsWrapped.stream().filter(new StringSetFilter(cameras)).collect(Collectors.toSet());
        if(this.isSelfListed)
        {
            resolvedConcurrentIds.add(this.id);
        }
        this.concurrentIds = unmodifiableSet(resolvedConcurrentIds);

        // Physical camera request keys
        List<CaptureRequest.Key<?>> physicalRequestKeys = SDK_INT >= VERSION_CODES.P ? characteristics.getAvailablePhysicalCameraRequestKeys() : null;
        // LinkedHashSet keeps the order of the returned list while dropping repeated keys. A null
        // list and a pre-P device both give an empty set.
        this.physicalRequestKeys = physicalRequestKeys == null ? Collections.emptySet() : unmodifiableSet(new LinkedHashSet<>(physicalRequestKeys));

        this.backwardCompatible = this.capabilities.contains(REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        this.depthOutput = this.capabilities.contains(REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT);
        // Boolean.FALSE.equals treats a missing DEPTH_DEPTH_IS_EXCLUSIVE as exclusive. Depth
        // therefore counts as non-exclusive only when the key is present and false and the camera
        // is also backward compatible.
        this.depthNonExclusive = this.backwardCompatible && this.depthOutput && Boolean.FALSE.equals(characteristics.get(DEPTH_DEPTH_IS_EXCLUSIVE));

        // Lens facing / sensor rotation
        Integer lensFacing = characteristics.get(LENS_FACING);
        // An absent key counts as external, which SortKey and LiteInfo rank lowest.
        this.lensFacing = lensFacing != null ? lensFacing : LENS_FACING_EXTERNAL;

        Integer sensorRotation = characteristics.get(SENSOR_ORIENTATION);
        // The orientation is negated before conversion, so a sensor at 90 degrees is passed as
        // -90; a missing key defaults to ROTATED_CCW.
        this.sensorRotation = sensorRotation != null ? Rotation.fromDegrees(-sensorRotation) : Rotation.ROTATED_CCW;


        // Pixel array size + resolution
        Size pixelArraySize = characteristics.get(SENSOR_INFO_PIXEL_ARRAY_SIZE);
        if(pixelArraySize != null)
        {
            this.pixelArraySize = pixelArraySize;
            // width*height is computed as an int and then divided as a float: 4000x3000 gives
            // 12000000 / 1e6 = 12.0.
            this.megapixels = this.pixelArraySize.getWidth() * this.pixelArraySize.getHeight() / 1e6f;
        }
        else
        {
            this.pixelArraySize = new Size(0, 0);
            this.megapixels = 0f;
        }


        // Field of View calculations
        SizeF sensorSize = characteristics.get(SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.get(LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        if(sensorSize != null && focalLengths != null && focalLengths.length >= 1)
        {
            double width = sensorSize.getWidth();
            double height = sensorSize.getHeight();
            // The focal length is doubled, so each angle below is 2*atan(size / (2*f)).
            double focalLengthWorstCase = 2f * focalLengths[0];

            // Example: width 6.4 mm and focal length 4.0 mm give 2*atan(6.4/8.0) = 2*38.7, about
            // 77.3 degrees. The diagonal uses hypot(width, height) in place of width.
            this.horizontalFov = (float) Math.toDegrees(2f * Math.atan2(width, focalLengthWorstCase));
            this.verticalFov = (float) Math.toDegrees(2f * Math.atan2(height, focalLengthWorstCase));
            this.diagonalFov = (float) Math.toDegrees(2f * Math.atan2(Math.hypot(width, height), focalLengthWorstCase));
        }
        else
        {
            this.horizontalFov = 0f;
            this.verticalFov = 0f;
            this.diagonalFov = 0f;
        }

        // Optical image stabilization
        int[] availableOpticalStab = characteristics.get(LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        // containsMode returns false for a missing array, so an absent key means no stabilization.
        this.hasOpticalStabilization = containsMode(availableOpticalStab, LENS_OPTICAL_STABILIZATION_MODE_ON);

        // Video stabilization
        int[] availableVideoStab = characteristics.get(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        this.hasVideoStabilization = containsMode(availableVideoStab, CONTROL_VIDEO_STABILIZATION_MODE_ON);


        // Autoexposure
        int[] availableAeModes = characteristics.get(CONTROL_AE_AVAILABLE_MODES);
        // Both checks read the same array; a missing array makes both false.
        this.hasAeOnMode = containsMode(availableAeModes, CONTROL_AE_MODE_ON);
        this.hasAeOffMode = containsMode(availableAeModes, CONTROL_AE_MODE_OFF);

        Range<Integer> aeCompensationRange = characteristics.get(CONTROL_AE_COMPENSATION_RANGE);
        Rational aeCompensationStep = characteristics.get(CONTROL_AE_COMPENSATION_STEP);

        // The range must contain 0 without being exactly [0,0], and the step must be positive.
        // Example: [-12,12] with step 1/6 keeps -12, 12 and 0.1667, i.e. up to ±2 EV. [0,0], [1,5]
        // or a missing key all give zeros.
        if(aeCompensationRange != null && aeCompensationRange.getLower() <= 0 && aeCompensationRange.getUpper() >= 0 && (aeCompensationRange.getLower() < 0 || aeCompensationRange.getUpper() > 0) &&
        aeCompensationStep != null && aeCompensationStep.floatValue() > 0f
        )
        {
            this.minExposureCompensation = aeCompensationRange.getLower();
            this.maxExposureCompensation = aeCompensationRange.getUpper();
            this.exposureCompensationStep = aeCompensationStep.floatValue();
        }
        else
        {
            this.minExposureCompensation = 0;
            this.maxExposureCompensation = 0;
            this.exposureCompensationStep = 0f;
        }

        float[] availableApertures = characteristics.get(LENS_INFO_AVAILABLE_APERTURES);
        if(availableApertures == null)
        {
            this.apertures = Collections.emptyList();
        }
        else
        {
            List<Float> apertures = new ArrayList<>();
            for(float aperture: availableApertures)
            {
                // Non-positive values are dropped before sorting, so apertures holds only usable
                // f-numbers.
                if(aperture > 0f)
                {
                    apertures.add(aperture);
                }
            }

            // An ascending sort puts the smallest f-number, the widest opening, first.
            Collections.sort(apertures);
            this.apertures = unmodifiableList(apertures);
        }

        // Example: reported {2.4, 0, 1.8} gives apertures [1.8, 2.4] and defaultAperture 1.8; with
        // no usable value the default is 0.
        this.defaultAperture = !this.apertures.isEmpty() ? this.apertures.get(0) : 0f;

        Integer maxAnalogSensitivity = characteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
        // 0 when the key is missing.
        this.maxAnalogSensitivity = maxAnalogSensitivity != null ? maxAnalogSensitivity : 0;


        // Post-RAW sensitivity boost range
        Range<Integer> postRawRange = SDK_INT >= VERSION_CODES.N ? characteristics.get(CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE) : null;

        // The bounds are used only when the range includes 100, and the lower bound is clamped to
        // at least 0. Example: [100, 3199] gives 100..3199. A range of [200, 400], a missing key
        // or a device below N gives 100..100.
        if(postRawRange != null && postRawRange.getLower() <= 100 && postRawRange.getUpper() >= 100)
        {
            this.minPostRawBoost = Math.max(postRawRange.getLower(), 0);
            this.maxPostRawBoost = postRawRange.getUpper();
        }
        else
        {
            this.minPostRawBoost = 100;
            this.maxPostRawBoost = 100;
        }


        // Autofocus
        int[] afModes = characteristics.get(CONTROL_AF_AVAILABLE_MODES);
        this.afModes = afModes != null ? unmodifiableSet(Arrays.stream(afModes).boxed().collect(Collectors.toSet())) : emptySet();

        // These two read fields of this object, so they must stay after every assignment above; if
        // placed earlier they would see unassigned finals at their default values.
        this.sortKey = new SortKey(this);
        this.liteInfo = new LiteInfo(this);
    }


    /**
     * Linear scan of the mode array. A null array returns false, so callers can pass
     * characteristics.get results straight in; for example, containsMode({0,1}, 1) is true.
     */
    public static boolean containsMode(int[] haystack, int needle)
    {
        if(haystack == null)
        {
            return false;
        }

        for(int i: haystack)
        {
            if(i == needle)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Feature snapshot used to order cameras. compare checks the fields in declaration order, and
     * the first difference decides.
     */
    public static final class SortKey
    {

        public final int lensFacingRank;

        public final boolean noPhysicalIds;

        public final boolean distortionCorrection;

        public final boolean hasLensCalibration;


        public final boolean manualSensor;

        public final boolean readSensorSettings;

        public final boolean hasOpticalStabilization;


        public final int hardwareLevel;

        public final int afModeRank;


        public final int pixelArrayHeight;

        public final float diagonalFov;

        public SortKey(CameraInfo2 info) {

            // Back 2, front 1, anything else (external included) 0.
            this.lensFacingRank = info.lensFacing == LENS_FACING_BACK ? 2 : info.lensFacing == LENS_FACING_FRONT ? 1 : 0;

            this.noPhysicalIds = info.noPhysicalIds;

            // Both features depend on keys available from Android P; earlier devices get false for
            // both.
            if(SDK_INT >= VERSION_CODES.P)
            {
                this.distortionCorrection = containsMode(info.characteristics.get(DISTORTION_CORRECTION_AVAILABLE_MODES), DISTORTION_CORRECTION_MODE_FAST);
                // Calibration counts only when both intrinsic calibration and distortion are
                // reported.
                this.hasLensCalibration = info.characteristics.get(LENS_INTRINSIC_CALIBRATION) != null && info.characteristics.get(LENS_DISTORTION) != null;
            }
            else
            {
                this.distortionCorrection = false;
                this.hasLensCalibration = false;
            }

            this.manualSensor = info.manualSensor;
            this.readSensorSettings = info.capabilities.contains(REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS);
            this.hasOpticalStabilization = info.hasOpticalStabilization;

            this.hardwareLevel = info.normalizedHardwareLevel;

            // The best available autofocus mode decides: continuous video 3, continuous picture 2,
            // EDOF 1, none of these 0. A camera listing both continuous modes gets 3.
            int afModeRank;
            if(info.afModes.contains(CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            {
                afModeRank = 3;
            }
            else if(info.afModes.contains(CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            {
                afModeRank = 2;
            }
            else if(info.afModes.contains(CONTROL_AF_MODE_EDOF))
            {
                afModeRank = 1;
            }
            else
            {
                afModeRank = 0;
            }

            this.afModeRank = afModeRank;

            // Height only, not width; 0 when the pixel array size was missing.
            this.pixelArrayHeight = info.pixelArraySize.getHeight();
            this.diagonalFov = info.diagonalFov;
        }

        /**
         * Returns the result for the first field that differs, with larger numbers and true
         * comparing greater; 0 only when all eleven fields are equal. Example: for two back
         * cameras where only a offers FAST distortion correction, the result is 1 whatever the
         * later fields hold, because lensFacingRank and noPhysicalIds tie first.
         */
        public static int compare(SortKey a, SortKey b)
        {
            int result;

            // Each assignment runs only if the comparison before it was 0, because || stops at the
            // first non-zero result.
            if((result = Integer.compare(a.lensFacingRank, b.lensFacingRank)) != 0 || (result = Boolean.compare(a.noPhysicalIds, b.noPhysicalIds)) != 0 ||
            (result = Boolean.compare(a.distortionCorrection, b.distortionCorrection)) != 0 ||
            (result = Boolean.compare(a.hasLensCalibration, b.hasLensCalibration)) != 0 ||
            (result = Boolean.compare(a.manualSensor, b.manualSensor)) != 0 ||
            (result = Boolean.compare(a.readSensorSettings, b.readSensorSettings)) != 0 ||
            (result = Boolean.compare(a.hasOpticalStabilization, b.hasOpticalStabilization)) != 0 ||
            (result = Integer.compare(a.hardwareLevel, b.hardwareLevel)) != 0 ||
            (result = Integer.compare(a.afModeRank, b.afModeRank)) != 0 ||
            (result = Integer.compare(a.pixelArrayHeight, b.pixelArrayHeight)) != 0 ||
            (result = Float.compare(a.diagonalFov, b.diagonalFov)) != 0
            )
            {
                return result;
            }

            return 0;
        }
    }

    /**
     * Smaller subset of the same features as SortKey, with the same facing rank and the same
     * P-only distortion check.
     */
    public static final class LiteInfo {



        public final int lensFacingRank;

        public final boolean noPhysicalIds;

        public final boolean notBackwardCompatible;



        public final boolean distortionCorrection;


        public final float diagonalFov;


        public LiteInfo(CameraInfo2 info) {

            this.lensFacingRank = info.lensFacing == LENS_FACING_BACK ? 2 : info.lensFacing == LENS_FACING_FRONT ? 1 : 0;
            this.noPhysicalIds = info.noPhysicalIds;

            // Stored inverted, so true marks a camera without the backward-compatible capability.
            this.notBackwardCompatible = !info.backwardCompatible;

            if(SDK_INT >= VERSION_CODES.P)
            {
                this.distortionCorrection = containsMode(info.characteristics.get(DISTORTION_CORRECTION_AVAILABLE_MODES), DISTORTION_CORRECTION_MODE_FAST);
            }
            else
            {
                this.distortionCorrection = false;
            }

            this.diagonalFov = info.diagonalFov;

        }
    }

    /**
     * Returns data based on the original characteristics of this camera - using the default value if the
     * characteristic is not present
     *
     * @param characteristic The characteristic to use
     * @param defaultValue The default value to use if the characteristic does not exist
     * @param <T> The characteristic's type
     * @return The characteristic's value or the specified default value, if the characteristic does not exist
     */
    public <T> T getCharacteristic(CameraCharacteristics.Key<T> characteristic, T defaultValue)
    {

        // characteristics.get returns null for a key the camera does not report, and that is when
        // the default is returned.
        T value = this.characteristics.get(characteristic);
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString() {
        // facing is printed as the raw LENS_FACING integer.
        return "CameraInfo{id=" + this.id + ", facing=" + this.lensFacing + ", logical=" + this.isLogical + "}";
    }
}
