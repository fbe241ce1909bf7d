package app.camera.exposure;

import app.hardware.CameraInfo2;
import app.settings.ExposureMode;

/** OEM auto-exposure mode; exposure is left to the camera's own controls. */
public final class AutoOemExposure extends ExposureController {

    public AutoOemExposure(CameraInfo2 characteristics) {
        super(characteristics);
    }

    @Override public final ExposureMode getMode() { return ExposureMode.AUTO_OEM; }
    /**
     * The base onFrame returns false, so this mode never computes per-frame values.
     */
    @Override public final boolean isOemControlled() { return true; }
}
