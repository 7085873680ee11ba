package bass.booster.equalizermusic;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import device.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with the MediaStore stand-in holding the test's library, and
 * runs its background tasks to the end.
 */
public class AppHarness {

    /** path, title, artist, album, genre, duration in ms. */
    public static final String LIBRARY = ""
            + "/music/rock/alpha.mp3\tAlpha\tAnn\tFirst\tRock\t3000\n"
            + "/music/rock/beta.MP3\tBeta\tAnn\tFirst\tRock\t4000\n"
            + "/music/jazz/gamma.ogg\tGamma\tCal\tSecond\tJazz\t5000\n"
            + "/music/jazz/delta.wav\tDelta\tCal\tSecond\tJazz\t6000\n"
            + "/music/jazz/omega.flac\tOmega\tCal\tSecond\tJazz\t7000\n";

    private final PausedExecutorService executor = new PausedExecutorService();
    public MusicService service;

    public AppHarness() {
        this(LIBRARY);
    }

    public AppHarness(String library) {
        AppState.songs = new ArrayList<>();
        AppState.playlistSongs = null;
        AppState.playSource = -1;
        AppState.isMuted = false;
        AppState.musicService = null;
        MusicService.currentIndex = 0;
        MusicService.playbackState = MusicService.PlaybackState.idle;
        MusicService.playbackUri = null;
        MusicService.isShuffle = false;
        MusicService.isRepeat = false;
        MusicService.isActive = false;
        ShadowPausedAsyncTask.overrideExecutor(executor);
        MediaStoreProvider.install(library);
    }

    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher starts the service; its button opens the library. */
    public SongAndCats startLibrary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        main.findViewById(R.id.open_library).performClick();
        SongAndCats library = Robolectric.buildActivity(SongAndCats.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return library;
    }

    /** Opens the activity that the given one started last. */
    public SecondActivity openStarted(android.app.Activity from) {
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return second;
    }

    public void selectTab(SongAndCats library, int page) {
        ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(page).select();
        settle();
    }

    public ItemFragment page(SongAndCats library, int page) {
        ViewPager pager = library.findViewById(R.id.container);
        return (ItemFragment) ((CachedFragmentPagerAdapter) pager.getAdapter()).getCachedFragment(page);
    }

    public RecyclerView list(SongAndCats library, int page) {
        return page(library, page).getView().findViewById(R.id.list);
    }

    /** The first text of each row, in order. */
    public static List<String> titles(RecyclerView list) {
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(firstText(list.getChildAt(i)));
        return titles;
    }

    /** The row whose first text is the given one. */
    public static View row(RecyclerView list, String title) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(firstText(list.getChildAt(i))))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static String firstText(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null)
                    return text;
            }
        return null;
    }
}
