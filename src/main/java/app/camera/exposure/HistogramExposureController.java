package app.camera.exposure;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.camera.capture.StreamConfig;
import app.hardware.CameraInfo2;

import java.util.Arrays;

/**
 * Shared measurement layer for the histogram-driven auto-exposure modes. A subclass plugs in the
 * method that maps the target EV (the {@code eval} parameter in {@link #applyEv(double)}) onto
 * concrete shutter/ISO/gain values:
 *
 *  {@link AutoShutterPriExposure}: shutter time kept where possible, ISO and gain adjust
 *  {@link AutoShutterMinExposure}: ISO kept above a floor, shutter shortens down to a floor
 *
 * <h3>Measurement pipeline (per frame, via {@link #onFrame})</h3>
 * <ol>
 *   <li><b>Histogram</b> — the frame is converted to luma with ITU-R BT.601 weights
 *       (R*0.299 + G*0.587 + B*0.114) into a 256-bin histogram. The per-pixel mean of the
 *       histogram weighted with {@link #HISTOGRAM_WEIGHTS} is a brightness estimate, clamped to
 *       [{@code -4}, {@code +4}].</li>
 *   <li><b>Target EV</b> — the EV of the parameters the frame was captured with, shifted by the
 *       difference between the brightness estimate and the EV compensation (times ln 2).</li>
 *   <li><b>Change detection</b> — the difference between capture EV and target EV is smoothed
 *       over about 6 frames. Its magnitude gives a severity from 0 (up to 0.3) to 1 (1.0 and
 *       above). It picks two speeds:
 *         <ul>
 *         <li><b>adaptedLowPassAlpha</b>: how fast the filtered EV tracks the target EV
 *             (60 frames at severity 0, 24 at severity 1).</li>
 *         <li><b>smoothedPriority</b>: how fast the applied EV moves toward the filtered EV
 *             (20 frames at severity 0, 6 at severity 1).</li>
 *         </ul></li>
 *   <li><b>Apply</b> — the first measurement is applied directly. After that, only every 6th
 *       frame and only when |filteredEv − smoothedEv| ≥ {@code changeThreshold}, the smoothed EV
 *       moves toward the filtered EV, {@link #applyEv(double)} converts it to settings and
 *       {@link #onFrame} returns true. Otherwise it returns false.</li>
 * </ol>
 */
public abstract class HistogramExposureController extends ExposureController {
    public static final double LN2 = Math.log(2);

    /**
     * Reused on every frame and cleared before counting.
     */
    public final int[] histogram = new int[256];
    /**
     * Reallocated only when the pixel count changes.
     */
    public int[] pixels = null;

    public int frameCount = 0;

    public double smoothedEv;
    public double smoothedWeight = 0.0;
    /**
     * Negative infinity means no filtered value yet. onFrame then starts the filter from the
     * capture EV.
     */
    public double filteredEv = Double.NEGATIVE_INFINITY;

    public float appliedAperture;
    public int appliedIso;
    public int appliedGain;
    public long appliedShutter;

    public double changeThreshold;
    /**
     * Stays false until the first commit in onFrame. While it is false, onConfigured reseeds
     * smoothedEv and every frame commits.
     */
    public boolean initialized = false;

