/*
 * Holds one MutableLiveData of LocationData and exposes it only as LiveData, so callers of
 * getLiveData see no setter.
 */
package sensorstate;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.capture.data.LocationData;

/**
 * The sensor status (rate per sensor and the last location fix) that the sensor capture thread
 * posts and the capture screen shows.
 */
public final class CaptureStatusLiveData {
	private final MutableLiveData<LocationData> liveData = new MutableLiveData<>();

	public LiveData<LocationData> getLiveData() {
		return liveData;
	}
}
