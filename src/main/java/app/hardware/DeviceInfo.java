/*
 * Collects display strings about the device once: a model label, a user-facing device name, an OS
 * version line and the Android ID. It reads Build constants and Settings through the application's
 * ContentResolver.
 */
package app.hardware;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import app.context.AppContextHolder;

public final class DeviceInfo {
    public final String deviceName;
    public final String model;
    public final String osVersion;
    public final String androidId;

    public DeviceInfo() {
        ContentResolver resolver = AppContextHolder.Holder.INSTANCE.application.getContentResolver();

        // Model
        String manufacturer = Build.MANUFACTURER;

        if(manufacturer.length() >= 1)
        {
            // Only the first letter is capitalized: model "M1" with manufacturer "maker" gives "M1
            // (Maker)". An empty manufacturer leaves just the model.
            String company = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
            model = Build.MODEL + " (" + company + ")";
        }
        else
        {
            model = Build.MODEL;
        }

        // localized name
        String name = null;
        // DEVICE_NAME is read only from API 25; each later fallback runs only if the step before
        // gave null, ending at "Unknown".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            name = Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME);
        }

        if(name == null) {
            name = Settings.Secure.getString(resolver, "bluetooth_name");
        }

        if(name == null) {
            name = "Unknown";
        }

        this.deviceName = name;

        // OS version
        String osVersion = "Android " + Build.VERSION.RELEASE;
        // For example, "Android 13 (API 33)".
        osVersion += " (API " + Build.VERSION.SDK_INT + ")";

        this.osVersion = osVersion;

        // Android device ID
        this.androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * Built on first access to Holder.instance, which needs the application from AppContextHolder
     * to be ready at that point.
     */
    public static final class Holder {
        public static final DeviceInfo instance = new DeviceInfo();
    }
}
