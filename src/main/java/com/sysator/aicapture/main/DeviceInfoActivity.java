/*
 * Shows a plain-text report of build identifiers, the Android version and two sets of display
 * metrics in one TextView. onCreate inflates the layout and looks up infoText once, and onStart
 * rebuilds the whole report each time the activity becomes visible, so the numbers follow changes
 * such as a rotation. One DisplayMetrics object is reused. It first holds the activity's resource
 * metrics and is then overwritten with the real display metrics, so every read of the first set
 * must stay before the overwrite.
 */
package com.sysator.aicapture.main;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sysator.aicapture.R;

import util.DisplayUtils;

import java.text.DecimalFormat;

public class DeviceInfoActivity extends AppCompatActivity {
    /**
     * Filled in onCreate. onStart writes to it and relies on onCreate having run first, which the
     * activity lifecycle ensures.
     */
    public TextView infoText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        infoText = findViewById(R.id.infoText);
    }

    @Override
    public final void onStart() {
        super.onStart();
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String device = Build.DEVICE;
        String androidVersion = Build.VERSION.RELEASE;
        int apiVersion = Build.VERSION.SDK_INT;

        // A copy of the window values: getRealMetrics below overwrites it, and the resources keep theirs.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(getResources().getDisplayMetrics());
        int windowSize_px_w = displayMetrics.widthPixels;
        int windowSize_px_h = displayMetrics.heightPixels;
        float windowDensity = displayMetrics.density;
        float windowDPI_scaled = displayMetrics.scaledDensity;
        int windowDPI_dpi = displayMetrics.densityDpi;

        // From here on the same object holds the full physical display size, which can be larger
        // than the window values read above when system bars take space.
        DisplayUtils.getDisplay(this).getRealMetrics(displayMetrics);
        // Long side times 9 over short side gives the first term of an N:9 ratio in either
        // orientation. For 2400 x 1080 that is 21600 / 1080 = 20, shown as "20:9", because the
        // "#.#" format drops the trailing zero.
        float windowRatio = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) * 9f / Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int displaySize_px_w = displayMetrics.widthPixels;
        int displaySize_px_h = displayMetrics.heightPixels;
        String displaySizeRatio = (new DecimalFormat("#.#")).format(windowRatio);
        float displayDensity = displayMetrics.density;
        float displayDPI_scaled = displayMetrics.scaledDensity;
        int displayDPI_dpi = displayMetrics.densityDpi;
        // Pixels divided by the reported physical dots per inch give inches per side. For 1080 x
        // 2400 at 400 dpi that is 2.7 by 6, and the diagonal below is sqrt(2.7 * 2.7 + 6 * 6),
        // about 6.58, formatted to at most two decimals.
        float displaySize_in_w = displayMetrics.widthPixels / displayMetrics.xdpi;
        float displaySize_in_h = displayMetrics.heightPixels / displayMetrics.ydpi;
        double displaySize_in_d = Math.sqrt(displaySize_in_h * displaySize_in_h + displaySize_in_w * displaySize_in_w);
        float PhysicalDPI_dpi_w = displayMetrics.xdpi;
        float PhysicalDPI_dpi_h = displayMetrics.ydpi;
        String displaySizeInchesStr = (new DecimalFormat("#.##")).format(displaySize_in_d);

        String info = "Device:\n" +
                "  Brand: " + brand + "\n" +
                "  Manufacturer: " + manufacturer + "\n" +
                "  Model: " + model + "\n" +
                "  Product: " + product + "\n" +
                "  Device: " + device + "\n" +
                "\n" +
                "Android version:\n" +
                "  OS: Android " + androidVersion + "\n" +
                "  API: " + apiVersion + "\n" +
                "\n" +
                "Activity Display:\n" +
                "  Size: " + windowSize_px_w + " x " + windowSize_px_h + "\n" +
                "  Density scaler: x" + windowDensity + "\n" +
                "  Font scaler: x" + windowDPI_scaled + "\n" +
                "  Quantized DPI: " + windowDPI_dpi + "\n" +
                "\n" +
                "Real Display:\n" +
                "  Size: " + displaySize_px_w + " x " + displaySize_px_h + " (" + displaySizeRatio + ":9)\n" +
                "  Density scaler: x" + displayDensity + "\n" +
                "  Font scaler: x" + displayDPI_scaled + "\n" +
                "  Quantized DPI: " + displayDPI_dpi + "\n" +
                "  Physical DPI: " + PhysicalDPI_dpi_w + " x " + PhysicalDPI_dpi_h + "\n" +
                "  Physical size approx: " + displaySizeInchesStr + '"';
        infoText.setText(info);
    }
}
