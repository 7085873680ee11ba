/*
 * Walks the library screens through AppHarness. It covers the Songs, Albums, Artists, Genres,
 * Playlists and Folders tabs at pages 0, 1, 2, 3, 4 and 6, their counts and row order, the search
 * box, and the category screens that rows open. Most tests use the five-song default library. Some
 * build their own harness with MORE or a custom library to check grouping and file-extension
 * rules. Tests that play a song check both the static MusicService state and the real MediaPlayer
 * through app.playing().
 */
package bass.booster.equalizermusic;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import bass.booster.equalizermusic.adapter.SongListAdapter;

import static bass.booster.equalizermusic.AppHarness.list;
import static bass.booster.equalizermusic.AppHarness.row;
import static bass.booster.equalizermusic.AppHarness.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's tabs (SongAndCats), their search, and the category screens they open. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Built before each test; tests with their own library build a second harness after it.
     */
    private final AppHarness app = new AppHarness();
    /** Adds an Ann song in a third album but the genre Jazz, so no artist or genre id names an album's songs. */
    private static final String MORE = AppHarness.LIBRARY + "/music/pop/zeta.ogg\tZeta\tAnn\tThird\tJazz\t2000\n";

    /**
     * Reads the text of a view inside a row, such as the count in artist_name.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The SongListFragment that SecondActivity placed in its container, so its loaders can be
     * called directly.
     */
    private static SongListFragment category(SecondActivity screen) {
        return (SongListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void search(SongAndCats library, String query) {
        Toolbar toolbar = library.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.searchiii).getActionView();
        // The search field is expanded before a query is set; submit is false, so only the
        // text-change path filters, and settle lets that filtering finish.
        search.setIconified(false);
        search.setQuery(query, false);
        app.settle();
    }

    @Test
    public void allSongsTapPlaysTheSongAndHighlightsItsRow() {
        SongAndCats library = app.startLibrary();
        RecyclerView songs = app.list(library, 0);
        // Omega is missing from the Songs tab, and titles are sorted: Delta comes before Gamma,
        // though LIBRARY lists Gamma first.
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), titles(songs));

        // The click plays at once; settle lets the playback broadcast redraw the rows before they
        // are read again.
        row(songs, "Delta").performClick();
        app.settle();
        assertEquals("/music/jazz/delta.wav", MusicService.playbackUri.toString());
        assertTrue(app.playing());
        View delta = row(songs, "Delta");
        // The playing row is marked by the finallight1 background and a non-white title, while
        // other rows keep white text.
        assertEquals(R.drawable.finallight1, shadowOf(delta.getBackground()).getCreatedFromResId());
        assertNotEquals(Color.WHITE, ((TextView) delta.findViewById(R.id.litem1)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) row(songs, "Alpha").findViewById(R.id.litem1)).getCurrentTextColor());
    }

    @Test
    public void albumOpensItsSongsAndATapPlaysThatListFromTheSong() {
        SongAndCats library = app.startLibrary();
        app.selectTab(library, 1);
        RecyclerView albums = app.list(library, 1);
        assertEquals(Arrays.asList("First", "Second"), titles(albums));
        // First holds alpha.mp3 and beta.MP3, hence two songs.
        assertEquals("2 songs", text(row(albums, "First"), R.id.artist_name));

        SecondActivity second = app.open(library, 1, "Second");
        assertEquals(Arrays.asList("Delta", "Gamma"), titles(list(second)));
        row(list(second), "Gamma").performClick();
        app.settle();
        // The queue becomes the screen's list, Delta then Gamma, so Gamma sits at index 1, and
        // playSource 1 matches the album type 1.
        assertEquals(((SongListAdapter) list(second).getAdapter()).getSongs(), AppState.songs);
        assertEquals(1, MusicService.currentIndex);
        assertEquals("/music/jazz/gamma.ogg", MusicService.playbackUri.toString());
        assertEquals(1, AppState.playSource);
        assertTrue(app.playing());
        // An album id of 0 drops the album filter.
        assertEquals(4, category(second).loadSongsByAlbum(0, second).size());
    }

    @Test
    public void artistShowsItsMp3CountAndOpensItsSongs() {
        AppHarness own = new AppHarness(MORE);
        SongAndCats library = own.startLibrary();
        own.selectTab(library, 2);
        RecyclerView artists = own.list(library, 2);
        assertEquals(Arrays.asList("Ann", "Cal"), titles(artists));
        // Ann has alpha.mp3, beta.MP3 and zeta.ogg; the count shows the two mp3 files, yet the
        // screen lists all three.
        assertEquals("2 songs", text(row(artists, "Ann"), R.id.artist_name));
        // The artist query's cursors must be closed once the tab has loaded.
        assertEquals(0, AppHarness.openCursors());
        row(artists, "Ann").performClick();
        SecondActivity second = own.openStarted(library);
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), titles(list(second)));
        // An artist id of 0 drops the artist filter.
        assertEquals(5, category(second).loadSongsByArtist(0, second).size());
    }

    @Test
    public void genreShowsItsCountAndOpensItsSongs() {
        AppHarness own = new AppHarness(MORE);
        SongAndCats library = own.startLibrary();
        own.selectTab(library, 3);
        RecyclerView genres = own.list(library, 3);
        // Genres are listed sorted by name.
        assertEquals(Arrays.asList("Jazz", "Rock"), titles(genres));
        assertEquals("2 songs", text(row(genres, "Jazz"), R.id.artist_name));
        assertEquals(0, AppHarness.openCursors());
        row(genres, "Jazz").performClick();
        assertEquals(Arrays.asList("Delta", "Gamma", "Zeta"), titles(list(own.openStarted(library))));
    }

    @Test
    public void folderShowsItsCountAndOpensItsSongs() {
        SongAndCats library = app.startLibrary();
        app.selectTab(library, 6);
        RecyclerView folders = app.list(library, 6);
        // Folders keep the order in which their paths first appear in the library, so rock comes
        // before jazz.
        assertEquals(Arrays.asList("rock", "jazz"), titles(folders));
        // jazz has gamma.ogg, delta.wav and omega.flac, and shows two songs.
        assertEquals("2 songs", text(row(folders, "jazz"), R.id.artist_name));
        assertEquals(Arrays.asList("Delta", "Gamma"), titles(list(app.open(library, 6, "jazz"))));
    }

    @Test
    public void searchFiltersTheCurrentTabAndAnotherTabClearsIt() {
        SongAndCats library = app.startLibrary();
        // Among the listed titles, "mm" matches only Gamma.
        search(library, "mm");
        assertEquals(Arrays.asList("Gamma"), titles(app.list(library, 0)));

        app.selectTab(library, 1);
        SearchView search = (SearchView) ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchiii).getActionView();
        // Changing tabs empties the query box.
        assertEquals("", search.getQuery().toString());
        // Lowercase "sec" finds Second, so matching ignores case.
        search(library, "sec");
        assertEquals(Arrays.asList("Second"), titles(app.list(library, 1)));

        app.selectTab(library, 0);
        // Back on Songs, the earlier filter no longer applies.
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), titles(app.list(library, 0)));
    }

    @Test
    public void tappingTheOnlySearchMatchPlaysThatSong() {
        SongAndCats library = app.startLibrary();
        search(library, "mm");
        row(app.list(library, 0), "Gamma").performClick();
        // With one match left, the filtered row still plays its own song, the Gamma path.
        assertEquals("/music/jazz/gamma.ogg", MusicService.playbackUri.toString());
    }

    @Test
    public void emptyLibraryFoldersTabSaysSo() {
        // An empty library text gives MediaStore no audio rows.
        AppHarness empty = new AppHarness("");
        SongAndCats library = empty.startLibrary();
        empty.selectTab(library, 6);
        View page = empty.page(library, 6).getView();
        // The Folders page shows its own empty message and makes ll_empty visible.
        assertEquals("No Folders", text(page, R.id.text_empty_view));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_empty).getVisibility());
    }

    @Test
    public void playlistsWithTheSameNameShowOnce() {
        // Two playlists share the name Mix with different members, and the Playlists tab lists
        // that name once.
        AppHarness.addPlaylist("Mix", 1);
        AppHarness.addPlaylist("Mix", 3);
        AppHarness.addPlaylist("Road");
        SongAndCats library = app.startLibrary();
        app.selectTab(library, 4);
        assertEquals(Arrays.asList("Mix", "Road"), titles(app.list(library, 4)));
    }

    @Test
    public void foldersGroupByParentPathAndAreNamedByItsLastSegment() {
        AppHarness own = new AppHarness(""
                + "/m/a/x/s1.mp3\tS1\tA\tB\tG\t1000\n"
                + "/m/b/x/s2.mp3\tS2\tA\tB\tG\t1000\n"
                + "/m/a/x/sub/s3.mp3\tS3\tA\tB\tG\t1000\n"
                + "/m/a/x/s4.mp3\tS4\tA\tB\tG\t1000\n");
        SongAndCats library = own.startLibrary();
        own.selectTab(library, 6);
        RecyclerView folders = own.list(library, 6);
        // /m/a/x and /m/b/x are separate folders, both named x, and sub is a folder of its own
        // rather than part of /m/a/x; the order follows first appearance: /m/a/x, /m/b/x,
        // /m/a/x/sub.
        assertEquals(Arrays.asList("x", "x", "sub"), titles(folders));
        // The first x holds S1 and S4.
        assertEquals("2 songs", text(folders.getChildAt(0), R.id.artist_name));
        folders.getChildAt(0).performClick();
        assertEquals(Arrays.asList("S1", "S4"), titles(list(own.openStarted(library))));
    }

    @Test
    public void onlyTheLastExtensionCountsInAnyCase() {
        AppHarness own = new AppHarness(""
                + "/m/up.OGG\tUp\tA\tB\tG\t1000\n"
                + "/m/wave.Wav\tWave\tA\tB\tG\t1000\n"
                + "/m/two.mp3.flac\tTwo\tA\tB\tG\t1000\n"
                + "/m/mp3\tBare\tA\tB\tG\t1000\n"
                + "/m/song.flac.mp3\tSong\tA\tB\tG\t1000\n");
        SongAndCats library = own.startLibrary();
        // Only names whose last extension is mp3, ogg or wav, in any case, are listed: Two ends in
        // .flac and Bare has no dot, so both drop out.
        assertEquals(Arrays.asList("Song", "Up", "Wave"), titles(own.list(library, 0)));
        own.selectTab(library, 1);
        // All five songs share album B, whose screen lists the same three.
        row(own.list(library, 1), "B").performClick();
        assertEquals(Arrays.asList("Song", "Up", "Wave"), titles(list(own.openStarted(library))));
    }
}
