package bass.booster.equalizermusic.callbacks;

import android.view.View;

import bass.booster.equalizermusic.Song;

import java.util.List;

/**
 * Callbacks from the list screens to the player host. In PlaylistAdapter's call to
 * onPlaylistClick, x carries the adapter's view mode.
 */
public interface PlayerActionListener {
    void onAlbumClick(bass.booster.equalizermusic.model.Album album, int x);

    void onAlbumGridClick(bass.booster.equalizermusic.model.Album2 album, int x);

    void onFolderClick(bass.booster.equalizermusic.model.Folder folder, int x);

    void onPlaylistClick(bass.booster.equalizermusic.model.PlaylistItem song, int x, List<bass.booster.equalizermusic.model.PlaylistItem> list );

    void onSongClick(Song song, int position, int mode, List<Song>songs);

    void onSongsChanged(List<Song> songs);

    void onSongSecondaryClick(Song song, int position, int mode, List<Song>songs);

    void onSongRemoved(Song song, boolean needRefresh);

    /**
     * PlaylistAdapter passes the removed playlist's id and the number of playlists that remain.
     */
    void onSeek(long duration, int songListSize);

    void onSongMenuClick(View view, Song song, int pos, int mode);
}
