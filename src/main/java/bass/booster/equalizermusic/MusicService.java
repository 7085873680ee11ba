package bass.booster.equalizermusic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Plays the queue (AppState.songs) with a MediaPlayer. The screens drive it through the static
 * state and the instance in AppState.musicService; it tells them of each change with
 * PlaybackActions.ACTION_PLAYBACK.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    public enum PlaybackState { play, pause, idle }

    /**
     * Index of the current song in AppState.songs.
     */
    public static int currentIndex = 0;
    public static PlaybackState playbackState = PlaybackState.idle;
    /**
     * The song the player is to play.
     */
    public static Uri playbackUri;
    public static boolean isShuffle = false, isRepeat = false, isActive = false;

    private MediaPlayer player;
    private boolean prepared = false;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        AppState.musicService = this;
        isActive = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        player.release();
        isActive = false;
        super.onDestroy();
    }

    public void resetPlayer() {
        player.reset();
        prepared = false;
    }

    /**
     * Prepares playbackUri, the current song; nothing happens before a song has been chosen.
     */
    public void prepareSong() {
        if (playbackUri == null)
            return;
        try {
            player.setDataSource(this, playbackUri);
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            Log.e("MusicService", "Couldn't prepare " + playbackUri, e);
        }
    }

    /**
     * Brings the player in line with playbackState, and tells the screens when that changed it.
     * The library calls it on every resume, before its lists have loaded.
     */
    public void refreshPlayback() {
        boolean changed = false;
        if (playbackState == PlaybackState.play) {
            if (!prepared)
                prepareSong();
            if (prepared && !player.isPlaying()) {
                player.start();
                changed = true;
            }
        } else if (playbackState == PlaybackState.pause && prepared && player.isPlaying()) {
            player.pause();
            changed = true;
        }
        if (changed)
            refresh();
    }

    /**
     * Stops the current song and keeps that nothing plays now.
     */
    public void save() {
        playbackState = PlaybackState.idle;
        resetPlayer();
    }

    /**
     * Tells the screens that playback changed, so they redraw their highlight.
     */
    public void refresh() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PlaybackActions.ACTION_PLAYBACK));
    }

    /**
     * Goes on to the next song of the queue; after the last one it wraps only with repeat on.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentIndex + 1 < AppState.songs.size()) {
            currentIndex++;
        } else if (isRepeat && AppState.songs.size() > 0) {
            currentIndex = 0;
        } else {
            playbackState = PlaybackState.idle;
            refresh();
            return;
        }
        resetPlayer();
        playbackUri = Uri.parse(AppState.songs.get(currentIndex).getPath());
        refreshPlayback();
    }
}
