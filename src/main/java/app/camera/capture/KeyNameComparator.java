/*
 * Orders capture request keys by comparing their names with String.compareTo, giving a
 * case-sensitive lexicographic order.
 */
package app.camera.capture;

import android.hardware.camera2.CaptureRequest;

import java.util.Comparator;

public final class KeyNameComparator implements Comparator<CaptureRequest.Key<?>> {
    @Override
    public final int compare(final CaptureRequest.Key<?> key1, final CaptureRequest.Key<?> key2) {
        return key1.getName().compareTo(key2.getName());
    }
}
