package app.camera.exposure;

import app.hardware.CameraInfo2;
import app.settings.ExposureMode;

/**
 * Fully manual exposure. No per-frame adjustment is made; the configured limits are used as they are.
 */
public final class ManualExposure extends ExposureController {

    public ManualExposure(CameraInfo2 characteristics) {
        super(characteristics);
    }

    @Override
    public final ExposureMode getMode() {
        return ExposureMode.MANUAL;
    }

    @Override
    public final boolean isOemControlled() {
        // The base onFrame returns false, so the values stored by applyLimits are reported
        // unchanged.
        return false;
    }
}
