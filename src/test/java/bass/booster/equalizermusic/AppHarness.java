/*
 * Drives the app's real launcher, library, category screens and service under Robolectric, against
 * a MediaStoreProvider subclass loaded from a tab-separated library. The constructor first resets
 * the shared static state. A test makes one harness per library and calls startLibrary to reach
 * the tabs. It then clicks through with open, selectTab and the row helpers, calling settle after
 * each step so that queued AsyncTasks and main-looper messages have all run. Static helpers find
 * rows by their first text and tap entries in the newest window. addPlaylist and playlistMembers
 * write and read MediaStore playlists directly, and openCursors checks that queried cursors were
 * closed.
 */
package bass.booster.equalizermusic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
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

    /**
     * The constructor routes AsyncTasks here, and they run only when settle drains it, so a test
     * decides when background loading finishes.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Set by startLibrary and null until then; playing() reads the player inside it.
     */
    public MusicService service;

    public AppHarness() {
        // The default library has five songs in two albums, two artists, two genres and two
        // folders.
        this(LIBRARY);
    }

    public AppHarness(String library) {
        // These statics outlive any single activity or service, so the fields that the screens and
        // MusicService share are reset here, and the queue gets a fresh list rather than a cleared
        // one.
        AppState.songs = new ArrayList<>();
        AppState.playlistSongs = null;
        AppState.playSource = -1;
        AppState.playlistChanged = false;
        AppState.musicService = null;
        MusicService.currentIndex = 0;
        MusicService.playbackState = MusicService.PlaybackState.idle;
        MusicService.playbackUri = null;
        MusicService.isShuffle = false;
        MusicService.isRepeat = false;
        MusicService.isActive = false;
        // Sends AsyncTasks to the paused executor instead of running them at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // cursors is static, so cursors left from an earlier harness would otherwise count toward
        // openCursors.
        CursorKeepingStore.cursors.clear();
        // Registers the provider under the media authority that MediaStore URIs use, then hands it
        // the library text.
        Robolectric.setupContentProvider(CursorKeepingStore.class, "media").load(library);
    }

    /** The MediaStore stand-in, keeping each cursor that it hands out. */
    public static class CursorKeepingStore extends MediaStoreProvider {
        /**
         * Static so that openCursors can read it without a harness; every AppHarness constructor
         * empties it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The parent answers the query, and the cursor is recorded before it is returned; the
            // caller still owns the cursor and must close it.
            Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    /** How many cursors that MediaStore handed out are still open. */
    public static int openCursors() {
        // Counts each recorded cursor not yet closed, whether the app or a test helper opened it;
        // playlistMembers closes its own, so a nonzero count points at the screens.
        int open = 0;
        for (Cursor cursor : CursorKeepingStore.cursors)
            if (!cursor.isClosed())
                open++;
        return open;
    }

    /**
     * Idles the main looper, then runs every queued AsyncTask; a task's result posted to the main
     * looper can queue another task, so the pair repeats until a round runs none.
     */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher starts the service; its button opens the library. */
    public SongAndCats startLibrary() {
        // setup() runs create, start and resume, so onCreate has already asked for MusicService.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records startService calls instead of running them, so the recorded intent
        // is checked to name MusicService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null || !started.getComponent().getClassName().equals(MusicService.class.getName()))
            throw new AssertionError("the launcher started no music service");
        // The service is built by hand from that intent; create() runs onCreate, which sets
        // AppState.musicService, so tapping a song can reach the player.
        service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        main.findViewById(R.id.open_library).performClick();
        // The click only records an intent; the library activity is built from it and set up, then
        // settle lets its lists load.
        SongAndCats library = Robolectric.buildActivity(SongAndCats.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return library;
    }

    /** Opens the row of the tab's list and returns the category screen it starts. */
    public SecondActivity open(SongAndCats library, int tab, String name) {
        // Selects the tab first so that page's list is loaded before the row is looked up.
        selectTab(library, tab);
        row(list(library, tab), name).performClick();
        return openStarted(library);
    }

    /** The song list of a category screen. */
    public static RecyclerView list(SecondActivity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /** Opens the activity that the given one started last. */
    public SecondActivity openStarted(android.app.Activity from) {
        // getNextStartedActivity takes the intent off the recorded queue, so each started activity
        // can be opened only once.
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
        // Reads the fragment that the pager's adapter cached for that position; the page must
        // already have been created, as selectTab does.
        return (ItemFragment) ((CachedFragmentPagerAdapter) pager.getAdapter()).getCachedFragment(page);
    }

    public RecyclerView list(SongAndCats library, int page) {
        return page(library, page).getView().findViewById(R.id.list);
    }

    /** The first text of each row, in order. */
    public static List<String> titles(RecyclerView list) {
        // RecyclerView creates row views only on layout, so the list is measured and laid out
        // before its children are read; only rows attached within the 480 by 4000 pixel area are
        // counted.
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(firstText(list.getChildAt(i)));
        return titles;
    }

    /** The row whose first text is the given one. */
    public static View row(RecyclerView list, String title) {
        // A row matches by the first text found depth-first, for example a song row's title; a row
        // with no text never matches.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(firstText(list.getChildAt(i))))
                return list.getChildAt(i);
        // On a miss, the failure message lists the titles that were present.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static void layout(RecyclerView list) {
        // Exact measure specs fix the size at 480 by 4000 pixels, whatever the parent would allow.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static String firstText(View view) {
        // Depth-first: a TextView answers with its text, even when empty; a ViewGroup answers with
        // its first child answer that is not null; any other view answers null.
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

    /** Opens the song menu of a row of the Songs tab and taps one of its entries. */
    public void songMenu(SongAndCats library, String song, String entry) {
        // The row's more view opens the song's menu, and settle lets the menu window appear before
        // tapEntry looks for it.
        row(list(library, 0), song).findViewById(R.id.more).performClick();
        settle();
        tapEntry(entry);
    }

    /** Taps the entry with the given text in the list of the newest window (popup menu, dialog). */
    public void tapEntry(String text) {
        // Windows are listed oldest first, so the search runs from the end to reach a popup or
        // dialog before the activity under it.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int w = windows.size() - 1; w >= 0; w--)
            if (tapEntry(windows.get(w), text)) {
                settle();
                return;
            }
        throw new AssertionError("no list entry " + text);
    }

    private static boolean tapEntry(View view, String text) {
        // Items match through String.valueOf, so an entry's toString must equal the text.
        // performItemClick is true only when an item click listener ran, and false lets the search
        // go on through other branches and windows.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++)
                if (text.equals(String.valueOf(list.getItemAtPosition(i))))
                    return list.performItemClick(null, i, list.getItemIdAtPosition(i));
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapEntry(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** An item of the library's toolbar menu (R.id.shuffle, R.id.repeat). */
    public static MenuItem menuItem(SongAndCats library, int id) {
        return ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    public void tapMenu(SongAndCats library, int id) {
        // Calls onOptionsItemSelected directly instead of clicking the toolbar, then settles for
        // any work that the item starts.
        library.onOptionsItemSelected(menuItem(library, id));
        settle();
    }

    /** The first view of the given class in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts as a match; the method returns null when no view in the tree has
        // the type.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether the service's player is playing. */
    public boolean playing() {
        try {
            // player is private to MusicService, so reflection reads it; if the field is renamed,
            // the test fails with an AssertionError.
            java.lang.reflect.Field f = MusicService.class.getDeclaredField("player");
            f.setAccessible(true);
            return ((MediaPlayer) f.get(service)).isPlaying();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates a playlist in MediaStore holding the given audio ids in order; returns its id. */
    public static long addPlaylist(String name, long... audioIds) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        // insert returns the new playlist's URI, whose last segment is its id; the Members URI
        // needs that id.
        long id = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
        // Each id gets its index as PLAY_ORDER: addPlaylist("Mix", 1, 3) stores audio 1 at order 0
        // and audio 3 at order 1.
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues m = new ContentValues();
            m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), m);
        }
        return id;
    }

    /** The audio ids in MediaStore's playlist of that name (the first one), in play order; null if none. */
    public static List<Long> playlistMembers(String name) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Sorting by _id picks the playlist created first when two share a name;
        // try-with-resources closes both cursors, so they never count in openCursors.
        try (Cursor p = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                MediaStore.Audio.Playlists.NAME + " = ?", new String[]{name}, "_id")) {
            // null means no playlist has that name; a playlist with no members gives an empty
            // list.
            if (!p.moveToFirst())
                return null;
            Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", p.getLong(0));
            List<Long> ids = new ArrayList<>();
            try (Cursor c = resolver.query(members, new String[]{"audio_id"}, null, null, null)) {
                while (c.moveToNext())
                    ids.add(c.getLong(0));
            }
            return ids;
        }
    }
}
