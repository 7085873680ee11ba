/*
 * Callbacks from a song list to its host: taps on a row or its more button, an empty list, and a
 * removed song.
 */
package bass.booster.equalizermusic.callbacks;

import android.view.View;

import bass.booster.equalizermusic.Song;

import java.util.List;

public interface ListActionListener {
    void onMoreClick(View view, Song song, int position);

    void onItemClick(Song song, int position, int mode, List<Song> songs);

    void onListEmpty();

    void onItemRemoved(Song song);
}
