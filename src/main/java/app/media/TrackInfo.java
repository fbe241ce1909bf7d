package app.media;

import android.media.MediaMuxer;

public final class TrackInfo {

    public final String name;
    public final int outputFormat;
    public final int orientationHint;
    public final float latitude;
    public final float longitude;

    /**
     * The output format is always MPEG-4, because the builder fixes it. latitude and longitude stay
     * Float.MAX_VALUE unless the builder's fields were changed.
     */
    public TrackInfo(final TrackInfoBuilder builder) {
        name = builder.label;
        outputFormat = builder.outputFormat;
        orientationHint = builder.orientationHint;
        latitude = builder.latitude;
        longitude = builder.longitude;
    }

    public static final class TrackInfoBuilder {

        public TrackInfoBuilder(final String name) {
            label = name;
            outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        }

        public final String label;
        public final int outputFormat;
        public int orientationHint = 0;
        public float latitude = Float.MAX_VALUE;
        public float longitude = Float.MAX_VALUE;
    }
}
