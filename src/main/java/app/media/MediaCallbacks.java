/*
 * Groups a writer's callbacks: onFrame gets each written sample's time in microseconds, and finish
 * comes after the codec and muxer are released.
 */
package app.media;

/**
 * What a {@link MediaWriter} reports to.
 */
public final class MediaCallbacks {

    /** Names the camera whose track is written. */
    public interface TrackIdentity {
    }

    /** Told of each encoded frame written to the file, and of the end of writing. */
    public interface FrameCallback {

        void onFrame(long presentationTimeUs);

        void finish();
    }
}
