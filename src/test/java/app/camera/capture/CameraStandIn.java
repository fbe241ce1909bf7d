/*
 * Robolectric shadows and shared static state that let tests drive a camera2 repeating request and
 * the encoders behind it. setRepeatingRequest in SessionShadow stores the session, request,
 * callback and handler and returns a rising id. deliver then posts one task on that handler: it
 * feeds a frame to each encoder whose persistent surface the request targets, then reports the
 * capture as completed. CodecShadow makes persistent surfaces, maps each surface to the codec it
 * is set on, and ends an encoder's stream with an empty end-of-stream buffer. deliver reads the
 * stored handler, so a repeating request must be set before it is called.
 */
package app.camera.capture;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for what no Robolectric shadow does: a capture session that keeps its repeating
 * request, with rising sequence ids, delivers capture results for it and goes idle when it
 * stops; and persistent encoder input surfaces that hand each delivered frame to their encoder
 * and end its stream.
 */
public final class CameraStandIn {

    /**
     * Written by setRepeatingRequest while holding the CameraStandIn.class lock, and read by
     * deliver, whose static synchronized lock is that same monitor; a new repeating request
     * replaces all four values.
     */
    static CameraCaptureSession session;
    static CaptureRequest request;
    static CameraCaptureSession.CaptureCallback callback;
    static Handler handler;
    /**
     * Incremented only under the class lock, so the ids run 1, 2, 3 in the order the repeating
     * requests were set.
     */
    static volatile int sequence;
    /**
     * A concurrent map, so codec setup can add entries while the session's handler reads them,
     * with no lock.
     */
    static final Map<Surface, MediaCodec> encoders = new ConcurrentHashMap<>();

    // The back camera that the tests add, as the camera registry is built once a run
    public static CameraCharacteristics backCamera() {
        // A 4000x3000 pixel array on a 6.4x4.8 mm sensor behind one 4 mm lens, marked backward
        // compatible.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4f});
        shadowOf(chars).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        return chars;
    }

    /**
     * Delivers a frame with the sensor timestamp: its result for the repeating request on the
     * session's handler, after the frame went to each persistent surface that the request targets.
     */
    public static synchronized void deliver(long frameNumber, long timestampNs) {
        // The values are copied now, so the posted task uses this moment's request even if another
        // repeating request replaces it before the task runs.
        CameraCaptureSession session = CameraStandIn.session;
        CaptureRequest request = CameraStandIn.request;
        CameraCaptureSession.CaptureCallback callback = CameraStandIn.callback;
        handler.post(() -> {
            for (Surface surface : request.getTargets()) {
                MediaCodec encoder = encoders.get(surface);
                // Surfaces with no encoder, such as a preview, are skipped. The encoder gets 4
                // bytes with no flags, at the sensor time in microseconds: 1_033_333_333 ns
                // becomes 1_033_333 µs.
                if (encoder != null) queue(encoder, timestampNs / 1000, 4, 0);
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestampNs).build();
            // The builder is given only the timestamp key, so the frame number is written straight
            // into the result's mFrameNumber field by reflection.
            ReflectionHelpers.setField(result, "mFrameNumber", frameNumber);
            // This runs after the encoders have been fed, so a listener that sees the result finds
            // the frame already queued in its encoder.
            callback.onCaptureCompleted(session, request, result);
        });
    }

    static void queue(MediaCodec encoder, long presentationTimeUs, int size, int flags) {
        // Takes an input buffer without waiting and fills the first size bytes with zeros. With
        // size 0 and the end-of-stream flag, it queues an empty closing buffer.
        int index = encoder.dequeueInputBuffer(0);
        encoder.getInputBuffer(index).put(new byte[size]);
        encoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    /**
     * The shadow is bound by class name, because the session implementation class is hidden from
     * the public API.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {

        @RealObject CameraCaptureSession realSession;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            synchronized (CameraStandIn.class) {
                session = realSession;
                CameraStandIn.request = request;
                CameraStandIn.callback = callback;
                CameraStandIn.handler = handler;
                // Returns the new id: 1 for the first request, 2 for the one that replaces it.
                return ++sequence;
            }
        }

        // As a camera, once the stopped request's frames are done, the session is ready again
        @Implementation
        protected void stopRepeating() {
            // The state callback is read from the real session by reflection. onReady is posted on
            // the handler of the last repeating request, so it runs after every frame that deliver
            // has already posted there.
            CameraCaptureSession.StateCallback state = ReflectionHelpers.getField(realSession, "mStateCallback");
            handler.post(() -> state.onReady(realSession));
        }
    }

    @Implements(MediaCodec.class)
    public static class CodecShadow extends ShadowMediaCodec {

        @RealObject MediaCodec codec;

        @Implementation
        protected static Surface createPersistentInputSurface() {
            // The persistent surface class is nested and hidden, so it is loaded by name and built
            // through its no-argument constructor.
            Class<? extends Surface> type = ReflectionHelpers.loadClass(
                MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
            return ReflectionHelpers.callConstructor(type);
        }

        @Implementation
        protected void native_setInputSurface(Surface surface) {
            // Links the surface to this codec for deliver; setting the same surface on another
            // codec replaces the mapping.
            encoders.put(surface, codec);
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // An empty buffer at time 0 that carries only the end-of-stream flag.
            queue(codec, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
