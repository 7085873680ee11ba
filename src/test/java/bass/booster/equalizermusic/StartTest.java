/*
 * Starts the library through the harness and checks its seven tab titles in order and the Songs
 * tab rows. It also checks that both back and the toolbar's first child start MainActivity.
 */
package bass.booster.equalizermusic;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheLibraryWithSevenTabsAndBackReturnsToIt() {
        AppHarness app = new AppHarness();
        SongAndCats library = app.startLibrary();
        TabLayout tabs = library.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // Tab labels in position order.
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Genres", "Playlists", "Now playing", "Folders"), titles);
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), AppHarness.titles(app.list(library, 0)));

        // Back is expected to start MainActivity, read from the shadow's next started activity.
        library.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) library.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so this check sees only the start
        // caused by the toolbar click.
        assertEquals(MainActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
