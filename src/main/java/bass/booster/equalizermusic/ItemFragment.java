/*
 * Shows one tab of a music library in a RecyclerView, chosen by an integer type passed through
 * newInstance: all songs, albums, artists, genres, playlists, the now playing queue, or folders
 * (type 6). onCreate reads the song list and type from the arguments, and onCreateView binds the
 * views and calls loadCategory. loadCategory either shows data already in memory or queries
 * MediaStore on an AsyncTask and hands the result to one of the show methods. Each show method
 * installs a matching adapter or swaps to an empty-state layout, and the update methods later
 * replace that adapter's data by casting to the class the show method installed. The host activity
 * must implement PlayerActionListener, which every adapter receives.
 */
package bass.booster.equalizermusic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bass.booster.equalizermusic.adapter.AlbumAdapter;
import bass.booster.equalizermusic.adapter.AlbumGridAdapter;
import bass.booster.equalizermusic.adapter.FolderAdapter;
import bass.booster.equalizermusic.adapter.NowPlayingAdapter;
import bass.booster.equalizermusic.adapter.PlaylistAdapter;
import bass.booster.equalizermusic.adapter.SongAdapter;
import bass.booster.equalizermusic.callbacks.DragStartListener;
import bass.booster.equalizermusic.callbacks.PlayerActionListener;
import bass.booster.equalizermusic.callbacks.TouchCallback;
import bass.booster.equalizermusic.model.Album;
import bass.booster.equalizermusic.model.Album2;
import bass.booster.equalizermusic.model.Folder;
import bass.booster.equalizermusic.model.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemFragment extends Fragment implements DragStartListener {

    /**
     * Bundle key for the serialized song list; the tab type is stored under the literal key "type"
     * instead.
     */
    private static final String ARG_SONGS = "songs";
    /**
     * Static, so it is shared by every instance; onResume and setUserVisibleHint clear it after
     * refreshing the now playing list.
     */
    static boolean refreshNeeded = false;
    public static boolean isPlaying = false;
    public static final String[] PROJECTION = {"_id", "name", "_data"};
    LinearLayout emptyLayout;
    TextView emptyText;
    ProgressBar progressBar;
    /**
     * Cached lists filled by loadCategory and reused while non-empty; a null or empty cache makes
     * the next load query or group again.
     */
    private ArrayList<Album> albums;
    private ArrayList<Album2> artists;
    private ArrayList<Album> genres;
    private ArrayList<Folder> folders;
    private int columnCount = 1;
    /**
     * These values are the switch labels in loadCategory and the indexes into titleResIds; the
     * folders tab uses the literal 6 and has no constant.
     */
    private final int typeAll = 0;
    private final int typeAlbum = 1;
    private final int typeArtist = 2;
    private final int typeGenre = 3;
    private final int typePlaylist = 4;
    private final int typeNowPlaying = 5;
    private ArrayList<String> seenNames = new ArrayList<>();
    private ArrayList<Song> items;
    /**
     * Filled from the installed PlaylistAdapter by getPlaylists, and kept apart from the lists
     * that loadPlaylists returns.
     */
    private ArrayList<PlaylistItem> playlists = new ArrayList<>();
    private int type;
    private PlayerActionListener listener;
    private ItemTouchHelper touchHelper;
    private RecyclerView recyclerView;
    /**
     * Indexed by the tab type, so the order must match typeAll through the folders type (0 to 6). It
     * supplies the empty-state text, for example type 2 gives "No " plus the artist string.
     */
    private int[] titleResIds = {
            R.string.all,
            R.string.album,
            R.string.artist,
            R.string.genere,
            R.string.playlist,
            R.string.now_playing,
            R.string.folder
    };
    /**
     * Log tag used by most log calls here.
     */
    private final String tag = "ItemFragment";
    // Treats albums with the same name (ignoring case) as equal
    Comparator<Album> albumNameComparator = new Comparator<Album>() {
        @Override
        public int compare(Album first, Album second) {
            return first.getName().equalsIgnoreCase(second.getName()) ? 0 : 1;
        }
    };

    // Mandatory constructor for instantiating the fragment (e.g. upon screen orientation changes).
    public ItemFragment() {
    }

    /**
     * Only stores the arguments; onCreate reads them back, so the song list and type are in place
     * before onCreateView calls loadCategory.
     */
    public static ItemFragment newInstance(ArrayList<Song> songs, int type) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        // onCreate reads the serialized song list back under the same key.
        args.putSerializable(ARG_SONGS, songs);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends a song to a MediaStore playlist unless it is already a member. The first query looks
     * for a row with the same audio id, and any match shows the not added toast and writes
     * nothing; otherwise it inserts a member row at the end and sets AppState.playlistChanged. It
     * is static, so the dialog callback can call it with only a Context.
     */
    public static void addToPlaylist(Context context, long audio_id, int playlist_id) {
        String[] cols = new String[]{"count(*)"};

        ContentResolver resolver = context.getContentResolver();
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
        // The audio id is bound as a selection argument string, so 42 is passed as "42".
        Cursor cur = resolver.query(playlistUri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{audio_id + ""}, null);

        if (cur != null && cur.getCount() != 0) {
            Toast.makeText(context, R.string.not_added, Toast.LENGTH_SHORT).show();
        } else {
            // count(*) returns a single row with the current number of members, which is the play
            // order of the new entry, so it goes to the end of the playlist.
            Cursor c = resolver.query(playlistUri, cols, null, null, null);
            c.moveToFirst();
            // For example, a playlist with three members returns 3 here, and 3 becomes the new
            // row's play order.
            int playOrder = c.getInt(0);
            c.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audio_id);
            Uri uri = resolver.insert(playlistUri, values);
            Log.d("ItemFragment", "Added Playlist Item: " + uri + " for AUDIO_ID " + audio_id + " and PLAYLIST_ID = " + playlist_id);
            Toast.makeText(context, R.string.added_successfully, Toast.LENGTH_SHORT).show();
            assert !AppState.playlistChanged;
            AppState.playlistChanged = true;
        }
        // The duplicate-check cursor is closed here on both branches, after any insert has run.
        if (cur != null) cur.close();
    }

    /**
     * Installs a SongAdapter for a non-empty list, or shows the empty layout with text built from
     * titleResIds[type]; for instance type 0 gives "No " plus the all string. The progress bar is
     * hidden on both paths, and the views are only touched once onCreateView has assigned
     * recyclerView.
     */
    private void showSongs(ArrayList<Song> songs, int type) {
        if (recyclerView != null) {
            if (songs.size() > 0) {
                SongAdapter songAdapter = new SongAdapter(ExampleApplication.getContext(), songs, listener, type);
                recyclerView.setAdapter(songAdapter);
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setText("No " + getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Linear search by exact path equality that returns -1 when no folder matches, so
     * groupByFolder does one scan of the folders built so far for every song.
     */
    private int indexOfFolder(ArrayList<Folder> folders, String file) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPath().equals(file)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like showSongs, but it also attaches an ItemTouchHelper built from TouchCallback and passes
     * this fragment to the adapter as its DragStartListener, so rows can start drags through
     * onStartDrag. A new helper is created and attached each time a non-empty list is shown.
     */
    private void showNowPlaying(ArrayList<Song> songs, int type) {
        if (recyclerView != null) {
            if (songs.size() > 0) {
                NowPlayingAdapter songAdapter = new NowPlayingAdapter(ExampleApplication.getContext(), getActivity(), songs, listener, this, type);
                recyclerView.setAdapter(songAdapter);
                ItemTouchHelper.Callback callback = new TouchCallback(songAdapter, false);
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(recyclerView);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setText("No " + getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the list passed in, not the playlists field; that field is filled separately by
     * getPlaylists.
     */
    private void showPlaylists(ArrayList<PlaylistItem> playlists, int type) {
        if (recyclerView != null) {
            if (playlists.size() > 0) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(ExampleApplication.getContext(), getActivity(), playlists, listener, type);
                recyclerView.setAdapter(playlistAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setText("No " + getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Artists are Album2 items shown through AlbumGridAdapter, unlike albums and genres, which use
     * AlbumAdapter.
     */
    private void showArtists(ArrayList<Album2> artists, int type) {
        if (recyclerView != null) {
            if (artists.size() > 0) {
                AlbumGridAdapter albumAdapter = new AlbumGridAdapter(ExampleApplication.getContext(), artists, listener, type);
                recyclerView.setAdapter(albumAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setText("No " + getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Groups songs by the directory part of their path, keeping folders in first-seen order and
     * songs in input order within each folder. Example: /m/a/x.mp3, /m/b/y.mp3, /m/a/z.mp3 gives
     * folder /m/a holding x and z, then /m/b holding y. Null or empty input gives an empty list.
     */
    private ArrayList<Folder> groupByFolder(ArrayList<Song> songs) {
        ArrayList<Folder> folders = new ArrayList<>();

        if (songs != null && songs.size() != 0) {
            for (Song song : songs) {
                // Each path must contain a slash: lastIndexOf would return -1 and substring(0, -1)
                // would throw.
                int index = song.getPath().lastIndexOf("/");
                String fName = song.getPath().substring(0, index);
                int fIndex = indexOfFolder(folders, fName);

                if (fIndex == -1) {
                    ArrayList<Song> list = new ArrayList<>();
                    list.add(song);
                    Folder f = new Folder(fName, list);
                    folders.add(f);
                } else {
                    folders.get(fIndex).getSongs().add(song);
                }
            }
        }
        return folders;
    }

    /**
     * Same pattern as showSongs, using FolderAdapter over the grouped folders.
     */
    private void showFolders(ArrayList<Folder> folders, int type) {
        if (recyclerView != null) {
            if (folders.size() > 0) {
                FolderAdapter songAdapter = new FolderAdapter(ExampleApplication.getContext(), folders, listener, type);
                recyclerView.setAdapter(songAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setText("No " + getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    /**
     * Shows the list for a tab type. All songs and now playing come from data already in memory
     * and are shown at once. Albums, artists, genres, playlists and folders are built in
     * doInBackground so MediaStore queries stay off the main thread, then shown from onPostExecute
     * on the main thread. A type outside 0 to 6 matches no case and does nothing.
     */
    public void loadCategory(int type) {
        switch (type) {
            case typeAll:
                showSongs(items, type);
                break;
            case typeAlbum:

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // A non-empty cache skips the query, so returning to the tab reuses the
                        // albums loaded the first time.
                        if (albums == null || albums.size() == 0) {
                            albums = loadAlbums();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // The fragment may detach while the task runs; showing is skipped then
                        // because getString and getActivity need an attached fragment.
                        if (isAdded()) {
                            showAlbums(albums, typeAlbum);
                        }
                    }
                }.execute();

                break;
            case typeArtist:

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Same caching rule as albums: the artist query runs only while the cache
                        // is null or empty.
                        if (artists == null || artists.size() == 0) {
                            artists = loadArtists();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (isAdded()) {
                            showArtists(artists, typeArtist);
                        }
                    }
                }.execute();
                break;
            case typeGenre:
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Genres are cached the same way and then shown through showAlbums, since
                        // they are built as Album objects.
                        if (genres == null || genres.size() == 0) {
                            genres = loadGenres();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (isAdded()) {
                            showAlbums(genres, typeGenre);
                        }
                    }
                }.execute();
                break;
            case typePlaylist:

                new AsyncTask<Void, Void, ArrayList<PlaylistItem>>() {
                    @Override
                    protected ArrayList<PlaylistItem> doInBackground(Void... params) {
                        // Playlists are not cached here; every load queries MediaStore again and
                        // passes the result straight to showPlaylists.
                        return loadPlaylists();
                    }

                    @Override
                    protected void onPostExecute(ArrayList<PlaylistItem> playlists) {
                        super.onPostExecute(playlists);
                        if (isAdded()) {
                            showPlaylists(playlists, typePlaylist);
                        }
                    }
                }.execute();
                break;
            case typeNowPlaying:
                // The queue comes from AppState.songs, not from the song list passed in the
                // arguments.
                showNowPlaying(AppState.songs, type);
                break;
            // Type 6 is the folders tab, matching the last entry in titleResIds.
            case 6:
                new AsyncTask<Void, Void, ArrayList<Folder>>() {
                    @Override
                    protected ArrayList<Folder> doInBackground(Void... params) {
                        if (folders == null || folders.size() == 0) {
                            // Folders are grouped from the song list in the arguments, with no
                            // MediaStore query.
                            folders = groupByFolder(items);
                        }
                        return folders;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Folder> folders) {
                        super.onPostExecute(folders);
                        if (isAdded()) {
                            showFolders(folders, 6);
                        }
                    }
                }.execute();
                break;
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is assigned only in showNowPlaying with a non-empty list, so drags
        // start only on the now playing tab.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Lists playlist names in a single-choice dialog with the first row preselected. Tapping a
     * name adds the song with addToPlaylist, and the positive button opens the create playlist
     * dialog instead. loadPlaylists runs on the calling thread here, not on a background task.
     */
    public void showAddToPlaylistDialog(final Song song) {
        final ArrayList<PlaylistItem> playlists = loadPlaylists();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < playlists.size(); i++) {
            names.add(playlists.get(i).getName());
        }

        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
                .setTitle(R.string.choose_one)
                .setSingleChoiceItems(new ArrayAdapter(getActivity(), R.layout.textview, R.id.tv, names), 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.d("ItemFragment", "selected position : " + which);
                        // names was built from playlists in the same order, so which indexes
                        // straight into playlists; the long id is cast to the int that
                        // addToPlaylist takes.
                        ItemFragment.addToPlaylist(getActivity(), song.getId(), (int) playlists.get(which).getId());
                    }
                })
                .setPositiveButton(R.string.create_playlist, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SongAndCats.showCreatePlaylistDialog(getActivity(), song);
                    }
                })
                .show();
    }

    /**
     * Replaces the songs in the installed adapter. If another adapter class is installed, the cast
     * throws ClassCastException, which is caught and printed and leaves the list as it was; the
     * other update methods follow the same pattern.
     */
    public void updateSongs(ArrayList<Song> items) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                ((SongAdapter) recyclerView.getAdapter()).setSongs(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exact, case-sensitive name match used by loadPlaylists to drop repeated names; every entry
     * must have a non-null name.
     */
    boolean containsPlaylist(ArrayList<PlaylistItem> items, String title) {
        for (PlaylistItem item : items) {
            if (item.getName().equals(title)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Album2> getArtists() {
        return artists;
    }

    /**
     * Same cast-and-replace pattern as updateSongs, for the now playing adapter.
     */
    public void updateNowPlaying(ArrayList<Song> items) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                ((NowPlayingAdapter) recyclerView.getAdapter()).setSongs(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for both albums and genres, since both are Album lists; type chooses the empty text and
     * is passed to the adapter. items must be non-null, because its size is logged before anything
     * else.
     */
    public void showAlbums(ArrayList<Album> items, int type) {
        Log.d(tag, "filtered songs list : " + items.size());
        if (recyclerView != null) {
            if (items.size() > 0) {
                AlbumAdapter albumAdapter = new AlbumAdapter(ExampleApplication.getContext(), items, listener, type);
                recyclerView.setAdapter(albumAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setText("No " + getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Case-sensitive, unlike albumNameComparator, so "Live" and "live" count as different names
     * here.
     */
    boolean containsAlbumName(ArrayList<Album> items, String title) {
        for (Album item : items) {
            if (item.getName().equals(title)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Album> getGenres() {
        return genres;
    }

    /**
     * Same cast-and-replace pattern, for AlbumAdapter, which shows both albums and genres.
     */
    public void updateAlbums(ArrayList<Album> items) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                ((AlbumAdapter) recyclerView.getAdapter()).setAlbums(items);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Exact name match used by loadArtists to keep one entry per artist name.
     */
    boolean containsArtist(ArrayList<Album2> items, String title) {
        for (Album2 item : items) {
            if (item.getName().equals(title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the field, copying the installed PlaylistAdapter's items into it only while the
     * field is empty and the playlist adapter is showing. Once filled, later calls return the same
     * list unchanged, even if the adapter's data is replaced afterwards.
     */
    public ArrayList<PlaylistItem> getPlaylists() {
        if (recyclerView != null && recyclerView.getAdapter() != null && playlists.size() == 0) {
            if (recyclerView.getAdapter() instanceof PlaylistAdapter) {
                playlists.addAll(((PlaylistAdapter) recyclerView.getAdapter()).getPlaylists());
            }
        }
        return playlists;
    }

    /**
     * Same cast-and-replace pattern, for the artist grid adapter.
     */
    public void updateArtists(ArrayList<Album2> items) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                ((AlbumGridAdapter) recyclerView.getAdapter()).setAlbums(items);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public ArrayList<Folder> getFolders() {
        return folders;
    }

    /**
     * Same cast-and-replace pattern, for PlaylistAdapter.
     */
    public void updatePlaylists(ArrayList<PlaylistItem> items) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylists(items);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Whatever adapter is installed is told that all of its data changed.
     */
    public void refreshAdapter() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Same cast-and-replace pattern, for FolderAdapter.
     */
    public void updateFolders(ArrayList<Folder> items) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            try {
                ((FolderAdapter) recyclerView.getAdapter()).setFolders(items);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Queries the MediaStore albums table sorted by album name and builds one Album per distinct
     * name, keeping the first row for each name. Each row costs a linear scan of the list so far,
     * so the work grows with the square of the album count.
     */
    public ArrayList<Album> loadAlbums() {
        seenNames.clear();
        ArrayList<Album> albums = new ArrayList<>();

        ContentResolver contentResolver = ExampleApplication.getContext().getContentResolver();
        String[] columnList = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        Cursor musicCursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columnList, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
        // A null cursor or one with no rows gives an empty list.
        if (musicCursor != null && musicCursor.moveToFirst()) {

            int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int numberOfSongsColumn = musicCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
            //add albums to list
            do {
                long albumId = musicCursor.getLong(idColumn);
                String albumName = musicCursor.getString(titleColumn);
                String albumArtist = musicCursor.getString(artistColumn);
                // The song count is kept as a string, which is the form the Album constructor
                // takes here.
                String numberOfSongs = musicCursor.getString(numberOfSongsColumn);
                // The album id is appended as the last path segment of the album art base URI, so
                // each album points to its own art entry.
                String albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();

                // The first row is added directly; every later row is added only if its name is
                // not already in the list.
                if (albums.size() == 0) {
                    albums.add(new Album(albumId, albumName, albumArtist, albumArtUri, numberOfSongs));
                } else {
                    if (!containsAlbumName(albums, albumName)) {
                        albums.add(new Album(albumId, albumName, albumArtist, albumArtUri, numberOfSongs));
                    }
                }
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        return albums;
    }

    /**
     * Builds one Album2 per distinct artist name, with art and a song count taken from a second
     * query per artist. The list is then sorted by name with String.compareTo, which is
     * case-sensitive, so for ASCII names uppercase ones sort before lowercase ones.
     */
    public ArrayList<Album2> loadArtists() {
        ArrayList<Album2> artists = new ArrayList<>();
        ContentResolver contentResolver = ExampleApplication.getContext().getContentResolver();
        String[] columnList = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.ARTIST_KEY,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        Cursor musicCursor = contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columnList, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);


            //add artists to list
            do {
                long artistId = musicCursor.getLong(idColumn);
                String artistTitle = musicCursor.getString(titleColumn);
                // Only rows flagged as music match. For a positive artist id the match is narrowed
                // further to that artist and to paths ending in .mp3; otherwise the whole music
                // table is queried with no arguments.
                String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
                if (artistId > 0) {
                    selection = selection + " and " + MediaStore.Audio.Media.ARTIST_ID + " = ? and " + MediaStore.Audio.Media.DATA + " LIKE ?";
                }
                Log.d("itemFragment", "id is " + artistId);
                Cursor cur = ExampleApplication.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA},
                        selection,
                        artistId > 0 ? new String[]{String.valueOf(artistId), "%.mp3"} : null,
                        null);
                String uri = null;
                String noofsongs = null;
                if (cur != null && cur.moveToFirst()) {
                    // Art comes from the album of the first matching track, and the count is the
                    // number of matching rows, so an artist with five mp3 tracks gets "5". With no
                    // match, both stay null and the artist is still added.
                    long albumId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
                    noofsongs = String.valueOf(cur.getCount());
                }
                if (cur != null) cur.close();

                if (artists.size() == 0) {
                    artists.add(new Album2(artistId, artistTitle, uri, noofsongs));
                } else {
                    if (!containsArtist(artists, artistTitle)) {
                        artists.add(new Album2(artistId, artistTitle, uri, noofsongs));
                    }
                }
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        // Sorting happens after duplicates are removed, so each name appears once in the sorted
        // result.
        Collections.sort(artists, new Comparator<Album2>() {
            public int compare(Album2 a, Album2 b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return artists;
    }

    /**
     * Genres are built as Album objects through the four-argument constructor, so showAlbums and
     * AlbumAdapter can list them. For each genre a members query picks files ending in .mp3, .wmv
     * or .ogg; the first member's album gives the art and the row count gives the number. A genre
     * with no such members gets null art and count but is still added.
     */
    public ArrayList<Album> loadGenres() {
        seenNames.clear();
        ArrayList<Album> genres = new ArrayList<>();

        ContentResolver contentResolver = ExampleApplication.getContext().getContentResolver();

        String _id = MediaStore.Audio.Genres._ID;
        String _gen = MediaStore.Audio.Genres.NAME;
        String columns[] = {_id, _gen, _gen, _gen, _gen};


        final Cursor genrecursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, columns, null, null, _gen + " ASC");

        if (genrecursor != null && genrecursor.moveToFirst()) {

            int id = genrecursor.getColumnIndex(_id);
            int title = genrecursor.getColumnIndex(_gen);


            do {
                long thisId = genrecursor.getLong(id);
                String thisTitle = genrecursor.getString(title);

                String num = null;
                String thisPath = null;

                Uri contentUri = MediaStore.Audio.Genres.Members.getContentUri("external", thisId);
                String[] projection = new String[]{
                        MediaStore.Audio.Genres.Members.ALBUM_ID,
                        MediaStore.Audio.Genres.Members.DATA
                };
                // Three LIKE clauses joined by or, each bound in order to one pattern in
                // selectionArgs.
                String selection = MediaStore.Audio.Genres.Members.DATA + " LIKE ? or " + MediaStore.Audio.Genres.Members.DATA + " LIKE ? or " + MediaStore.Audio.Genres.Members.DATA + " LIKE ? ";
                String[] selectionArgs = new String[]{"%.mp3","%.wmv","%.ogg"};
                Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID));
                    thisPath = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();

                    num = String.valueOf(cursor.getCount());
                }
                if (cursor != null) cursor.close();

                if (genres.size() == 0) {
                    genres.add(new Album(thisId, thisTitle, thisPath, num));
                } else {
                    if (!containsAlbumName(genres, thisTitle)) {
                        genres.add(new Album(thisId, thisTitle, thisPath, num));
                    }
                }

            } while (genrecursor.moveToNext());
        }
        if (genrecursor != null) genrecursor.close();

        return genres;
    }

    /**
     * Same shape as loadGenres, over playlists instead: one members query per playlist for art and
     * count, with repeated names dropped through containsPlaylist. Nothing is cached, so each call
     * queries MediaStore again.
     */
    public ArrayList<PlaylistItem> loadPlaylists() {
        ArrayList<PlaylistItem> playlists = new ArrayList<>();

        ContentResolver contentResolver = ExampleApplication.getContext().getContentResolver();

        String _id = MediaStore.Audio.Playlists._ID;
        String _gen = MediaStore.Audio.Playlists.NAME;
        String columns[] = {_id, _gen, _gen, _gen, _gen};


        final Cursor playlistCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, _gen + " ASC");

        if (playlistCursor != null && playlistCursor.moveToFirst()) {

            int id = playlistCursor.getColumnIndex(_id);
            int title = playlistCursor.getColumnIndex(_gen);


            do {
                long thisId = playlistCursor.getLong(id);
                String thisTitle = playlistCursor.getString(title);

                String num = null;
                String thisPath = null;

                Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", thisId);
                String[] projection = new String[]{
                        MediaStore.Audio.Playlists.Members.ALBUM_ID,
                        MediaStore.Audio.Playlists.Members.DATA
                };
                String selection = MediaStore.Audio.Playlists.Members.DATA + " LIKE ? or " + MediaStore.Audio.Playlists.Members.DATA + " LIKE ? or " + MediaStore.Audio.Playlists.Members.DATA + " LIKE ?";
                String[] selectionArgs = new String[]{"%.mp3","%.wmv","%.ogg"};
                Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
                Log.d(tag, "cursor count : " + cursor.getCount());
                if (cursor != null && cursor.moveToFirst()) {
                    // Any exception while reading the album id or count is logged, and the
                    // playlist is still added with whatever values were set before the failure.
                    try {
                        long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                        thisPath = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();

                        num = String.valueOf(cursor.getCount());
                    }catch (Exception e){
                        Log.e(tag, e.getMessage());
                    }

                }
                if (cursor != null) cursor.close();
                if (playlists.size() == 0) {
                    playlists.add(new PlaylistItem(thisId, thisTitle, thisPath, num));
                } else {
                    if (!containsPlaylist(playlists, thisTitle)) {
                        playlists.add(new PlaylistItem(thisId, thisTitle, thisPath, num));
                    }
                }
            } while (playlistCursor.moveToNext());
        }
        if (playlistCursor != null) playlistCursor.close();

        return playlists;
    }

    /**
     * The host must implement PlayerActionListener, or attaching throws a RuntimeException; the
     * listener is passed into every adapter the show methods create.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.d(tag, "onAttach");
        if (context instanceof PlayerActionListener) {
            listener = (PlayerActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PlayerActionListener");
        }
    }

    /**
     * Without arguments, items stays null and type stays 0, the all-songs tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        if (getArguments() != null) {
            // Unchecked cast that relies on newInstance having stored an ArrayList of Song under
            // this key.
            items = (ArrayList<Song>) getArguments().getSerializable(ARG_SONGS);
            type = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        emptyLayout = view.findViewById(R.id.ll_empty);
        emptyText = view.findViewById(R.id.text_empty_view);
        progressBar = view.findViewById(R.id.progress_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Fixed size lets RecyclerView skip measuring itself again when adapter content changes.
        recyclerView.setHasFixedSize(true);
        // Loading starts only after the views are assigned, because every show method writes to
        // them; async tabs fill in later from onPostExecute.
        loadCategory(type);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(tag, "onDetach");
        // Cleared so the fragment holds no reference to the activity after detaching; onAttach
        // sets it again on the next attach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
        // Only the now playing tab rebinds its rows on resume, drawing from whatever list its
        // adapter holds.
        if (type == typeNowPlaying && recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            refreshNeeded = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(tag, "isVisibleToUser : " + isVisibleToUser + " TYPE : " + type);

        // This can run before onCreateView, hence the null checks on the view and adapter.
        if (isVisibleToUser && type == typeNowPlaying) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                NowPlayingAdapter nowPlayingAdapter = (NowPlayingAdapter) recyclerView.getAdapter();
                // ArrayList hash codes are derived from the elements, so matching hashes only
                // redraw the rows; otherwise the adapter is handed AppState.songs.
                if (AppState.songs.hashCode() == nowPlayingAdapter.getSongs().hashCode()) {
                    nowPlayingAdapter.notifyDataSetChanged();
                }else{
                    nowPlayingAdapter.setSongs(AppState.songs);
                }
                refreshNeeded = false;
            }
        }
    }
}
