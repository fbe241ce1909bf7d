package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * <p>
 *     Stores a video track configuration and creates a video encoder matching it.
 * </p>
 */
public final class VideoTrackConfig {

    private static final String TAG = "VideoTrackConfig";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * The maximum allowed value of the video encoding bitrate (kbps).
     */
    private static final int MAX_BITRATE = 1000 * 30;
    /**
     * The minimum allowed value of the video encoding bitrate (kbps).
     */
    private static final int MIN_BITRATE = 10;
    /** The hardcoded distance between key frames, in seconds. */
    private static final float I_FRAME_INTERVAL_SECS = 1.0F;
    public final Surface inputSurface;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int bitrate;

    /**
     * Creates a fully configured {@link VideoTrackConfig} that is immutable except for its
     * resources.
     */
    public VideoTrackConfig(final Builder builder) {
        inputSurface = builder.surface;
        width = builder.width;
        height = builder.height;
        frameRate = builder.frameRate;
        bitrate = builder.bitrate;
    }

    /**
     * Returns kbps clamped to 10..30000. Key frames cost full size and other frames 8%. For
     * example, 1920x1080 at 30 fps with a 1 s interval gives 2073600*(1+0.08*29)/1020 ≈ 6749. A
     * zero frameRate yields 0, which clamps to 10.
     */
    public static int estimateBitrate(final int width, final int height, final float frameRate
    , final float keyFrameInterval) {
        // Estimate the encoding bitrate in kbps.
        final int bitsPerPixelPerFrame =
            keyFrameInterval < 0
            ? Math.round((width * 0.08f * height * frameRate) / 1020)
            : Math.round(keyFrameInterval <= 1/frameRate
            ? (width * height * frameRate)/1020
            : (width * height * (1 + 0.08f * (frameRate * keyFrameInterval - 1)))
            /(1020 * keyFrameInterval));
        return Math.max(Math.min(bitsPerPixelPerFrame, MAX_BITRATE), MIN_BITRATE);
    }

    /**
     * Creates and configures a video encoder that takes its input from this instance's surface.
     *
     * @return A suitable {@link MediaCodec}
     * @throws IOException if creation and/or configuration fails
     */
    public MediaCodec createCodec()
    throws IOException {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        final float keyFrameInterval;
        // The encoder takes its input from a surface.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // From API 25 the key frame interval may be a float. Earlier levels take an integer, so it
        // is rounded to at least 1 second.
        if(Build.VERSION.SDK_INT >= 25) {
            keyFrameInterval = I_FRAME_INTERVAL_SECS;
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        } else {
            keyFrameInterval = Math.max(Math.round(I_FRAME_INTERVAL_SECS), 1);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.round(keyFrameInterval));
        }
        // A bitrate of zero or less asks for an estimate. A positive bitrate is clamped to
        // MIN_BITRATE..MAX_BITRATE.
        final int bitsPerPixelPerSecond =
            bitrate <= 0
            ? estimateBitrate(width, height, frameRate, keyFrameInterval)
            : Math.max(Math.min(bitrate, MAX_BITRATE), MIN_BITRATE);
        // KEY_BIT_RATE is in bits per second, so kbps is scaled by 1000. The maximum, 30000000,
        // still fits in an int.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitsPerPixelPerSecond*1000);
        String name = null;
        // Prefer regular codecs, then fall back to all codecs.
        try {
            name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
            if(name == null) 
                name = new MediaCodecList(MediaCodecList.ALL_CODECS)
                    .findEncoderForFormat(format);
        } catch(final RuntimeException e) {
            final String s = "Failed to find a compatible video encoder due to "+e;
            Log.w(TAG, s);
        }
        MediaCodec encoder = null;
        try {
            if(name != null)
                encoder = MediaCodec.createByCodecName(name);
            else {
                final String s = "Failed to find an encoder that specifically supports the"
                    +" specified video format: "+format;
                Log.w(TAG, s);
                Log.w(TAG, "Attempting to fall back to the default '"+MIME_TYPE+"' encoder");
                encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            }
            encoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface is attached after configure and before the codec is started; a
            // failure here is reported as a configuration failure.
            encoder.setInputSurface(inputSurface);
            return encoder;
        } catch(final Exception e) {
            // A null encoder means creation failed; otherwise configure or setInputSurface failed.
            if(encoder != null)
                encoder.release();
            throw new IOException(encoder == null
                ?"Failed to create required video encoder"
                :"Failed to configure required video encoder", e);
        }
    }

    /**
     * Mutable timing state of frames, which may be copied via {@link #clone}.
     */
    public static final class FrameState implements Cloneable {

        public long startTime = 0;
        public long endTime = 0;
        public double ratio = 0;
        public int count = 0;

        public FrameState() {}

        @Override
        public Object clone() {
            try {
                // All fields are primitives, so the shallow copy is complete. Cloneable is
                // implemented, so the AssertionError is never reached.
                return (FrameState)super.clone();
            } catch(final CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static final class Builder {

        public int width;
        public int height;
        public float frameRate;
        /**
         * Zero or negative means createCodec estimates the bitrate from the size, frame rate and
         * key frame interval.
         */
        public int bitrate;
        public Surface surface;
    }
}
