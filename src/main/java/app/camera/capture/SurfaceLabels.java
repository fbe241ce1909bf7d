/*
 * Holds read-only surface labels and an enabled switch.
 */
package app.camera.capture;

import android.view.Surface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Labels of the output surfaces
public final class SurfaceLabels {
    public final Map<Surface, String> labels;
    public final boolean enabled;

    public SurfaceLabels (final HashMap<Surface, String> links, final boolean state) {
        // Wraps without copying, so later changes to the passed map still show through.
        labels = Collections.unmodifiableMap(links); enabled = state;
    }

}
