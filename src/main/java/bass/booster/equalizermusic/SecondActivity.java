/*
 * Shows one category's songs in a SongListFragment built from the id, type, title and song list in
 * its extras, and answers that fragment's callbacks. A tap makes the shown list the play queue and
 * starts the chosen song. The more button opens the add-to-playlist dialog. A removal deletes the
 * song from the playlist in MediaStore.
 */
package bass.booster.equalizermusic;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bass.booster.equalizermusic.callbacks.ListActionListener;

/**
 * The songs of one album (type 1), artist (2), genre (3), playlist (4) or folder (6).
 */
public class SecondActivity extends AppCompatActivity implements ListActionListener {

    private SongListFragment fragment;
    private int id, type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        Bundle extras = getIntent().getExtras();
        id = extras.getInt("id");
        type = extras.getInt("type");
        setTitle(extras.getString("title"));
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when the container is empty, and only then is the extras list used.
        fragment = (SongListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = SongListFragment.newInstance(id, type, (ArrayList<Song>) extras.getSerializable("arr"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onMoreClick(View view, Song song, int position) {
        fragment.showAddToPlaylistDialog(song);
    }

    /**
     * Plays the song with this screen's list as the queue.
     */
    @Override
    public void onItemClick(Song song, int position, int mode, List<Song> songs) {
        // The queue list is refilled in place rather than replaced by a new list object.
        AppState.songs.clear();
        AppState.songs.addAll(songs);
        AppState.playSource = mode;
        MusicService.currentIndex = position;
        MusicService.playbackState = MusicService.PlaybackState.play;
        // MediaPlayer accepts setDataSource only after a reset, so the old song is cleared before
        // the new URI is set, and refreshPlayback then prepares and starts it;
        // AppState.musicService must already exist.
        AppState.musicService.resetPlayer();
        MusicService.playbackUri = Uri.parse(song.getPath());
        AppState.musicService.refreshPlayback();
        fragment.refreshList();
    }

    @Override
    public void onListEmpty() {
        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
    }

    /**
     * A song swiped out of a playlist leaves that playlist.
     */
    @Override
    public void onItemRemoved(Song song) {
        // Deletes the member row whose AUDIO_ID is the song's id from the playlist whose id is
        // this screen's id.
        getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(song.getId())});
        AppState.playlistChanged = true;
    }
}
