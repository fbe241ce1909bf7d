/*
 * The constructor creates the muxer, sets its orientation and optional location, then creates and
 * starts the encoder. The owning thread calls drain repeatedly, ends with drain(true), and then
 * calls release. The muxer starts only inside drain, when the encoder reports its output format.
 * Until then track stays -1, and samples are not written.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes what the camera draws into the persistent input surface as H.264 and muxes it into an
 * .mp4 file. A {@link MediaWriterThread} drains it until the stream ends, then releases it.
 */
public final class MediaWriter {

    /** How long one dequeue waits for output once the stream is to end, in microseconds. */
    private static final long TIMEOUT_US = 10000;
    /** How many empty dequeues the end of the stream is waited for, so about 1 s. */
    private static final int END_TRIES = 100;
    public final MediaCodec encoder;
    public final MediaMuxer muxer;
    public final MediaCallbacks.FrameCallback listener;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /** The muxer's track, or -1 until the encoder reports its output format. */
    public int track = -1;

    /**
     * The track's name is the .mp4 path; its latitude and longitude are MAX_VALUE without a fix.
     */
    public MediaWriter(final SyncController config, final MediaCallbacks.TrackIdentity identity,
        final MediaCallbacks.FrameCallback listener) throws IOException {
        this.listener = listener;
        final TrackInfo info = config.track;
        // If any later step fails, the catch releases the muxer before the exception goes on, so
        // no half-built writer keeps the file open.
        muxer = new MediaMuxer(info.name, info.outputFormat);
        try {
            muxer.setOrientationHint(info.orientationHint);
            // The MAX_VALUE fallback fails this range check, so a file without a fix gets no
            // location; 48.1 and 11.5 would pass.
            if(Math.abs(info.latitude) <= 90 && Math.abs(info.longitude) <= 180)
                muxer.setLocation(info.latitude, info.longitude);
            encoder = config.video.createCodec();
            encoder.start();
        } catch(final IOException | RuntimeException e) {
            muxer.release();
            throw e;
        }
    }

    /**
     * Writes the encoded frames that are ready. At the end of the stream the input is ended first,
     * and output is waited for until the encoder marks its end.
     */
    public void drain(final boolean endOfStream) {
        if(endOfStream)
            encoder.signalEndOfInputStream();
        int tries = 0;
        while(true) {
            // Without end of stream the timeout is 0, so the call returns at once when nothing is
            // ready.
            final int index = encoder.dequeueOutputBuffer(info, endOfStream? TIMEOUT_US : 0);
            if(index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Example: a normal drain returns on the first empty dequeue, while a final one
                // allows 100 empty waits of 10 ms each.
                if(!endOfStream || ++tries >= END_TRIES)
                    return;
            } else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This happens once per encoder, before any sample; starting the muxer here is
                // what later allows writeSampleData.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if(index >= 0) {
                final ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data reached the muxer with the output format.
                if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0
                    && track >= 0) {
                    muxer.writeSampleData(track, data, info);
                    listener.onFrame(info.presentationTimeUs);
                }
                // Every dequeued buffer is released, also those that were skipped, so the encoder
                // does not run out of buffers.
                encoder.releaseOutputBuffer(index, false);
                if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            }
        }
    }

    /**
     * Releases the encoder and the muxer, which stops a started muxer and so finishes the file,
     * then tells the listener.
     */
    public void release() {
        // The nested finally blocks release the encoder, then the muxer, then call finish, even
        // when an earlier step throws.
        try {
            encoder.stop();
        } finally {
            encoder.release();
            try {
                muxer.release();
            } finally {
                listener.finish();
            }
        }
    }
}
