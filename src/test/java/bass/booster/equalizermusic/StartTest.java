package bass.booster.equalizermusic;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsServiceAndOpensLibrary() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
        main.findViewById(R.id.open_library).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SongAndCats library = Robolectric.buildActivity(SongAndCats.class, open).setup().get();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = library.findViewById(R.id.tabs);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Songs", tabs.getTabAt(0).getText());
    }
}
