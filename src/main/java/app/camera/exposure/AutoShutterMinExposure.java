package app.camera.exposure;

import app.hardware.CameraInfo2;
import app.settings.ExposureMode;

/**
 * A histogram auto-exposure mode that starts from the configured shutter time and keeps ISO at or
 * above a floor (the camera's analog sensitivity limit, or 350 when unknown). The
 * {@link HistogramExposureController} measurement pipeline is inherited unchanged.
 *
 * <h3>Final settings</h3>
 * <ol>
 *   <li>ISO is solved at the configured shutter time, with gain 100.</li>
 *   <li><b>Too dark:</b> if ISO exceeds its limit, ISO stays at the limit and gain rises. If gain
 *       exceeds its limit too, gain stays at its limit and the shutter lengthens, up to
 *       {@code max(shutterTime, shutterMax)}.</li>
 *   <li><b>Too bright:</b> if ISO falls below its floor, ISO stays at the floor and the shutter
 *       shortens. Below the shutter floor {@code min(shutterMin, shutterTime)}, the shutter stays
 *       at the floor and ISO drops; below the sensor's minimum ISO, ISO stays at that minimum and
 *       the shutter shortens down to the sensor's minimum exposure time.</li>
 * </ol>
 */
public final class AutoShutterMinExposure extends HistogramExposureController {
    public long shutterCeiling;
    public long shutterFloor;
    public int isoFloor;

    public AutoShutterMinExposure(CameraInfo2 characteristics) {
        super(characteristics);
    }

    @Override
    public final ExposureMode getMode() {
        return ExposureMode.AUTO_SHUTTER_MIN;
    }

    @Override
    public final void onConfigured() {

        super.onConfigured();

        // min/max are used because applyLimits does not order the bounds. With the defaults, the
        // ceiling is max(2000000, 5000000) = 5000000 and the floor is min(500000, 2000000) =
        // 500000.
        this.shutterCeiling = Math.max(shutterTime, shutterMax);
        this.shutterFloor = Math.min(shutterMin, shutterTime);

        // ISO floor: the analog sensitivity limit, or 350 when not reported
        isoFloor = characteristics.maxAnalogSensitivity > 0? characteristics.maxAnalogSensitivity : 350;
        // isoHigh is already within [minIsoRange, maxIsoRange], so the result always lies between
        // minIsoRange and isoHigh. The default 350 with isoHigh 800 stays 350.
        isoFloor = Math.min(Math.max(isoFloor, minIsoRange), isoHigh);

    }

    @Override
    public final void applyEv(double targetEv) {

        double normTargetEv = Math.exp(targetEv); // Linear value of the EV
        long newShutter = shutterTime;
        // Converted to the linear value first, because the compute helpers take exp(EV).
        int newIso = computeIso(normTargetEv, aperture, newShutter);
        int newGain;

        if (newIso > isoHigh){

            // ISO maxes out: keep it at its limit and raise gain
            newGain = computeGain(normTargetEv, aperture, newShutter, isoHigh);

            // Only an upper cap is applied when the shutter lengthens.
            if (newGain > gainHigh) { // Gain maxes out too: lengthen the shutter up to its ceiling
                newGain = gainHigh;
                newShutter = computeShutter(normTargetEv, aperture, isoHigh, newGain);
                if (newShutter > shutterCeiling) newShutter = shutterCeiling;
            }
            newIso = isoHigh;

        } else {

            newGain = 100; // Stable gain base

            // Here ISO is held above the sensor minimum, unlike the shutter-priority mode, so the
            // shutter shortens before ISO drops.
            if (newIso < isoFloor){ // Too bright: hold ISO at its floor and shorten the shutter

                newShutter = computeShutter(normTargetEv, aperture, isoFloor, 100);

                if (newShutter < shutterFloor) { // Shutter floor reached: lower ISO instead
                    newIso = computeIso(normTargetEv, aperture, shutterFloor);
                    // shutterFloor is kept only if the ISO needed there is at or above the sensor
                    // minimum.
                    if (newIso >= minIsoRange) {
                        newShutter = shutterFloor;
                    } else { // ISO cannot fall below sensor minimum: shorten shutter down to sensor minimum
                        newShutter = computeShutter(normTargetEv, aperture, minIsoRange, 100);
                        // The shutter never goes below the sensor minimum exposure time.
                        if (newShutter < minShutterRange){
                            newShutter = minShutterRange;
                        }
                        newIso = minIsoRange;
                    }
                } else {
                    newIso = isoFloor;
                }
            }
        }

        // No path changes the aperture, so the applied value is always the configured one.
        appliedAperture = aperture;
        appliedShutter = newShutter;
        appliedIso = newIso ;
        appliedGain = newGain;
    }
}
