/*
 * Holds two observable holders, one per snapshot type, so the UI sees each posted copy as a whole
 * value.
 */
package app.camera.sensor;

import androidx.lifecycle.MutableLiveData;

// The camera statistics that the capture thread posts to the UI
public final class CaptureSensorLiveData {
    public final MutableLiveData<FrameStages> frameData = new MutableLiveData<>();
    public final MutableLiveData<ResultStages> resultData = new MutableLiveData<>();
}
