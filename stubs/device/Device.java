// Stands in for the Android device/host: runs the app under Robolectric as Android would. It fills
// the MediaStore stand-in from a library file, starts the launcher activity, creates the services
// and activities the app asks for, plays the steps and prints what the screen shows after each one
// (activity stack and title, tabs, list rows with '>' on the highlighted one, texts, dialog or
// popup, new toast, player). At the end it saves the screen as target/screen.png if it can render.
// Start it with
//   mvn -q test -Dtest=Device -Dlibrary=stubs/sample-library.tsv -Dsteps='tap Open library; tap Albums'
// (-Dlibrary defaults to stubs/sample-library.tsv). Steps, separated by ';':
//   tap TEXT     click what shows TEXT: a list row, tab, button, or dialog or popup item
//   button TEXT  click the button (id more or delete) of the list row showing TEXT
//   menu TITLE   choose the options menu item with that title, or the showing popup's item
//   type TEXT    type into the showing dialog's text field, else into the search view
//   back         press back (closes a showing dialog or popup first)
//   wait N       let N seconds pass, so playback advances
// TEXT matches a text that equals it, else the first one containing it, ignoring case. A failed
// step stops the run and fails it.
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bass.booster.equalizermusic.AppState;
import bass.booster.equalizermusic.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")  // a phone screen; Robolectric's default is 320x470dp
public class Device {

    private final PausedExecutorService executor = new PausedExecutorService();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int toasts;
    private int startId;

    @Test
    public void run() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        CloseGuard.setEnabled(false);  // leak reports belong in a device's log, not on its screen
        String step = "start";
        try {
            MediaStoreProvider.install(System.getProperty("library", "stubs/sample-library.tsv"));
            app = RuntimeEnvironment.getApplication();
            startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            afterStep(step);
            for (String s : System.getProperty("steps", "").split(";")) {
                step = s.trim();
                if (step.isEmpty()) continue;
                if (stack.isEmpty()) throw new AssertionError("the app has closed");
                perform(step);
                afterStep(step);
            }
        } catch (Throwable t) {
            System.out.println("== " + step + "\n!! step failed: " + t);
            throw new AssertionError("step failed: " + step, t);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        screenshot();
    }

    private void perform(String step) throws Exception {
        String verb = step.split("\\s+", 2)[0];
        String arg = step.substring(verb.length()).trim();
        switch (verb) {
            case "tap": tap(arg); break;
            case "button": button(arg); break;
            case "menu": menu(arg); break;
            case "type": type(arg); break;
            case "back": back(); break;
            case "wait":
                for (int i = 0; i < Double.parseDouble(arg) * 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                }
                break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private void afterStep(String step) throws Exception {
        settle();
        launch();
        settle();
        print(step);
    }

    /** Runs queued background tasks and main-looper messages until nothing is left. */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000; i++) {
            looper.idle();
            if (executor.runAll() == 0 && looper.isIdle()) return;
        }
    }

