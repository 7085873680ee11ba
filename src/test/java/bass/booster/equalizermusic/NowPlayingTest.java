/*
 * Drives the Now playing tab under Robolectric. Each test first plays a song from the Songs tab,
 * which fills the queue. It then clicks queue rows, a row's more button, dialog buttons and the
 * shuffle menu item, and checks both the shown rows and the static queue and playback fields of
 * AppState and MusicService. playFromSongs must run first, since it sets the player, library and
 * queue fields that close and the assertions read.
 */
package bass.booster.equalizermusic;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import bass.booster.equalizermusic.adapter.NowPlayingAdapter;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static bass.booster.equalizermusic.PlaybackTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Now playing tab: the queue, its removals and reordering. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private final AppHarness app = new AppHarness();
    private MediaPlayer player;
    private SongAndCats library;
    private RecyclerView queue;

    /** Plays the given song of the Songs tab, which queues the whole library, and shows Now playing. */
    private void playFromSongs(String title) {
        // Set before the library starts, so whatever MediaPlayer is created afterwards lands in
        // player; a later player replaces an earlier one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        library = app.startLibrary();
        AppHarness.row(app.list(library, 0), title).performClick();
        app.settle();
        // Tab 5 is Now playing in the tab order StartTest checks; its list is read only after
        // selecting it.
        app.selectTab(library, 5);
        queue = app.list(library, 5);
    }

    @Test
    public void nowPlayingShowsTheQueuePlaysATappedSongRemovesAndReorders() {
        playFromSongs("Alpha");
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), AppHarness.titles(queue));

        AppHarness.row(queue, "Delta").performClick();
        app.settle();
        // Delta is third in the queue (Alpha 0, Beta 1, Delta 2), so tapping it makes 2 the
        // current index.
        assertEquals(2, MusicService.currentIndex);
        assertEquals("/music/jazz/delta.wav", MusicService.playbackUri.toString());
        assertTrue(player.isPlaying());

        // Gamma is not playing, so close removes it directly, from the view and from
        // AppState.songs alike.
        close("Gamma");
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), AppHarness.titles(queue));
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), titles(AppState.songs));

        ((NowPlayingAdapter) queue.getAdapter()).onItemMove(2, 1);
        app.settle();
        // onItemMove(2, 1) lifts Delta from index 2 to 1; as Delta is playing, the current index
        // must follow it.
        assertEquals(Arrays.asList("Alpha", "Delta", "Beta"), AppHarness.titles(queue));
        assertEquals(Arrays.asList("Alpha", "Delta", "Beta"), titles(AppState.songs));
        assertEquals("Delta", AppState.songs.get(MusicService.currentIndex).getTitle());
    }

    @Test
    public void removalFollowsThePlayingSongAsksBeforeRemovingItAndNeverEmptiesTheQueue() {
        playFromSongs("Delta");
        // With Delta playing at index 2, removing Alpha ahead of it must shift the current index
        // to 1 while playback goes on.
        close("Alpha");
        assertEquals(Arrays.asList("Beta", "Delta", "Gamma"), titles(AppState.songs));
        assertEquals(1, MusicService.currentIndex);
        assertTrue(player.isPlaying());

        close("Delta");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(library.getString(R.string.this_song_is_currently_playing), shadowOf(ask).getMessage().toString());
        // Removing the playing song only asks: the queue is unchanged until the positive button is
        // clicked.
        assertEquals(Arrays.asList("Beta", "Delta", "Gamma"), titles(AppState.songs));
        ask.getButton(BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(AppState.songs));
        assertEquals(Arrays.asList("Beta", "Gamma"), AppHarness.titles(queue));
        // Once confirmed, the playing song is gone and playback stops at idle instead of moving to
        // another song.
        assertEquals(MusicService.PlaybackState.idle, MusicService.playbackState);
        assertFalse(player.isPlaying());

        close("Gamma");
        // Removing Gamma leaves one song, and removing that last one, Beta, is refused with a
        // dialog.
        close("Beta");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(library.getString(R.string.you_cant_empty_nowplaying), shadowOf(refused).getMessage().toString());
        assertEquals(Arrays.asList("Beta"), AppHarness.titles(queue));
        assertEquals(Arrays.asList("Beta"), titles(AppState.songs));
    }

    /** With shuffle on, a removed song leaves the saved order, and only it. */
    @Test
    public void removalWithShuffleOnDropsThatSongFromTheSavedOrder() {
        playFromSongs("Alpha");
        // Shuffles until Beta has left its place, so that its queue index is not its saved one.
        for (int tries = 0; tries < 40 && (!MusicService.isShuffle || index("Beta") == 1); tries++)
            app.tapMenu(library, R.id.shuffle);
        // The loop also ends after 40 taps, so these checks catch a shuffle that never got Beta
        // out of index 1.
        assertTrue(MusicService.isShuffle);
        assertNotEquals(1, index("Beta"));

        // Beta's queue index now differs from its saved index 1, so the check after shuffle off
        // tells losing Beta apart from losing whatever sat at its queue index.
        close("Beta");
        app.tapMenu(library, R.id.shuffle);
        assertFalse(MusicService.isShuffle);
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), titles(AppState.songs));
        assertEquals("Alpha", AppState.songs.get(MusicService.currentIndex).getTitle());
    }

    /** Removing the playing song with shuffle on drops it, and only it, from the saved order. */
    @Test
    public void removingThePlayingSongWithShuffleOnDropsItFromTheSavedOrder() {
        playFromSongs("Alpha");
        for (int tries = 0; tries < 40 && (!MusicService.isShuffle || index("Alpha") == 0); tries++)
            app.tapMenu(library, R.id.shuffle);
        assertNotEquals(0, index("Alpha"));

        close("Alpha");
        // Alpha is playing, so its removal waits for the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        app.settle();
        app.tapMenu(library, R.id.shuffle);
        assertEquals(Arrays.asList("Beta", "Delta", "Gamma"), titles(AppState.songs));
    }

    /** Moving rows of a searched queue leaves no current song (-1). */
    @Test
    public void aQueueWithNoCurrentSongStillRemovesRedrawsShufflesAndPlays() {
        playFromSongs("Alpha");
        library.onQueryTextChange("ta");
        ((NowPlayingAdapter) queue.getAdapter()).onItemMove(1, 0);
        // No current song is left after moving rows of the searched queue; the search is then
        // cleared before the removal.
        assertEquals(-1, MusicService.currentIndex);
        library.onQueryTextChange("");
        close("Beta");
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), titles(AppState.songs));

        app.selectTab(library, 0);
        library.onQueryTextChange("");
        // The Songs tab still lists the whole library, because removal changes only the queue.
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), AppHarness.titles(app.list(library, 0)));
        app.tapMenu(library, R.id.shuffle);
        // Turning shuffle on and off again with no current song must give back the queue without
        // Beta.
        app.tapMenu(library, R.id.shuffle);
        app.selectTab(library, 5);
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), AppHarness.titles(app.list(library, 5)));

        app.selectTab(library, 0);
        AppHarness.row(app.list(library, 0), "Gamma").performClick();
        app.settle();
        assertEquals("/music/jazz/gamma.ogg", MusicService.playbackUri.toString());
        assertEquals("Gamma", AppState.songs.get(MusicService.currentIndex).getTitle());
    }

    /**
     * Removes a row through its more button; for the playing song or the last song this opens a
     * dialog instead, as the tests show.
     */
    private void close(String title) {
        AppHarness.row(queue, title).findViewById(R.id.more).performClick();
        app.settle();
    }

    private static int index(String title) {
        return titles(AppState.songs).indexOf(title);
    }
}
