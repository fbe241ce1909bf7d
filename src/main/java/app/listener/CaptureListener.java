/*
 * Wraps either a camera state or a view model, and each constructor leaves the other field null.
 * captureThreadId reads the recorder, so it can be called only on an instance built from a
 * CameraState.
 */
package app.listener;

import androidx.lifecycle.ViewModel;

import app.camera.capture.CaptureThread;
import recorder.CameraState;
import recorder.RecorderManager;

/**
 * The recorder's listener: the capture thread's, for the camera state whose thread it is, or the
 * RecorderManager's host, for the view model.
 */
public final class CaptureListener implements CaptureThread.CaptureListener, RecorderManager.Host {
    public final CameraState recorder;
    public final ViewModel viewModel;

    public CaptureListener(CameraState recorder) {
        this.recorder = recorder;
        this.viewModel = null;
    }

    public CaptureListener(ViewModel viewModel) {
        this.recorder = null;
        this.viewModel = viewModel;
    }

    @Override
    public long captureThreadId() {
        return recorder.captureThreadId;
    }
}
