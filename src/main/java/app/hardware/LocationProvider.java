/*
 * Looks up the system LocationManager once, through the application held by AppContextHolder, and
 * shares it through the lazily built Holder.instance.
 */
package app.hardware;

import android.content.Context;
import android.location.LocationManager;

import app.context.AppContextHolder;

public final class LocationProvider {

    public final LocationManager locationManager;

    public LocationProvider() {
        locationManager = (LocationManager) AppContextHolder.Holder.INSTANCE.application.getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class Holder {
        public static final LocationProvider instance = new LocationProvider();
    }
}
