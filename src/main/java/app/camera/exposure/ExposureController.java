package app.camera.exposure;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import app.camera.capture.StreamConfig;
import app.hardware.CameraInfo2;
import app.settings.ExposureMode;

/**
 * A strategy that drives a camera's exposure parameters (shutter time, ISO, gain, aperture) for
 * one {@link app.settings.ExposureMode}. Each instance is bound to a single camera's
 * {@link CameraInfo2}.
 *
 * <h3>Construction and configuration</h3>
 * <ul>
 *   <li>The constructor caches the sensor's min/max exposure-time and sensitivity ranges (with
 *       fallback values when the camera does not report them) and the camera's gain range, then
 *       applies default limits.</li>
 *   <li>{@link #applyLimits} is the single configuration entry point: it stores the frame rate
 *       and EV compensation, takes the camera's default aperture, clamps every shutter/ISO/gain
 *       bound into the supported range, keeps the tolerance non-negative, then calls
 *       {@link #onConfigured}.</li>
 * </ul>
 *
 * <h3>Frame-by-frame operation</h3>
 * <ul>
 *   <li>{@link #onFrame(app.camera.capture.StreamConfig)} is called per frame. It returns
 *       {@code true} only if new exposure parameters were computed; the base implementation
 *       returns {@code false}.</li>
 *   <li>The queries ({@link #getShutterTime()}, {@link #getAperture()},
 *       {@link #getIsoLow()}, {@link #getGainLow()}, {@link #isAutoExposure()}) report the
 *       current exposure parameters.</li>
 * </ul>
 *
 * <h3>Helper algorithm — EV ⇄ shutter/ISO/gain</h3>
 * <p>Gain is a percentage (100 = no boost).
 * <ul>
 *   <li>{@link #computeEv} returns {@code ln(shutter · ISO · gain/100)}, divided inside the log
 *       by {@code aperture²} when the camera's aperture is nonzero.</li>
 *   <li>{@link #computeShutter} is the inverse — it solves for the shutter time (rounded) at a
 *       fixed ISO and gain.</li>
 *   <li>{@link #computeIso} is the inverse — it solves for the ISO (rounded) at a fixed shutter
 *       time and a gain of 100.</li>
 *   <li>{@link #computeGain} is the inverse — it solves for the gain percentage (rounded) at a
 *       fixed shutter time and ISO.</li>
 * </ul>
 * The helpers take the linear value, i.e. {@code exp} of the EV returned by {@link #computeEv}.
 */
public abstract class ExposureController {
    public final CameraInfo2 characteristics;

    public final long minShutterRange;     //Sensor minimum exposure time in ns
    public final long maxShutterRange;     //Sensor maximum exposure time in ns
    public final int minIsoRange;          // The minimum sensor sensitivity
    public final int maxIsoRange;          //The maximum sensor sensitivity (digital)
    public final int minGainRange;         //The minimum requested gain
    public final int maxGainRange;         //The maximum requested gain

    public long shutterMin;
    public long shutterTime;
    public long  shutterMax;
    public int isoLow;
    public int isoHigh;
    public float tolerance;

    public int gainHigh;
    public int gainLow;

    public float evCompensation;
    public float frameRate;
    public float aperture;

    /**
     * Cache the camera's constraints and apply default limits.
     */
    public ExposureController(CameraInfo2 characteristics) {


        this.characteristics = characteristics;

        //Get sensor shutter range
        Range<Long> range = characteristics.characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // The six sensor and gain bounds are final and set only here. Every clamp in applyLimits
        // depends on them.
        if (range != null) {
            this.minShutterRange = range.getLower(); // Sensor minimum exposure time in ns
            this.maxShutterRange = range.getUpper(); //sensor maximum exposure time in ns
        } else {
            this.minShutterRange = 200000L; // 0.2ms failsafe (0.2 * 1000000L)
            this.maxShutterRange = 20000000L; // 20ms failsafe (20 * 1000000L)
        }

        //Get sensor sensitivity range
        Range<Integer> sensitivityRange = characteristics.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (sensitivityRange != null) {
            this.minIsoRange = sensitivityRange.getLower(); // The minimum sensor sensitivity
            this.maxIsoRange = sensitivityRange.getUpper(); //The maximum sensor sensitivity (digital)
        } else {
            this.minIsoRange = 50; //The minimum sensor sensitivity failsafe
            this.maxIsoRange = 1600; //The maximum sensor sensitivity (digital) failsafe
        }

        //Get requested gain (boost) range
        this.minGainRange = characteristics.minPostRawBoost; // The minimum requested gain
        // The gain bounds come straight from the camera info, with no fallback.
        this.maxGainRange = characteristics.maxPostRawBoost; //The maximum requested gain

        // ===== BASELINE CONFIGURATION =====
        // Establish controller with default limits
        applyLimits(30, 0, 500000, 2000000,
                5000000, 240, 800, 100, 200, 0.35f);
    }

