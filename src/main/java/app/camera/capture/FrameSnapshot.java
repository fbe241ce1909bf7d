/*
 * Holds a frame bitmap and timestamp with pending and ready flags; ready changes under the
 * snapshot's lock.
 */
package app.camera.capture;

import android.graphics.Bitmap;

public final class FrameSnapshot {
    public boolean pending;

    public Bitmap bitmap;

    public long timestampNs; public boolean ready;

    public final synchronized void markReady() {
        ready = true;
    }
    public final synchronized void clearReady() {
        // When not ready, pending is left unchanged.
        if(ready) {
            pending = false; ready = false;
        }
    }
}
