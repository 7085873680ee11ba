package bass.booster.equalizermusic;

/**
 * Local broadcast actions sent by MusicService.
 */
public class PlaybackActions {
    public static final String ACTION_PLAYBACK = "bass.booster.equalizermusic.ACTION_PLAYBACK";
}
