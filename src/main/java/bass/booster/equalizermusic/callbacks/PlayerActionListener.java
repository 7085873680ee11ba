package bass.booster.equalizermusic.callbacks;

import android.view.View;

import bass.booster.equalizermusic.Song;
import bass.booster.equalizermusic.model.Album;
import bass.booster.equalizermusic.model.Album2;
import bass.booster.equalizermusic.model.Folder;
import bass.booster.equalizermusic.model.PlaylistItem;

import java.util.List;

/**
 * Callbacks from the list screens to the player host. type is the list type that the adapter was
 * given; in PlaylistAdapter that is its view mode.
 */
public interface PlayerActionListener {
    void onAlbumClick(Album album, int type);

    void onAlbumGridClick(Album2 artist, int type);

    void onFolderClick(Folder folder, int type);

    void onPlaylistClick(PlaylistItem playlist, int type, List<PlaylistItem> list );

    void onSongClick(Song song, int position, int mode, List<Song>songs);

    void onSongsChanged(List<Song> songs);

    void onSongSecondaryClick(Song song, int position, int mode, List<Song>songs);

    void onSongRemoved(Song song, boolean needRefresh);

    /**
     * PlaylistAdapter passes the removed playlist's id and the number of playlists that remain.
     */
    void onPlaylistDeleted(long playlistId, int playlistsLeft);

    void onSongMenuClick(View view, Song song, int pos, int mode);
}