    /** Does Android's part: starts the services and activities the app asked for; drops finished activities. */
    private void launch() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) services.put(cls, c = Robolectric.buildService(cls, i).create());
            c.withIntent(i).startCommand(0, ++startId);
            settle();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            startActivity(i);
            settle();
        }
        for (int n = stack.size() - 1; n >= 0; n--) {
            ActivityController<? extends Activity> c = stack.get(n);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = n == stack.size() - 1;
            stack.remove(n);
            if (wasTop) c.pause();
            if (wasTop && !stack.isEmpty()) top().restart().start().resume().visible();
            c.stop().destroy();
            settle();
        }
    }

    private void startActivity(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : top();
        if (previous != null) previous.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());  // a new instance: the standard launch mode
        if (previous != null) previous.stop();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    // ---- steps ----

    private void tap(String text) {
        List<Object[]> targets = new ArrayList<>();
        collect(topWindow(), targets);
        ((Runnable) find(targets, text, 1)).run();
    }

    private void button(String text) {
        List<Object[]> rows = new ArrayList<>();
        collect(topWindow(), rows);
        View row = (View) find(rows, text, 2);
        for (String name : new String[] {"more", "delete"}) {
            View b = row.findViewById(id(name));
            if (b != null && b.isShown()) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("the row showing '" + text + "' has no more/delete button");
    }

    private void menu(String title) {
        View window = topWindow();
        if (window != decor()) {  // a popup menu or a dialog: its items
            tap(title);
            return;
        }
        Toolbar toolbar = first(window, Toolbar.class);
        if (toolbar == null) throw new AssertionError("no toolbar with an options menu");
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no menu item '" + title + "'");
    }

    private void type(String text) {
        View window = topWindow();
        EditText edit = first(window, EditText.class);
        if (window != decor() && edit != null) {
            edit.setText(text);
            return;
        }
        SearchView search = first(window, SearchView.class);
        if (search == null) throw new AssertionError("no text field or search view on screen");
        search.setIconified(false);
        search.setQuery(text, false);
    }

    private void back() {
        View window = topWindow();
        if (window != decor()) {  // a dialog or popup: it gets the key, as on Android
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            top().get().onBackPressed();
        }
    }

    // ---- looking at the screen ----

    private View decor() {
        return top().get().getWindow().getDecorView();
    }

    /** The top window: a showing dialog or popup above the current activity, else the activity's. */
    @SuppressWarnings("unchecked")
    private View topWindow() {
        View decor = decor();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
            for (int i = roots.size() - 1; i >= 0; i--) {
                View root = roots.get(i);
                if (root == decor) return decor;
                boolean activity = false;
                for (ActivityController<? extends Activity> c : stack) activity |= c.get().getWindow().getDecorView() == root;
                if (!activity && root.isShown()) return root;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return decor;
    }

    private static boolean onScreen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** Collects what can be tapped, in screen order: {label, action, row or null}. */
    private static void collect(View v, List<Object[]> out) {
        if (!onScreen(v)) return;
        if (v instanceof TabLayout) {
            TabLayout tabs = (TabLayout) v;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                int p = i;
                ViewPager pager = first(v.getRootView(), ViewPager.class);
                Runnable select = () -> {
                    // The pager's own smooth scroll needs drawn frames, which Robolectric does not
                    // draw: the page turns at once, as on a device with animations off.
                    if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == tabs.getTabCount()) {
                        pager.setCurrentItem(p, false);
                    }
                    tab.select();
                };
                out.add(new Object[] {String.valueOf(tab.getText()), select, null});
            }
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                int p = i;
                Runnable click = () -> list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
                out.add(new Object[] {String.valueOf(list.getItemAtPosition(i)), click, null});
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            View row = row(v);
            View target = row;
            for (View p = v; target == null && p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isClickable()) target = p;
            }
            View clicked = target;
            Runnable click = () -> {
                if (clicked == null) throw new AssertionError("nothing to click at '" + ((TextView) v).getText() + "'");
                clicked.performClick();
            };
            out.add(new Object[] {((TextView) v).getText().toString(), click, row});
        }
    }

    /** The RecyclerView row (its direct child) that holds v, or null. */
    private static View row(View v) {
        while (v != null && v.getParent() instanceof View) {
            if (v.getParent() instanceof RecyclerView) return v;
            v = (View) v.getParent();
        }
        return null;
    }

    /** The target whose label equals text, else the first that contains it (ignoring case). */
    private static Object find(List<Object[]> targets, String text, int field) {
        for (Object[] t : targets) if (t[field] != null && t[0].equals(text)) return t[field];
        for (Object[] t : targets) {
            if (t[field] != null && ((String) t[0]).toLowerCase().contains(text.toLowerCase())) return t[field];
        }
        List<Object> labels = new ArrayList<>();
        for (Object[] t : targets) if (t[field] != null) labels.add(t[0]);
        throw new AssertionError("nothing on screen shows '" + text + "'; there are: " + labels);
    }

    private static <T extends View> T first(View v, Class<T> cls) {
        if (!v.isShown()) return null;
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- printing ----

    private void print(String step) throws Exception {
        StringBuilder out = new StringBuilder("== ").append(step).append('\n');
        if (stack.isEmpty()) {
            System.out.print(out.append("(the app has closed)\n"));
            return;
        }
        Activity activity = top().get();
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        for (ActivityController<? extends Activity> c : stack) {
            out.append(c == top() ? "" : c.get().getClass().getSimpleName() + " > ");
        }
        out.append(activity.getClass().getSimpleName()).append(" \"").append(title).append("\"\n");
        View decor = decor();
        TabLayout tabs = decor.findViewById(id("tabs"));
        if (tabs != null && tabs.isShown()) {
            out.append("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                String t = String.valueOf(tabs.getTabAt(i).getText());
                out.append(' ').append(i == tabs.getSelectedTabPosition() ? "[" + t + "]" : t);
            }
            out.append('\n');
        }
        screen(decor, out);
        View window = topWindow();
        if (window != decor) {
            List<String> parts = new ArrayList<>();
            texts(window, parts);
            out.append(window.getClass().getName().contains("Popup") ? "popup: " : "dialog: ").append(String.join(" | ", parts)).append('\n');
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        out.append("player: ").append(MusicService.playbackState).append(' ').append(MusicService.playbackUri);
        if (AppState.musicService != null) {
            Field f = MusicService.class.getDeclaredField("player");
            f.setAccessible(true);
            MediaPlayer player = (MediaPlayer) f.get(AppState.musicService);
            ShadowMediaPlayer shadow = shadowOf(player);
            out.append(" (").append(shadow.getState());
            if (player.isPlaying()) out.append(", playing ").append(time(shadow.getCurrentPositionRaw())).append(" of ").append(time(shadow.getDurationRaw()));
            out.append(')');
        }
        System.out.println(out);
    }

    /** The rows of the on-screen lists, the empty-state text and a snackbar. */
    private void screen(View v, StringBuilder out) {
        if (!onScreen(v)) return;
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                List<String> line = new ArrayList<>();
                texts(row, line);
                TextView first = first(row, TextView.class);
                boolean highlighted = first != null && first.getCurrentTextColor() != Color.WHITE;
                out.append(highlighted ? "> " : "  ").append(String.join(" | ", line)).append('\n');
            }
            int more = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - list.getChildCount();
            if (more > 0) out.append("  (").append(more).append(" more rows below)\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) screen(((ViewGroup) v).getChildAt(i), out);
        } else if (v instanceof TextView && !(v instanceof Button) && row(v) == null && isContent(v)) {
            String kind = v.getId() == id("snackbar_text") ? "snackbar: " : "text: ";
            if (((TextView) v).getText().length() > 0) out.append(kind).append(((TextView) v).getText()).append('\n');
        } else if (v instanceof Button && isContent(v)) {
            out.append("button: [").append(((Button) v).getText()).append("]\n");
        }
    }

    /** True for views in the content area (not the toolbar or tab strip). */
    private static boolean isContent(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p instanceof Toolbar || p instanceof TabLayout) return false;
        }
        return true;
    }

    /** Adds the texts of v's visible text views, list items and buttons. */
    private static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) items.add(String.valueOf(list.getItemAtPosition(i)));
            out.add("items: " + (items.isEmpty() ? "(none)" : String.join(", ", items)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        } else if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText)) {
            CharSequence t = ((TextView) v).getText();
            out.add(v instanceof Button ? "[" + t + "]" : v instanceof EditText ? "edit \"" + t + "\"" : t.toString());
        }
    }

    /** An id of the app's resources (which include the support libraries'). */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static String time(int ms) {
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** Saves the last screen as target/screen.png, if this machine can render. */
    private void screenshot() {
        if (stack.isEmpty()) return;
        try {
            View decor = decor();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            View window = topWindow();
            if (window != decor) {  // a dialog or popup, drawn centred over the screen
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            File file = new File("target/screen.png");
            try (OutputStream os = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } catch (Throwable ignored) {
            // no rendering here
        }
    }
}
