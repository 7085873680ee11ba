/*
 * Exercises SecondActivity through AppHarness. The tests cover adding a song from its menu to an
 * existing or a newly created playlist, removing a playlist song by swiping and dismissing the
 * snackbar, the empty view, and the row colour before anything plays. The field initializer gives
 * each test a fresh harness, so playlists added before startLibrary are already present when the
 * tabs load.
 */
package bass.booster.equalizermusic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import bass.booster.equalizermusic.adapter.SongListAdapter;

import static bass.booster.equalizermusic.AppHarness.list;
import static bass.booster.equalizermusic.AppHarness.row;
import static bass.booster.equalizermusic.AppHarness.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category screen (SecondActivity) opened from the library's tabs. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest {

    private final AppHarness app = new AppHarness();

    @Test
    public void songMenuAddsToAChosenPlaylistOrCreatesOne() {
        // The playlists exist before the library starts, so the song's menu can list them.
        AppHarness.addPlaylist("Mix");
        AppHarness.addPlaylist("Road");
        SecondActivity album = app.open(app.startLibrary(), 1, "First");

        // Beta is taken as audio id 2, the second row of LIBRARY, so only Road should gain 2 while
        // Mix stays empty.
        row(list(album), "Beta").findViewById(R.id.more).performClick();
        app.tapEntry("Road");
        assertEquals(Collections.singletonList(2L), AppHarness.playlistMembers("Road"));
        assertEquals(Collections.emptyList(), AppHarness.playlistMembers("Mix"));

        row(list(album), "Alpha").findViewById(R.id.more).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        Dialog create = ShadowDialog.getLatestDialog();
        AppHarness.find(create.getWindow().getDecorView(), EditText.class).setText("New");
        ((AlertDialog) create).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(Collections.singletonList(1L), AppHarness.playlistMembers("New"));
        // Every cursor that the app and the helpers opened, including those behind both dialogs,
        // must be closed by now.
        assertEquals(0, AppHarness.openCursors());
    }

    @Test
    public void swipeConfirmedRemovesTheSongFromThePlaylistAndAnEmptyOneSaysSo() throws Exception {
        AppHarness.addPlaylist("Mix", 1, 3);
        AppHarness.addPlaylist("Zero");
        SongAndCats library = app.startLibrary();
        SecondActivity playlist = app.open(library, 4, "Mix");
        RecyclerView songs = list(playlist);
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(songs));
        assertEquals(0, AppHarness.openCursors());

        SongListAdapter adapter = (SongListAdapter) songs.getAdapter();
        // Calls the swipe callback directly with the first row's holder instead of simulating a
        // drag.
        adapter.onItemSwiped(0, songs.findViewHolderForAdapterPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        // snackbar is private in SongListAdapter; dismissing it ends the undo window, and idling a
        // second lets the removal reach MediaStore.
        Field field = SongListAdapter.class.getDeclaredField("snackbar");
        field.setAccessible(true);
        ((Snackbar) field.get(adapter)).dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Mix held 1 and 3, so removing Alpha (1) leaves only Gamma (3), and
        // SecondActivity.onItemRemoved raises playlistChanged.
        assertEquals(Collections.singletonList(3L), AppHarness.playlistMembers("Mix"));
        assertTrue(AppState.playlistChanged);
        assertEquals(Arrays.asList("Gamma"), titles(songs));

        assertEquals(View.GONE, playlist.findViewById(R.id.empty_view).getVisibility());
        // Zero has no members, so its screen gets onListEmpty and shows the view that stays hidden
        // on Mix.
        assertEquals(View.VISIBLE, app.open(library, 4, "Zero").findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void albumOpenedBeforeAnythingPlayedShowsItsSongsUnhighlighted() {
        SecondActivity album = app.open(app.startLibrary(), 1, "Second");
        // Omega is not listed in Second, and Delta comes before Gamma although LIBRARY lists Gamma
        // first, so titles are sorted.
        assertEquals(Arrays.asList("Delta", "Gamma"), titles(list(album)));
        // With nothing played yet, rows keep white title text.
        assertEquals(Color.WHITE, ((TextView) row(list(album), "Delta").findViewById(R.id.litem1)).getCurrentTextColor());
    }
}
