/*
 * Covers the Playlists tab (tab 4) and the song menu of the Songs tab. Playlists are seeded with
 * AppHarness.addPlaylist before the library starts and read back with playlistMembers, which gives
 * null once a playlist is gone. Dialogs are taken as the latest one shown and answered with their
 * buttons, and results are also read from the latest toast text.
 */
package bass.booster.equalizermusic;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Playlists tab and the song menu of the Songs tab. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final AppHarness app = new AppHarness();

    @Test
    public void playlistsTabShowsCountsAndDeletesAPlaylistAfterYes() {
        AppHarness.addPlaylist("Mix", 1, 2);
        AppHarness.addPlaylist("Solo", 3);
        SongAndCats library = app.startLibrary();
        app.selectTab(library, 4);
        RecyclerView list = app.list(library, 4);
        assertEquals(Arrays.asList("Mix", "Solo"), AppHarness.titles(list));
        // Two members read "2 songs", while one member reads the singular "1 song".
        assertEquals("2 songs", count(list, "Mix"));
        assertEquals("1 song", count(list, "Solo"));
        // Filling the list must leave no cursor open.
        assertEquals(0, AppHarness.openCursors());

        AlertDialog ask = delete(list, "Mix");
        // The dialog alone deletes nothing; the members stay until the positive button is clicked.
        assertEquals(Arrays.asList(1L, 2L), AppHarness.playlistMembers("Mix"));
        ask.getButton(BUTTON_POSITIVE).performClick();
        app.settle();
        assertNull(AppHarness.playlistMembers("Mix"));
        assertEquals(Arrays.asList("Solo"), AppHarness.titles(list));
    }

    @Test
    public void playlistDeletionKeepsItOnNoAndEmptiesTheTabAfterTheLastOne() {
        AppHarness.addPlaylist("Mix", 1);
        SongAndCats library = app.startLibrary();
        app.selectTab(library, 4);
        RecyclerView list = app.list(library, 4);

        // The negative button keeps both the playlist and its row.
        delete(list, "Mix").getButton(BUTTON_NEGATIVE).performClick();
        app.settle();
        assertEquals(Arrays.asList(1L), AppHarness.playlistMembers("Mix"));
        assertEquals(Arrays.asList("Mix"), AppHarness.titles(list));

        delete(list, "Mix").getButton(BUTTON_POSITIVE).performClick();
        app.settle();
        assertNull(AppHarness.playlistMembers("Mix"));
        // Without playlists the page shows its empty view with the "No Playlists" text.
        View page = app.page(library, 4).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_empty).getVisibility());
        assertEquals("No Playlists", ((TextView) page.findViewById(R.id.text_empty_view)).getText().toString());
    }

    @Test
    public void songMenuCreatesAPlaylistAddsToOneAndAddsToNowPlaying() {
        SongAndCats library = app.startLibrary();
        app.songMenu(library, "Delta", "Create playlist");
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name is typed with spaces around it and found afterwards as "Road", so it is saved
        // trimmed.
        AppHarness.find(name.getWindow().getDecorView(), EditText.class).setText(" Road ");
        name.getButton(BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        // The new playlist holds Delta alone, id 4.
        assertEquals(Arrays.asList(4L), AppHarness.playlistMembers("Road"));

        // A song added goes to the end of the playlist.
        app.songMenu(library, "Alpha", "Add to playlist");
        app.tapEntry("Road");
        assertEquals("Added successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(4L, 1L), AppHarness.playlistMembers("Road"));

        app.songMenu(library, "Gamma", "Add to now playing");
        assertEquals("Added successfully", ShadowToast.getTextOfLatestToast());
        // Add to now playing appends Gamma as the last queue entry.
        assertEquals("Gamma", AppState.songs.get(AppState.songs.size() - 1).getTitle());
    }

    @Test
    public void songMenuRefusesASongAlreadyInThePlaylistOrInNowPlaying() {
        AppHarness.addPlaylist("Road", 1);
        SongAndCats library = app.startLibrary();
        app.songMenu(library, "Alpha", "Add to playlist");
        app.tapEntry("Road");
        // Alpha, id 1, is already in Road, so the members stay [1].
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1L), AppHarness.playlistMembers("Road"));

        app.songMenu(library, "Beta", "Add to now playing");
        // The second add of the same song is refused, leaving one song in the queue.
        app.songMenu(library, "Beta", "Add to now playing");
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppState.songs.size());
    }

    private AlertDialog delete(RecyclerView list, String playlist) {
        // Clicks the row's delete button and returns the confirmation dialog, which must be
        // showing.
        AppHarness.row(list, playlist).findViewById(R.id.delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        return ask;
    }

    private static String count(RecyclerView list, String playlist) {
        // The song count text sits in the row's artist_name view.
        return ((TextView) AppHarness.row(list, playlist).findViewById(R.id.artist_name)).getText().toString();
    }
}
