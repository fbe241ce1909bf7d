/*
 * Bundles two live data holders so they can be passed as one object; it only keeps references and
 * posts or observes nothing itself.
 */
package app.sync;

import app.camera.sensor.CaptureSensorLiveData;
import sensorstate.CaptureStatusLiveData;

/**
 * The recorder's live data sources that the capture screen observes: the camera's frame and
 * recording stats, and the sensor status.
 */
public final class SyncController {
    public final CaptureSensorLiveData sensor;
    public final CaptureStatusLiveData status;

    public SyncController(CaptureSensorLiveData sensor, CaptureStatusLiveData status) {
        this.sensor = sensor;
        this.status = status;
    }
}
