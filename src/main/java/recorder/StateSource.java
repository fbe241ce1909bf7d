/*
 * Declares getters for a CameraPreviewView and a RotationDelta stream state.
 */
package recorder;

import app.preview.CameraPreviewView;
import app.util2.RotationDelta;

public interface StateSource {

  CameraPreviewView getSensorInfo();

  RotationDelta getStreamState();
}