    /**
     * Per-bin brightness weights for the 256-bin histogram. Index = 8-bit luma value (BT.601
     * weighted sum).
     */
    public static final double[] HISTOGRAM_WEIGHTS = {
            -5.724251, -5.742426, -5.811793, -5.828306, -5.804429, -5.749488, -5.670288,
            -5.572965, -5.468678, -5.375233, -5.293784, -5.218401, -5.151654, -5.094022, -5.044408, -5.004463,
            -4.971048, -4.944734, -4.922164, -4.899234, -4.873261, -4.840359, -4.799395, -4.750244, -4.694727,
            -4.636222, -4.574013, -4.508574, -4.438022, -4.360669, -4.274324, -4.179588, -4.077112, -3.968460, -3.854665,
            -3.736576, -3.614141, -3.487818, -3.359579, -3.227747, -3.098111, -2.973475, -2.857784, -2.751516, -2.651160,
            -2.556525, -2.465339, -2.378866, -2.297584, -2.222450, -2.150424, -2.080204, -2.012900, -1.944234, -1.872360,
            -1.798693, -1.726234, -1.654916, -1.588296, -1.526386, -1.459348, -1.384526, -1.307499, -1.232656,
            -1.162852, -1.100101, -1.045785, -0.999293, -0.961091, -0.931885, -0.912680, -0.902088, -0.903833, -0.913983,
            -0.934830, -0.964328, -0.999393, -1.039535, -1.084845, -1.141259, -1.203093, -1.270193, -1.345613, -1.426031,
            -1.504073, -1.564410, -1.589666, -1.574669, -1.530131, -1.466621, -1.391469, -1.312472, -1.229128, -1.148842,
            -1.073196, -1.009431, -0.959071, -0.921405, -0.889840, -0.863470, -0.849020, -0.848341, -0.863207, -0.892552,
            -0.928206, -0.958051, -0.966810, -0.956069, -0.932349, -0.901774, -0.867815, -0.831773, -0.795252, -0.762176,
            -0.735493, -0.715867, -0.704250, -0.705572, -0.715634, -0.734809, -0.753878, -0.776770, -0.799853, -0.815945,
            -0.824992, -0.822845, -0.809769, -0.778181, -0.719276, -0.629508, -0.510041, -0.366789, -0.199439,
            -0.015274, 0.180983, 0.381127, 0.582779, 0.776579, 0.962444, 1.141166, 1.310815, 1.470252, 1.615976,
            1.740348, 1.843549, 1.921454, 1.976105, 2.007303, 2.012940, 2.002178, 1.978782, 1.946987, 1.912672, 1.879106,
            1.848368, 1.813422, 1.765288, 1.693823, 1.605858, 1.513305, 1.419585, 1.331177, 1.258682, 1.207716,
            1.175166, 1.161840, 1.165823, 1.184590, 1.213251, 1.244166, 1.277720, 1.316595, 1.358839, 1.406193, 1.457820,
            1.519027, 1.589216, 1.669639, 1.755418, 1.844862, 1.928986, 1.997065, 2.048087, 2.082235, 2.104170, 2.110984,
            2.108049, 2.099667, 2.096517, 2.101652, 2.116555, 2.140920, 2.175019, 2.218261, 2.267564, 2.318132, 2.363187,
            2.400489, 2.436470, 2.467592, 2.495793, 2.526955, 2.572387, 2.631757, 2.708818, 2.802620, 2.911122, 3.034338,
            3.168091, 3.313508, 3.469396, 3.632643, 3.804169, 3.978846, 4.149071, 4.310968, 4.462110, 4.603999, 4.739197,
            4.870791, 4.997040, 5.122842, 5.248389, 5.376237, 5.505473, 5.634247, 5.763369, 5.893492, 6.026227, 6.161154,
            6.298492, 6.438606, 6.580821, 6.725343, 6.869805, 7.014510, 7.159175, 7.302772, 7.445907, 7.587791, 7.728010,
            7.866436, 8.003315, 8.138335, 8.272759, 8.407192, 8.543018, 8.680912, 8.820337, 8.965092, 9.118935,
            9.276299, 9.434876, 9.593518, 9.750370, 9.802330
    };

    public HistogramExposureController (CameraInfo2 characteristics){
        super(characteristics);
    }

    @Override
    public final float getAperture() {
        // These getters report the last applied values, not the configured limits.
        return appliedAperture;
    }

    @Override
    public final long getShutterTime() {
        return appliedShutter;
    }

    /**
     * Until the first measurement has been applied, seed {@link #smoothedEv} from the configured
     * shutter/ISO/gain and apply it; then install the adjust threshold.
     */
    @Override
    public void onConfigured() {
        // Calculate the current combination starting EV to seed the smoothed value
        // (only while no measurement has been applied yet)
        if (!initialized) {
            // Uses the configured isoLow and gainLow. applyEv fills the applied fields, so the
            // getters have values before any frame arrives.
            double ev = computeEv(aperture, shutterTime , isoLow, gainLow);
            applyEv(ev);
            smoothedEv = ev;
        }
        // Adjust threshold: tolerance (in stops) scaled to natural-log space for direct
        // comparison against (filteredEv - smoothedEv) in onFrame.
        changeThreshold = tolerance * LN2;

    }