    public float getAperture() {
        return aperture;
    }

    public long getShutterTime() {
        return shutterTime;
    }

    /**
     * Hook invoked at the end of {@link #applyLimits}. Subclasses override to derive mode-specific
     * values ({@link HistogramExposureController} seeds its smoothed EV from the configured
     * shutter/ISO/gain).
     */
    public void onConfigured() {
    }

    /**
     * Per-frame exposure update point.
     *
     * @return {@code true} only if new exposure parameters were computed.
     *         Returns {@code false} if the frame was ignored (e.g., mode doesn't require per-frame
     *         work) or if the computed update was skipped (e.g., within a tolerance threshold).
     */
    public boolean onFrame(StreamConfig frame) {
        return false;
    }

    public boolean isAutoExposure() {
        return false;
    }

    public int getIsoLow() {
        return isoLow;
    }

    public int getGainLow() {
        return gainLow;
    }

    public final void applyLimits(float frameRate, float evCompensation, long shutterMin, long shutterTime, long shutterMax,
                                                 int isoLow, int isoHigh,
                                                 int gainLow, int gainHigh, float tolerance) {

        // === ASIGNAR LIMITES ===
        this.frameRate = frameRate;
        this.evCompensation = evCompensation;
        // The aperture is reset to the camera default on every call, so any earlier value is
        // replaced.
        this.aperture = characteristics.defaultAperture;

        // Each bound is clamped on its own into the sensor range, and their order is not enforced.
        // This is why subclasses take min/max when they derive floors and ceilings. Example: with
        // the 20000000 ns fallback maximum, a requested 25000000 becomes 20000000.
        this.shutterMin = Math.min(Math.max(shutterMin, minShutterRange), maxShutterRange);
        this.shutterTime = Math.min(Math.max(shutterTime, minShutterRange), maxShutterRange);
        this.shutterMax = Math.min(Math.max(shutterMax, minShutterRange), maxShutterRange);
        this.isoLow = Math.min(Math.max(isoLow, minIsoRange), maxIsoRange);
        this.isoHigh = Math.min(Math.max(isoHigh, minIsoRange), maxIsoRange);
        this.gainLow = Math.min(Math.max(gainLow, minGainRange), maxGainRange);
        this.gainHigh = Math.min(Math.max(gainHigh, minGainRange), maxGainRange);
        // A negative tolerance becomes 0, so a threshold derived from it is never negative.
        this.tolerance = Math.max(tolerance, 0f);
        // When called from the constructor, this runs before subclass field initializers. Any
        // subclass field with an initializer is reset after it, so values set here must live in
        // fields without one.
        onConfigured();
    }

    public float getEvCompensation() {
        // Always 0 here. Histogram controllers override this to return the stored evCompensation.
        return 0.0f;
    }

    public abstract ExposureMode getMode();

    public abstract boolean isOemControlled();

    /*==============================
      CALCULATE EV FROM PARAMETERS
    ==============================*/
    public final double computeEv(float aperture, long shutterNs, int iso, int gain) {
        // Example: gain 100, ISO 100, 10000000 ns, aperture field 0 gives ln(1e9) ≈ 20.72. With
        // aperture 2, the product is divided by 4, giving ln(2.5e8) ≈ 19.34. A zero gain, ISO or
        // shutter gives negative infinity.
        double num = gain / 100.0 * iso * shutterNs;
        double den = this.aperture != 0 ? (aperture * aperture) : 1.0;
        return Math.log(num / den);
    }

    /*================================
      CALCULATE SHUTTER FROM EV, ISO & GAIN
    ================================*/
    public final long computeShutter(double ev, float aperture, int iso, int gain) {
        // Takes the linear value, not the log. Example: 1e9 at ISO 100 and gain 100, with aperture
        // field 0, gives 10000000 ns.
        double num = this.aperture != 0 ? (ev * (aperture * aperture)) : ev;
        double den = gain / 100.0 * iso;
        return Math.round(num / den);
    }

    /*================================
      CALCULATE ISO FROM EV, SHUTTER & GAIN
    ================================*/
    public final int computeIso(double ev, float aperture, long shutterNs) {
        // Gain is fixed at 100, so the divisor is just the shutter time. Example: 1e9 at 10000000
        // ns gives ISO 100.
        int gain = 100;
        double num = this.aperture != 0 ? (ev * (aperture * aperture)) : ev;
        double den = gain / 100.0 * shutterNs;
        return (int) Math.round(num / den);
    }

    /*================================
      CALCULATE GAIN FROM EV, SHUTTER & ISO
    ================================*/
    public final int computeGain(double ev, float aperture, long shutterNs, int iso) {
        double num = this.aperture != 0 ? (ev * (aperture * aperture)) : ev;
        // The product is taken in double. Example: 2e9 at 10000000 ns and ISO 100 gives gain 200.
        double den = (double) shutterNs * iso;
        return (int) Math.round(num * 100.0 / den);
    }
}
