/*
 * Stores the preview size with its aspect ratio, and calls an optional listener on each call of
 * setPreviewSize.
 */
package app.preview;

import android.content.Context;
import android.util.Size;
import android.view.TextureView;

/**
 * The camera preview: a TextureView that the capture thread draws into. It holds the preview size
 * that the view model chose and tells its listener when that size changes, so that the activity
 * can fit the frame into the screen with setTransform.
 */
public class CameraPreviewView extends TextureView {

    public interface Listener {
        void onPreviewSizeChanged(Size previewSize);
    }

    public Size previewSize;
    public double aspectRatio;
    public Listener previewSizeListener;

    public CameraPreviewView(Context context) {
        super(context);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(Size size) {
        previewSize = size;
        // The cast makes this a double division: 1920x1080 gives about 1.778. A zero height gives
        // infinity, or NaN when the width is also zero.
        aspectRatio = (double) size.getWidth() / size.getHeight();
        // The listener runs on the caller's thread and is called even when the size has not
        // changed.
        if (previewSizeListener != null) {
            previewSizeListener.onPreviewSizeChanged(size);
        }
    }

    public void setOnPreviewSizeChangedListener(Listener listener) {
        previewSizeListener = listener;
    }
}