    /*==============================
      MEASURE → TARGET → HYSTERESIS
     ==============================*/
    @Override
    public final boolean onFrame(StreamConfig frame) {
        // Counts every call. It drives the first-frame reset and the every-6th-frame gate.
        frameCount++;
        // ===== Histogram analysis (bins 0..255) =====
        Bitmap bitmap = frame.latestFrame.bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int count = width * height;
        // Just allocating if not done yet or if the previous one has a wrong size for any reason
        if (pixels == null || pixels.length != count) {
            pixels = new int[count];
        }
        // Pixels are ARGB ints. Only the red, green and blue channels feed the luma.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Pre-allocated buffer, reset to zero
        int[] data = histogram;
        Arrays.fill(data, 0);

        for (int p : pixels) {
            // BT.601 luma, rounded to an 8-bit bin
            float luma = Color.red(p) * 0.299f + Color.green(p) * 0.587f + Color.blue(p) * 0.114f;
            // The weights sum to 1, so luma stays within 0..255 and the rounded value is always a
            // valid bin.
            int value = Math.round(luma);
            data[value]++;
        }

        // Per-pixel mean of the weighted histogram
        double midEv = 0;
        for (int i = 0; i < 256; i++) {
            midEv += HISTOGRAM_WEIGHTS[i] * data[i];
        }
        // Dividing by the pixel count makes the estimate independent of frame size.
        midEv /= count;
        midEv = Math.min(Math.max(midEv, -4), 4); //Explicit clamping

        // ===== EV of the parameters the frame was captured with =====
        double currentEv = computeEv(frame.aperture, frame.exposureTimeNs, frame.iso, frame.gain);

        // ===== Convert measured brightness into target EV =====
        // Shift by the deviation of the measured brightness from the requested compensation.
        double targetEv = currentEv - (midEv - this.evCompensation) * LN2;

        // This equals (midEv − evCompensation)·ln 2. Example: midEv 1 with compensation 0 gives
        // 0.693.
        double changeEv = currentEv - targetEv;

        // ===== Smooth the change (10% residual after 6 frames) =====
        double deltaTime = 6.0; // Responsiveness in frames
        // 1 − 0.1^(1/6) ≈ 0.319. After 6 frames, (1 − 0.319)^6 ≈ 0.1 of a step remains.
        double lowPassAlpha = 1.0 - Math.pow(0.1, 1.0 / deltaTime); // Amount changed in EMA according to equation

        if (frameCount == 1) smoothedWeight = 0; // Resets on first frame
        double weight = smoothedWeight + lowPassAlpha * (changeEv - smoothedWeight);
        smoothedWeight = weight;

        // ===== Change severity (0 = steady, 1 = clear change) =====
        // Changes up to 0.3 count as steady, 1.0 and above as fully severe
        double changeSeverity = (Math.abs(weight) - 0.3) / 0.7;
        // Example: |weight| 0.65 gives severity (0.65 − 0.3)/0.7 = 0.5.
        changeSeverity = changeSeverity < 0 ? 0 : (changeSeverity > 1 ? 1 : changeSeverity);

        // Divided by 6 below, this gives the apply speed: 120/6 = 20 frames at severity 0 and 36/6
        // = 6 at severity 1.
        double changePriority = 120 - 84 * changeSeverity; // 120 to 36

        // ===== Filter speed depends on severity =====
        double adaptedDeltaTime = 60 - 36 * changeSeverity; // Responsiveness in frames (60 to 24)
        // At severity 0.5 this is 42 frames, so alpha = 1 − 0.1^(1/42) ≈ 0.053.
        double adaptedLowPassAlpha = 1.0 - Math.pow(0.1, 1.0 / adaptedDeltaTime); // Cutoff (10%)

        // ===== Apply speed depends on severity =====
        // Responsiveness in frames: 20 at severity 0, 6 at severity 1
        double smoothedPriority = 1.0 - Math.pow(0.1, 1.0 / (changePriority / 6));

        // ===== Calculate filtered EV with adjusted alpha =====
        if (!initialized || filteredEv == Double.NEGATIVE_INFINITY){
            // The filter starts at the capture EV and then moves one step toward the target in the
            // same frame.
            filteredEv = currentEv;
        }
        filteredEv = filteredEv + adaptedLowPassAlpha * (targetEv - filteredEv);

        // ===== Calculate adjusted EV =====
        // The first measurement is taken as it is
        double adjustedEv = initialized ? smoothedEv + smoothedPriority * (filteredEv - smoothedEv) : filteredEv;

        // ===== Hysteresis gate =====
        if (initialized && (frameCount % 6 != 0 || !(Math.abs(filteredEv - smoothedEv) >= changeThreshold))) return false;

        // ===== Actual commit =====
        smoothedEv = adjustedEv;
        // Once set, later applyLimits calls no longer reseed smoothedEv, and the gate applies. The
        // gate is written as !(a >= b), so a NaN difference also returns false.
        initialized = true;
        // onFrame returns true only after the applied fields are updated here.
        applyEv(smoothedEv);
        return true;
    }

    /**
     * Translate a target EV into concrete shutter/ISO/gain values and commit them to
     * {@link #appliedAperture} / {@link #appliedIso} / {@link #appliedShutter} / {@link #appliedGain} for the
     * {@link #getAperture()}, {@link #getShutterTime()}, {@link #getIsoLow()} /
     * {@link #getGainLow()} overrides.
     */
    public abstract void applyEv(double eval);

    @Override
    public final boolean isAutoExposure() {
        return true;
    }

    @Override
    public final int getIsoLow() {
        return appliedIso;
    }

    @Override
    public final int getGainLow() {
        return appliedGain;
    }

    @Override
    public final boolean isOemControlled() {
        // Exposure comes from the values applyEv computes, not from the camera's own controls.
        return false;
    }

    @Override
    public final float getEvCompensation() {
        return this.evCompensation;
    }
}
