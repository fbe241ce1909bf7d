/*
 * Pairs what a MediaWriter reads when it is built: the track for the muxer and the video config
 * that creates the encoder.
 */
package app.media;

/**
 * The configuration of one {@link MediaWriter}: the muxer's track and the encoder's video format.
 */
public final class SyncController {

    public final TrackInfo track;
    public final VideoTrackConfig video;

    public SyncController(final TrackInfo track, final VideoTrackConfig video) {
        this.track = track;
        this.video = video;
    }
}
