package app.camera.exposure;

import app.hardware.CameraInfo2;
import app.settings.ExposureMode;

/**
 * A histogram auto-exposure mode that keeps the configured shutter time where possible and
 * adjusts ISO and gain. The {@link HistogramExposureController} measurement pipeline is
 * inherited unchanged.
 *
 * <h3>Final settings</h3>
 * <ol>
 *   <li>ISO is solved at the configured shutter time, with gain 100.</li>
 *   <li><b>Too dark:</b> if ISO exceeds its limit, ISO stays at the limit and gain rises. If gain
 *       exceeds its limit too, gain stays at its limit and the shutter lengthens, up to
 *       {@code max(shutterTime, shutterMax)}.</li>
 *   <li><b>Too bright:</b> if ISO falls below the sensor's minimum, ISO stays at that minimum and
 *       the shutter shortens down to the sensor's minimum exposure time.</li>
 * </ol>
 */
public final class AutoShutterPriExposure extends HistogramExposureController {
    public long shutterCeiling;

    public AutoShutterPriExposure(CameraInfo2 characteristics) {
        super(characteristics);
    }

    @Override
    public final ExposureMode getMode() {
        return ExposureMode.AUTO_SHUTTER_PRI;
    }

    @Override
    public final void onConfigured() {

        super.onConfigured();
        // The ceiling is never below shutterTime, so lengthening can only go up from the
        // configured time.
        this.shutterCeiling = Math.max(shutterTime, shutterMax);

    }

    @Override
    public final void applyEv(double targetEv) {

        double normTargetEv = Math.exp(targetEv); // Linear value of the EV
        long newShutter = shutterTime;
        // Example: linear 1e9 at 2000000 ns with aperture field 0 gives ISO 500. Within the
        // default limit of 800, the shutter and gain 100 are kept.
        int newIso = computeIso(normTargetEv, aperture, newShutter);
        int newGain;

        if (newIso > isoHigh){

            // ISO maxes out: keep it at its limit and raise gain
            newGain = computeGain(normTargetEv, aperture, newShutter, isoHigh);
            // Example: linear 2e9 at 2000000 ns gives ISO 1000 > 800. Then gain =
            // 2e9·100/(2000000·800) = 125, which is within the default limit of 200.
            if (newGain > gainHigh){ // Gain maxes out too: lengthen the shutter up to its ceiling
                newGain = gainHigh;
                newShutter = computeShutter(normTargetEv, aperture, isoHigh, newGain);
                if (newShutter > shutterCeiling) {
                    newShutter = shutterCeiling;
                }
            }
            newIso = isoHigh;

        } else {
            newGain = 100; // Stable gain base

            // There is no ISO floor above the sensor minimum here. ISO drops to minIsoRange before
            // the shutter shortens below shutterTime.
            if (newIso < minIsoRange){ // Too bright: ISO at sensor minimum, shorten the shutter
                newShutter = computeShutter(normTargetEv, aperture, minIsoRange, 100);
                if (newShutter < minShutterRange){ //Shutter time cannot go under sensor floor
                    newShutter = minShutterRange;
                }
                newIso = minIsoRange;
            }
        }

        appliedAperture = aperture;
        appliedShutter = newShutter;
        appliedIso = newIso ;
        appliedGain = newGain;
    }
}
