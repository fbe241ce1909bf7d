package app.media;

public final class TrackInfo {

    public final String name;
    public final int width;
    public final int height;
    public final float frameRate;
    public final float bitrate;

    /**
     * Width is always 0, because the builder fixes kind at 0. frameRate and bitrate stay
     * Float.MAX_VALUE unless the builder's fields were changed.
     */
    public TrackInfo(final TrackInfoBuilder builder) {
        name = builder.label;
        width = builder.kind;
        height = builder.frames;
        frameRate = builder.minTime;
        bitrate = builder.maxTime;
    }

    public static final class TrackInfoBuilder {

        public TrackInfoBuilder(final String name) {
            label = name;
            kind = 0;
        }

        public final String label;
        public final int kind;
        public int frames = 0;
        public float minTime = Float.MAX_VALUE;
        public float maxTime = Float.MAX_VALUE;
    }
}
