/*
 * Checks playback through the Songs tab: start records each created MediaPlayer and opens the
 * library, tap clicks a row and settles, and play moves the main looper clock past a song's end.
 * Assertions read the static MusicService and AppState fields together with the shadow player's
 * data source, the tint of Songs row titles and the drawable a menu icon was made from. titles is
 * shared with NowPlayingTest.
 */
package bass.booster.equalizermusic;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback by MusicService, shuffle and repeat from the library menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Queue order with shuffle off; shuffled queues are compared against it.
     */
    private static final List<String> ORDER = Arrays.asList("Alpha", "Beta", "Delta", "Gamma");
    private final AppHarness app = new AppHarness();
    private MediaPlayer player;
    private SongAndCats library;
    private RecyclerView songs;

    private void start() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        library = app.startLibrary();
        songs = app.list(library, 0);
    }

    @Test
    public void tappedSongPlaysAndTheNextFollowsAtItsEndWithTheHighlight() {
        start();
        tap("Alpha");
        assertPlaying("/music/rock/alpha.mp3");
        assertEquals(Arrays.asList(true, false), highlighted("Alpha", "Beta"));

        // Three seconds plus play's extra 100 ms let Alpha end, after which Beta at index 1 plays
        // and takes the highlight.
        play(3000);
        assertEquals(1, MusicService.currentIndex);
        assertPlaying("/music/rock/beta.MP3");
        assertEquals(Arrays.asList(false, true), highlighted("Alpha", "Beta"));
    }

    @Test
    public void repeatDecidesWhetherPlaybackWrapsAtTheEndOfTheQueue() {
        start();
        tap("Gamma");
        // Gamma is last in the queue; with repeat off its end leaves the player idle and its row
        // untinted.
        play(5000);
        assertEquals(MusicService.PlaybackState.idle, MusicService.playbackState);
        assertFalse(player.isPlaying());
        assertEquals(Arrays.asList(false), highlighted("Gamma"));

        app.tapMenu(library, R.id.repeat);
        assertTrue(MusicService.isRepeat);
        assertEquals(R.drawable.ic_repeat_op_70, icon(R.id.repeat));
        tap("Gamma");
        // With repeat on, the same end wraps to index 0, Alpha.
        play(5000);
        assertEquals(0, MusicService.currentIndex);
        assertPlaying("/music/rock/alpha.mp3");
        assertEquals(Arrays.asList(true, false), highlighted("Alpha", "Gamma"));
    }

    @Test
    public void shuffleReordersTheQueueKeepingTheCurrentSongAndOffRestoresTheOrder() {
        start();
        tap("Delta");
        // This is Delta's object at index 2 before shuffling; the same object must be current
        // afterwards.
        Song delta = AppState.songs.get(2);
        // A shuffle can give back the same order, so shuffle is turned off and on again, up to 20
        // times, until the order differs.
        for (int tries = 0; tries < 20 && titles(AppState.songs).equals(ORDER); tries++) {
            if (MusicService.isShuffle)
                app.tapMenu(library, R.id.shuffle);
            app.tapMenu(library, R.id.shuffle);
        }
        assertTrue(MusicService.isShuffle);
        assertNotEquals(ORDER, titles(AppState.songs));
        // Sorted, the shuffled titles equal ORDER, so no song was lost or doubled.
        assertEquals(new ArrayList<>(ORDER), sorted(titles(AppState.songs)));
        assertSame(delta, AppState.songs.get(MusicService.currentIndex));
        assertPlaying("/music/jazz/delta.wav");
        assertEquals(R.drawable.ic_shuffle_op_100, icon(R.id.shuffle));

        app.tapMenu(library, R.id.shuffle);
        assertFalse(MusicService.isShuffle);
        // Shuffle off restores ORDER and moves the current index back to Delta's 2.
        assertEquals(ORDER, titles(AppState.songs));
        assertEquals(2, MusicService.currentIndex);
        assertEquals(R.drawable.ic_shuffle_op_70, icon(R.id.shuffle));
    }

    @Test
    public void shuffleOfAQueueThatNeverPlayedKeepsItsSongsAndPlaysNothing() {
        start();
        // Songs added from the menu form a queue without starting playback.
        app.songMenu(library, "Alpha", "Add to now playing");
        app.songMenu(library, "Beta", "Add to now playing");
        app.tapMenu(library, R.id.shuffle);
        assertTrue(MusicService.isShuffle);
        assertEquals(Arrays.asList("Alpha", "Beta"), sorted(titles(AppState.songs)));
        assertEquals("Alpha", AppState.songs.get(MusicService.currentIndex).getTitle());
        assertEquals(MusicService.PlaybackState.idle, MusicService.playbackState);
        assertFalse(player.isPlaying());
    }

    private void tap(String title) {
        AppHarness.row(songs, title).performClick();
        app.settle();
    }

    private void play(long ms) {
        // The extra 100 ms carries the clock just past the given time; settle then runs whatever
        // became due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100));
        app.settle();
    }

    private void assertPlaying(String path) {
        assertEquals(path, MusicService.playbackUri.toString());
        // The shadow player must have been given the same path the service reports.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    /** Whether each row of the Songs tab shows the playing highlight (tinted title). */
    private List<Boolean> highlighted(String... titles) {
        List<Boolean> marks = new ArrayList<>();
        for (String title : titles) {
            TextView text = AppHarness.row(songs, title).findViewById(R.id.litem1);
            // A title not drawn in white counts as highlighted.
            marks.add(text.getCurrentTextColor() != Color.WHITE);
        }
        return marks;
    }

    private int icon(int item) {
        // The drawable resource the menu item's icon was created from, as recorded by its shadow.
        return shadowOf(AppHarness.menuItem(library, item).getIcon()).getCreatedFromResId();
    }

    static List<String> titles(List<Song> queue) {
        List<String> titles = new ArrayList<>();
        for (Song song : queue)
            titles.add(song.getTitle());
        return titles;
    }

    private static List<String> sorted(List<String> titles) {
        // Sorts in place by natural order (null comparator) and returns the same list, so the
        // argument must be modifiable.
        titles.sort(null);
        return titles;
    }
}
