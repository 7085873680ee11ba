/*
 * Hosts a seven-page pager over the device's audio library: all songs, albums, artists, genres,
 * playlists, the play queue and folders. In onCreate the songs are read from MediaStore on a
 * background task, and only then is the pager adapter built. Fragments call back through
 * PlayerActionListener to play songs, open SecondActivity, change the queue or edit MediaStore
 * playlists. The play queue and playback flags are static fields shared through AppState and
 * MusicService, so every step reads and writes that shared state. Toolbar search filters the
 * visible page, and a local broadcast receiver, registered from onResume to onPause, refreshes the
 * visible song list when playback changes.
 */
package bass.booster.equalizermusic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import bass.booster.equalizermusic.model.Album;
import bass.booster.equalizermusic.model.Album2;
import bass.booster.equalizermusic.model.Folder;
import bass.booster.equalizermusic.model.PlaylistItem;
import bass.booster.equalizermusic.callbacks.PlayerActionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Acts as the PlayerActionListener for every ItemFragment in its pager, and as the listener for
 * the toolbar SearchView.
 */
public class SongAndCats extends AppCompatActivity implements PlayerActionListener, SearchView.OnQueryTextListener {
    
    /**
     * The full filtered library, filled by loadSongs; page 0 search filters it, and onSongClick
     * copies it into AppState.songs when the queue must be rebuilt.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SearchView searchView;
    /**
     * Set to the class name in onCreate, so log calls made before that use a null tag.
     */
    private String logTag;
    private SongPagerAdapter pagerAdapter;
    private SharedPreferences preferences;
    private Menu menu;
    private PlaybackReceiver playbackReceiver;
    /**
     * Last text passed to onQueryTextChange; playSong uses a non-empty value to detect that a
     * tapped song came from a filtered list.
     */
    private String searchQuery = "";
    private int selectedIndex = -1;
    /**
     * Assigned in onCreate and used by onPlaylistDeleted to reach the ContentResolver.
     */
    Context activityContext;
    // stores the pages on which search query has been applied previously this is used to clear search query when a user switches page again
    ArrayList<Integer> searchedPages = new ArrayList<Integer>();
    
    @Override
    public void onSongMenuClick(View view, final Song song, int position, final int TYPE) {
        
        // The cached fragment for the page TYPE is looked up before the popup opens; it is null if
        // that page has not been created, and then add_to_playlist does nothing but still consumes
        // the click.
        final ItemFragment fragment = (ItemFragment) ((CachedFragmentPagerAdapter) viewPager.getAdapter()).getCachedFragment(TYPE);
        Log.d(logTag, "TYPE is " + TYPE+" fragment : "+fragment);
        
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.create_playlist:
                        // The static dialog is used, so the new playlist is created and the song
                        // added to it only after the user confirms a name.
                        showCreatePlaylistDialog(SongAndCats.this, song);
                        return true;
                    case R.id.add_to_playlist:
                        if (fragment != null)
                            fragment.showAddToPlaylistDialog(song);
                        return true;
                    case R.id.add_to_now_playing:
                        // The queue is checked by song id, not by object equality, so a Song
                        // loaded separately with the same id is still reported as not added.
                        if (!containsSongId(AppState.songs, song.getId())) {
                            AppState.songs.add(song);
                            Toast.makeText(SongAndCats.this,
                                    R.string.added_successfully,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SongAndCats.this, R.string.not_added, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        
        popup.show();
        
    }
    
    @Override
    public void onSongRemoved(Song song, boolean needRefresh) {
        // The current song is captured before the removal so its new index can be found
        // afterwards. For example, with queue [A,B,C] and currentIndex 2 (C), removing A leaves
        // [B,C] and indexOf(C) gives 1.
        Song currentSong = null;
        if (AppState.songs != null && AppState.songs.size() > 0 && AppState.songs.contains(song)) {
            // currentIndex can be -1 or past the end of the queue; in that case no current song is
            // captured and the index is left alone.
            if (MusicService.currentIndex != -1 && AppState.songs.size() > MusicService.currentIndex)
                currentSong = AppState.songs.get(MusicService.currentIndex);
            // refreshNeeded is set only when the song really was in the queue; removing an unknown
            // song changes nothing but the search text below.
            ItemFragment.refreshNeeded = true;
            AppState.songs.remove(song);
        }
        if (needRefresh) {
            // Both the search reset and the index correction run only when the caller asks for a
            // refresh. If the removed song was the current one, indexOf returns -1 and the index
            // falls back to 0.
            searchView.setQuery("", false);
            if(currentSong!=null)
            MusicService.currentIndex = (AppState.songs.indexOf(currentSong) == -1) ? 0 : AppState.songs.indexOf(currentSong);
        }
    }
    
    @Override
    public void onSongsChanged(List<Song> songs) {
    }
    
    @Override
    public void onSongClick(Song song, int position, int TYPE, List<Song> songs) {
        Log.d(logTag, "onListFragmentInteraction " + TYPE + " CURRENTLY_PLAYING_FROM " + AppState.playSource);
        // Saves the page the song was tapped on, resets the stored "id" to -1 and remembers the
        // song's MediaStore id as audio_id.
        preferences
                .edit()
                .putInt(getString(R.string.currently_playing_from), TYPE)
                .putInt("id", -1)
                .putLong("audio_id", song.getId()).apply();
        
        // loads the songs list with songs from the main songList obtained if the newly selected song is a different song from the previously played
        if (AppState.playSource != 0 || MusicService.currentIndex == -1 || AppState.songs.get(MusicService.currentIndex).getId() != this.songs.get(MusicService.currentIndex).getId() || AppState.songs.size() != this.songs.size()) {
            // Reached when the queue came from another source (playSource not 0), has no current
            // song (-1), or differs from the library at currentIndex or in length. The queue is
            // then rebuilt from the full library; otherwise the existing queue order is kept.
            AppState.songs.clear();
            AppState.songs.addAll(this.songs);
            // playSource 0 marks the queue as being the whole library, so the next library tap can
            // keep the queue instead of rebuilding it.
            AppState.playSource = 0;
        }
        
        // songs.size() is the length of the list the fragment showed; playSong compares it with
        // the library size to tell a search result from the full list.
        playSong(TYPE, position, song, songs.size());
        Log.d(logTag, "onListFragmentInteraction " + TYPE + " CURRENTLY_PLAYING_FROM " + AppState.playSource);
    }
    
    @Override
    public void onSongSecondaryClick(Song song, int position, int TYPE, List<Song> songs) {
        // playSource is set to 5 before playing. If the song is already queued, its queue index
        // replaces the fragment position, so the queue is not rebuilt.
        AppState.playSource = 5;
        if (AppState.songs.contains(song)) {
            position = AppState.songs.indexOf(song);
        }
        playSong(TYPE, position, song, songs.size());
        ItemFragment.refreshNeeded = true;
        Log.d(logTag, "onListFragmentInteraction " + TYPE + " CURRENTLY_PLAYING_FROM " + AppState.playSource);
    }
    
    @Override
    public void onAlbumClick(Album album, int TYPE) {
        // The album id is narrowed to int before it is put in the intent, so SecondActivity
        // receives an int "id" extra next to the page type and title.
        startActivity(new Intent(this, SecondActivity.class)
                .putExtra("id", (int) album.getId())
                .putExtra("type", TYPE)
                .putExtra("title", album.getName())
        );
    }
    
    @Override
    public void onAlbumGridClick(Album2 artist, int TYPE) {
        // Same extras as onAlbumClick, filled from an Album2 item.
        startActivity(new Intent(this, SecondActivity.class)
                .putExtra("id", (int) artist.getId())
                .putExtra("type", TYPE)
                .putExtra("title", artist.getName())
        );
    }
    
    @Override
    public void onFolderClick(Folder folder, int TYPE) {
        Bundle args = new Bundle();
        // A folder is passed by its song list, serialized under "arr", instead of by an id, so
        // SecondActivity gets the songs directly.
        args.putSerializable("arr", folder.getSongs());
        args.putInt("type", TYPE);
        args.putString("title", folder.getName());
        startActivity(new Intent(SongAndCats.this, SecondActivity.class).putExtras(args));
    }
    
    @Override
    public void onPlaylistClick(PlaylistItem playlist, int TYPE, List<PlaylistItem> playlists) {
        // Same extras as onAlbumClick, taken from the playlist's id and name.
        startActivity(new Intent(this, SecondActivity.class)
                .putExtra("id", (int) playlist.getId())
                .putExtra("type", TYPE)
                .putExtra("title", playlist.getName())
        );
        
    }
    
    /**
     * Deletes the playlist whose _ID equals playlistId. When no playlist is left, the playlist
     * page (4) is reloaded so the deleted entry disappears.
     */
    @Override
    public void onPlaylistDeleted(long playlistId, int playlistsLeft) {
        Log.v("made it to add", playlistId + "");
        
        // The selection is built from the numeric id, for example "_id = 12", so no selection
        // arguments are passed.
        Uri deleteOne = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = activityContext.getContentResolver();
        
        // deletes the playlist with the given id
        contentResolver.delete(deleteOne,
                BaseColumns._ID + " = " + playlistId, null);
        
        if (playlistsLeft == 0) {
            // Page 4 is reloaded only if its fragment is cached; otherwise the next creation of
            // that page loads fresh data.
            ItemFragment fragment = (ItemFragment) (((CachedFragmentPagerAdapter) viewPager.getAdapter())).getCachedFragment(4);
            
            if (fragment != null)
                fragment.loadCategory(4);
        }
        
    }
    
    /**
     * Two paths set the queue index. When the tapped list is shorter than the library, a search
     * query is active and the page is not the queue (5), the queue is replaced by that one song at
     * index 0 with playSource 7. For example, with 100 songs and a search showing 3, tapping one
     * queues only that song. Otherwise the fragment position is used as the queue index.
     */
    private void playSong(int CURRENTLY_PLAYING_FROM, int position, Song song, int songSize) {
        // for searched songs
        if (songSize < songs.size() && searchQuery != null && !searchQuery.equals("") && viewPager.getCurrentItem() != 5) {
            Log.d(logTag, "entered to play from search filter");
            AppState.songs.clear();
            AppState.songs.add(song);
            MusicService.currentIndex = 0;
            AppState.playSource = 7;
        } else
            MusicService.currentIndex = resolvePosition(position);
        
        // The order matters here: currentIndex must be set before updatePlaybackUri reads the
        // queue at it, and the player is reset before refreshPlayback starts the new URI.
        MusicService.playbackState = MusicService.PlaybackState.play;
        AppState.musicService.resetPlayer();
        updatePlaybackUri();
        
        AppState.musicService.refreshPlayback();
        
        // The play source value is used as the page index, so only the fragment of the page the
        // tap came from is refreshed.
        ItemFragment fragment = (ItemFragment) (((CachedFragmentPagerAdapter) viewPager.getAdapter())).getCachedFragment(CURRENTLY_PLAYING_FROM);
        if (fragment != null)
            fragment.refreshAdapter();
    }
    
    /**
     * @param position Used for position in the @songs
     */
    private int resolvePosition(int position) {
        // Identity mapping: the list position from the fragment is used as the queue index
        // unchanged.
        return position;
    }
    
    /**
     * Called only after currentIndex is set, since it reads the queue at that index.
     */
    private void updatePlaybackUri() {
        try {
            // The path is read from the queue at currentIndex. Any exception, including an
            // out-of-range index, is only logged and leaves the previous playbackUri in place.
            MusicService.playbackUri = Uri.parse(AppState.songs.get(MusicService.currentIndex).getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs on the AsyncTask's background thread from onCreate and clears the library list first.
     * It queries all external audio sorted by title and keeps only mp3, wav and ogg files.
     */
    private void loadSongs() {
        songs.clear();
        ContentResolver musicResolver = getApplicationContext().getContentResolver();
        // sorting songs alphabetically
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null,
                MediaStore.Audio.Media.TITLE + " ASC");
        // A null cursor or an empty result leaves songs empty; the cursor is closed in both cases
        // after the loop.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            // get columns
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int pathColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DATA);
            int duration = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            
            int pos = 0;
            // add songs to list
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String path = musicCursor.getString(pathColumn);
                String mDuration = musicCursor.getString(duration);
                String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                
                // Each song's artwork URI is the albumart content URI with the album id appended,
                // so songs of one album share an artwork URI.
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                
                // The extension is the text after the last dot. For "/music/a.MP3" it is "MP3",
                // which is accepted. A path with no dot gives lastIndexOf -1, so the whole path is
                // compared and the file is skipped.
                String extension = path.substring(path.lastIndexOf(".") + 1);
                
                if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
                    songs.add(new Song(thisId, thisTitle, thisArtist, path, mDuration, 
                            albumArtUri.toString(), pos, album));
                    // pos counts only kept songs, so rows of mp3, flac and ogg files get positions
                    // 0 and 1.
                    pos++;
                }
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        
    }
    
    @Override
    public void onBackPressed() {
        // Does not call super, so the default back handling never runs; MainActivity is started
        // with ACTION_GET_CONTENT and a slide-right transition instead.
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        
    }
    
    /**
     * Static so any Context can open it. The typed name is trimmed and passed on as is; an empty
     * name is not rejected here.
     */
    public static void showCreatePlaylistDialog(final Context context, final Song song) {
        final EditText editText = new EditText(context);
        editText.setTextColor(Color.WHITE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        builder.setTitle(R.string.create_playlist)
                .setView(editText)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        String name = editText.getText().toString().trim();
                        createPlaylist(context, name, song);
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }
    
    /**
     * Adds the song to the playlist only if no member row has its audio_id, then shows a toast
     * saying whether it was added. The song id is narrowed to int for both the query and the
     * insert.
     */
    private static void addSongToPlaylist(Context context, Song song, int playlistId) {
        ContentResolver resolver = context.getContentResolver();
        int songId = (int) song.getId();
        final String[] projection = new String[] {"count(*)"}; //from the columns
        int playOrder = 0;
        
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor c = resolver.query(uri, new String[] {"audio_id"}, "audio_id = ?",
                new String[] {String.valueOf(songId)}, null);
        if (c == null || c.getCount() == 0) {
            // the song is not yet in the playlist
            if (c != null) c.close();
            // The count(*) projection returns one row with one column, read at index 0 as the
            // member count.
            c = resolver.query(uri, projection, null, null, null);
            assert c != null;
            c.moveToFirst();
            playOrder = c.getInt(0);   //the number of songs in the playlist
            c.close();
            
            ContentValues values = new ContentValues();
            // PLAY_ORDER is the current member count, so the song goes to the end of the playlist.
            // For example, 3 members give play order 3.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
            // When playSource is 4, the song is also appended to the in-memory queue after the
            // MediaStore insert.
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            resolver.insert(uri, values);
            if (AppState.playSource == 4)
                AppState.songs.add(song);
            Toast.makeText(context, R.string.added_successfully, Toast.LENGTH_SHORT).show();
        } else {
            c.close();
            Toast.makeText(context, R.string.not_added, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * creates a playlist and logs to the console if the operation can not be performed
     */
    private static void createPlaylist(Context context, String playlistName, Song song) {
        try {
            Uri newPlaylistUri;
            
            newPlaylistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentValues newPlaylistValue = new ContentValues();
            newPlaylistValue.put(MediaStore.Audio.PlaylistsColumns.NAME, playlistName);
            ContentResolver cr = context.getContentResolver();
            newPlaylistUri = cr.insert(newPlaylistUri, newPlaylistValue);
            assert newPlaylistUri != null;
            Cursor c = cr.query(newPlaylistUri, new String[] {BaseColumns._ID}, null, null, null);
            assert c != null;
            c.moveToFirst();
            // The id is read from the new row's own URI, so the first row of this cursor is the
            // playlist just created.
            long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
            c.close();
            addSongToPlaylist(context, song, (int) id);
            
            Log.d("MainActivity", "newPlaylistUri:" + newPlaylistUri + " id : " + id);
            // Setting playlistChanged makes onResume reload the playlist page (4). It is set again
            // after the catch so a failed creation also triggers the reload.
            if (!AppState.playlistChanged) {
                AppState.playlistChanged = true;
            }
            Toast.makeText(context, R.string.playlist_created_successfully, Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            Log.e("SongsAndCats", e.getMessage());
            Toast.makeText(context, "Couldn't create playlist", Toast.LENGTH_SHORT).show();
        }
        
        if (!AppState.playlistChanged) {
            AppState.playlistChanged = true;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_and_cats);
        Log.d("debug", "on create of SongAndCat");
        // activityContext is assigned first, before anything that could call back into
        // onPlaylistDeleted.
        activityContext = this;
        
        preferences = getSharedPreferences(getString(R.string.shared_pref), Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        logTag = getClass().getName();
        
        viewPager = findViewById(R.id.container);
        // Keeps four pages on each side of the visible one attached, so neighbouring fragments
        // stay cached for getCachedFragment lookups.
        viewPager.setOffscreenPageLimit(4);
        
        tabLayout = findViewById(R.id.tabs);
        // The adapter is created only in onPostExecute, after loadSongs has filled the library.
        // Until then viewPager.getAdapter() is null, which is why onResume checks it.
        new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... voids) {
                // Gets List of Songs present on the Device.
                loadSongs();
                return null;
            }
            
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                pagerAdapter = new SongPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
            }
        }.execute();
        
        // Screens whose size class is below normal are locked to portrait.
        if (isSmallScreen(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // AppState.activity points at this instance so shared code can reach it, and the
        // virtualizer flag is switched on at every creation.
        AppState.activity = this;
        AppState.virtualizerEnabled = true;
        // clears the search when another page is selected
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            // Runs only while the search box is open. The query text and focus are cleared, and if
            // this page was filtered earlier it is refiltered with "" to restore its full list.
            @Override
            public void onPageSelected(int position) {
                Log.d(logTag, "position " + position + " Need " + AppState.playlistChanged);
                
                if (searchView != null && !searchView.isIconified()) {
                    Log.d(logTag, "Search Cleared");
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    if (searchedPages.contains(position)) {
                        applySearchFilter("");
                        // The cast to Integer selects remove(Object), which removes the page
                        // number, instead of remove(int), which would remove by list index.
                        searchedPages.remove((Integer) position);
                    }
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            
            }
        });
        
    }
    
    private boolean isSmallScreen(Context context) {
        // Only the size bits of screenLayout are compared. Normal, large and xlarge count as not
        // small; small and undefined sizes count as small.
        switch (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                
                return false;
            
            default:
                return true;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is stored before the icon updates because both helpers look items up in it;
        // later calls such as onResume depend on it being non-null.
        this.menu = menu;
        updateShuffleIcon();
        updateRepeatIcon();
        MenuItem searchItem = menu.findItem(R.id.searchiii);
        // The SearchView is the search item's action view; it is configured only after inflation,
        // so searchView stays null until the menu exists.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setupSearch();
        return true;
    }
    
    private void updateRepeatIcon() {
        // Repeat on shows the op_70 icon and off shows op_100; the shuffle icon below uses the
        // opposite mapping.
        if (MusicService.isRepeat) {
            menu.findItem(R.id.repeat).setIcon(R.drawable.ic_repeat_op_70);
        } else {
            menu.findItem(R.id.repeat).setIcon(R.drawable.ic_repeat_op_100);
        }
    }
    
    private void updateShuffleIcon() {
        if (MusicService.isShuffle) {
            menu.findItem(R.id.shuffle).setIcon(R.drawable.ic_shuffle_op_100);
        } else {
            menu.findItem(R.id.shuffle).setIcon(R.drawable.ic_shuffle_op_70);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.shuffle) {
            if (!MusicService.isShuffle) {
                // The shuffle icon is chosen from the state before the toggle, because
                // toggleShuffle flips the flag afterwards.
                item.setIcon(R.drawable.ic_shuffle_op_100);
            } else {
                item.setIcon(R.drawable.ic_shuffle_op_70);
            }
            toggleShuffle();
            // If the queue page is showing, it is handed the reordered queue at once, since the
            // shuffle changed AppState.songs in place.
            if (viewPager.getCurrentItem() == 5) {
                ItemFragment fragment = (ItemFragment) pagerAdapter.getCachedFragment(5);
                if (fragment != null)
                    fragment.updateNowPlaying(AppState.songs);
            }
            
        } else if (item.getItemId() == R.id.repeat) {
            // The repeat icon likewise follows the pre-toggle value; then isRepeat flips.
            if (MusicService.isRepeat) {
                item.setIcon(R.drawable.ic_repeat_op_100);
            } else {
                item.setIcon(R.drawable.ic_repeat_op_70);
            }
            MusicService.isRepeat = !MusicService.isRepeat;
            // Turning repeat on or off while shuffle is on also turns shuffle off and restores the
            // saved unshuffled order.
            if (MusicService.isShuffle) {
                /**
                 * Load up the playlistSongs to the songs array and get original index of the currently playing song
                 */
                MusicService.isShuffle = !MusicService.isShuffle;
                if (AppState.playlistSongs != null && AppState.playlistSongs.size() > 0) {
                    // The saved order is restored only if its length still matches the queue;
                    // otherwise the saved copy is dropped and the shuffled order stays. For
                    // example, shuffled [C,A,B] with index 0 (C) and saved [A,B,C] restores
                    // [A,B,C] and moves the index to 2.
                    if (AppState.playlistSongs.size() == AppState.songs.size()) {
                        // With no current song the id searched for is -1, and currentIndex stays
                        // -1 unless some song has that id.
                        long songId = MusicService.currentIndex == -1 ? -1 : AppState.songs.get(MusicService.currentIndex).getId();
                        AppState.songs.clear();
                        AppState.songs.addAll(AppState.playlistSongs);
                        AppState.playlistSongs.clear();
                        AppState.playlistSongs = null;
                        for (int i = 0; i < AppState.songs.size(); i++) {
                            if (AppState.songs.get(i).getId() == songId) {
                                MusicService.currentIndex = i;
                                break;
                            }
                        }
                    } else {
                        AppState.playlistSongs.clear();
                        AppState.playlistSongs = null;
                    }
                    if (viewPager.getCurrentItem() == 5) {
                        ItemFragment fragment = (ItemFragment) pagerAdapter.getCachedFragment(5);
                        if (fragment != null)
                            fragment.updateNowPlaying(AppState.songs);
                        
                    }
                }
                updateShuffleIcon();
            }
        } else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }
    
    private void toggleShuffle() {
        // Turning shuffle on saves the unshuffled queue in playlistSongs only if nothing is saved
        // yet, so repeated shuffles keep the first order. Turning it off restores that order by
        // the same size check used in onOptionsItemSelected.
        MusicService.isShuffle = !MusicService.isShuffle;
        if (MusicService.isShuffle) {
            if (AppState.songs.size() > 0) {
                if (AppState.playlistSongs == null || AppState.playlistSongs.size() == 0) {
                    AppState.playlistSongs = new ArrayList<>();
                    AppState.playlistSongs.addAll(AppState.songs);
                }
                
                // The queue is non-empty here, and currentIndex is within it or -1 (no current
                // song, which stays -1). currentSong is an element of the list, so indexOf finds its
                // new place.
                Song currentSong = MusicService.currentIndex == -1 ? null : AppState.songs.get(MusicService.currentIndex);
                // Seeding Random with System.nanoTime gives a different order each time; the
                // current song's new place is found afterwards with indexOf.
                Collections.shuffle(AppState.songs, new Random(System.nanoTime()));
                MusicService.currentIndex = AppState.songs.indexOf(currentSong);
                // A playing player is left alone; only an idle or paused one is reset, prepared
                // with the reordered queue and refreshed.
                if (MusicService.playbackState.equals(MusicService.PlaybackState.idle) || MusicService.playbackState.equals(MusicService.PlaybackState.pause)) {
                    AppState.musicService.resetPlayer();
                    AppState.musicService.prepareSong();
                    AppState.musicService.refreshPlayback();
                }
            }
        } else {
            if (AppState.playlistSongs != null && AppState.playlistSongs.size() > 0) {
                if (AppState.playlistSongs.size() == AppState.songs.size()) {
                    long songId = MusicService.currentIndex == -1 ? -1 : AppState.songs.get(MusicService.currentIndex).getId();
                    AppState.songs.clear();
                    AppState.songs.addAll(AppState.playlistSongs);
                    AppState.playlistSongs.clear();
                    AppState.playlistSongs = null;
                    for (int i = 0; i < AppState.songs.size(); i++) {
                        if (AppState.songs.get(i).getId() == songId) {
                            MusicService.currentIndex = i;
                            break;
                        }
                    }
                } else {
                    AppState.playlistSongs.clear();
                    AppState.playlistSongs = null;
                }
            }
        }
        
        // Every shuffle toggle ends with repeat switched on, and its icon updated to match, if it
        // was off.
        if (!MusicService.isRepeat) {
            menu.findItem(R.id.repeat).setIcon(R.drawable.ic_repeat_op_70);
            MusicService.isRepeat = !MusicService.isRepeat;
        }
    }
    
    private ArrayList<Album> filterAlbums(List<Album> array, String query) {
        // Matching is a case-insensitive substring test on the name. An empty query matches every
        // item because any string contains "".
        query = query.toLowerCase();
        ArrayList<Album> filterList = new ArrayList<>();
        for (Album album : array) {
            if (album.getName().toLowerCase().contains(query))
                filterList.add(album);
        }
        return filterList;
    }
    
    /**
     * Same name substring matching as filterAlbums, for Album2 items.
     */
    private ArrayList<Album2> filterArtists(List<Album2> array, String query) {
        query = query.toLowerCase();
        ArrayList<Album2> filterList = new ArrayList<>();
        for (Album2 album : array) {
            if (album.getName().toLowerCase().contains(query))
                filterList.add(album);
        }
        return filterList;
    }
    
    /**
     * Same name substring matching as filterAlbums, for playlist items.
     */
    private ArrayList<PlaylistItem> filterPlaylists(List<PlaylistItem> array, String query) {
        query = query.toLowerCase();
        ArrayList<PlaylistItem> filterList = new ArrayList<>();
        for (PlaylistItem playlistItem : array) {
            if (playlistItem.getName().toLowerCase().contains(query))
                filterList.add(playlistItem);
        }
        return filterList;
    }
    
    /**
     * Same name substring matching as filterAlbums, for folders.
     */
    private ArrayList<Folder> filterFolders(ArrayList<Folder> array, String query) {
        query = query.toLowerCase();
        ArrayList<Folder> filterList = new ArrayList<>();
        for (Folder folder : array) {
            if (folder.getName().toLowerCase().contains(query))
                filterList.add(folder);
        }
        return filterList;
    }
    
    private void setupSearch() {
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        if (searchManager != null) {
            // The searchable configuration is looked up for this activity's own component. If
            // SearchManager is unavailable that step is skipped, but the text listener is still
            // set.
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
    }
    
    @Override
    public boolean onQueryTextChange(String newText) {
        int currentPage = viewPager.getCurrentItem();
        // Each page is recorded once, so that onPageSelected knows to restore its full list when
        // it is shown again.
        if (!searchedPages.contains(currentPage))
            searchedPages.add(currentPage);
        searchQuery = newText;
        applySearchFilter(newText);
        // Returning false leaves SearchView free to run its default suggestion handling.
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView handle submission itself; filtering already happens on
        // every text change.
        return false;
    }
    
    /**
     * Page 0 filters the whole library and page 5 the live queue. The other pages filter the list
     * their own fragment currently holds. Genres are Album items, so page 3 goes through
     * filterAlbums and updateAlbums. Nothing happens if the fragment is not cached.
     */
    private void applySearchFilter(String newText) {
        ItemFragment fragment = (ItemFragment) ((CachedFragmentPagerAdapter) viewPager.getAdapter()).getCachedFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    fragment.updateSongs(filterSongs(songs, newText));
                    break;
                case 1:
                    fragment.updateAlbums(filterAlbums(fragment.getAlbums(), newText));
                    break;
                case 2:
                    fragment.updateArtists(filterArtists(fragment.getArtists(), newText));
                    break;
                case 3:
                    fragment.updateAlbums(filterAlbums(fragment.getGenres(), newText));
                    break;
                case 4:
                    fragment.updatePlaylists(filterPlaylists(fragment.getPlaylists(), newText));
                    break;
                case 5:
                    fragment.updateNowPlaying(filterSongs(AppState.songs, newText));
                    break;
                case 6:
                    fragment.updateFolders(filterFolders(fragment.getFolders(), newText));
                    break;
            }
            
        }
    }
    
    private class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the song list (page 0) and the queue (page 5) show the current track, so only
            // those pages are refreshed, and only when visible.
            if (intent.getAction().equals(PlaybackActions.ACTION_PLAYBACK)) {
                Log.d(logTag, "BroadCast Received");
                int currentPage = viewPager.getCurrentItem();
                if (currentPage == 0 || currentPage == 5) {
                    Log.d(logTag, "Flaying from : " + currentPage);
                    ItemFragment fragment = (ItemFragment) ((CachedFragmentPagerAdapter) viewPager.getAdapter()).getCachedFragment(currentPage);
                    if (fragment != null)
                        fragment.refreshAdapter();
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SongsAndCats", "OnResume");
        
        if (playbackReceiver == null)
            playbackReceiver = new PlaybackReceiver();
        IntentFilter playbackFilter = new IntentFilter(PlaybackActions.ACTION_PLAYBACK);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(playbackReceiver, playbackFilter);
        // isPrepared is set on every resume, and the service is asked to refresh only while it
        // reports itself active.
        AppState.isPrepared = true;
        if (MusicService.isActive)
            AppState.musicService.refreshPlayback();
        
        // The adapter is null if the background song load has not finished, and then no fragment
        // is refreshed.
        CachedFragmentPagerAdapter adapter = (CachedFragmentPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            ItemFragment fragment = (ItemFragment) adapter.getCachedFragment(0);
            if (fragment != null)
                fragment.refreshAdapter();
            // playlistChanged is not reset here, so every resume reloads the playlist page while it
            // stays true.
            if (AppState.playlistChanged) {
                fragment = (ItemFragment) adapter.getCachedFragment(4);
                if (fragment != null)
                    fragment.loadCategory(4);
            }
        }
        // The icons are updated only once the options menu exists, since the helpers look items up
        // in it.
        if (menu != null) {
            updateShuffleIcon();
            updateRepeatIcon();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, so broadcasts received while paused do
        // not touch the pager.
        if (playbackReceiver != null)
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(playbackReceiver);
    }
    
    private boolean containsSongId(ArrayList<Song> list, long songId) {
        // A linear scan that compares ids only and stops at the first match.
        for (Song song : list) {
            if (song.getId() == songId) {
                return true;
            }
        }
        return false;
    }
    
    private ArrayList<Song> filterSongs(List<Song> array, String query) {
        query = query.toLowerCase();
        ArrayList<Song> filterList = new ArrayList<>();
        for (Song song : array) {
            // Matches on the song title only, case-insensitively; an empty query keeps every song.
            if (song.getTitle().toLowerCase().contains(query))
                filterList.add(song);
        }
        return filterList;
    }
    
    /**
     * Builds one ItemFragment per page, and the type number tells each fragment which category to
     * show. The queue page is handed AppState.songs; every other page gets the library list.
     */
    public class SongPagerAdapter extends CachedFragmentPagerAdapter {
        FragmentManager fragmentManager;
        
        public SongPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }
        
        @Override
        public Fragment getItem(int position) {
            ItemFragment itemFragment = null;
            switch (position) {
                case 0:
                    itemFragment = ItemFragment.newInstance(songs, 0);
                    break;
                case 1:
                    itemFragment = ItemFragment.newInstance(songs, 1);
                    break;
                case 2:
                    itemFragment = ItemFragment.newInstance(songs, 2);
                    break;
                case 3:
                    itemFragment = ItemFragment.newInstance(songs, 3);
                    break;
                case 4:
                    itemFragment = ItemFragment.newInstance(songs, 4);
                    break;
                case 5:
                    itemFragment = ItemFragment.newInstance(AppState.songs, 5);
                    break;
                case 6:
                    itemFragment = ItemFragment.newInstance(songs, 6);
                    
                    break;
            }
            return itemFragment;
        }
        
        @Override
        public int getCount() {
            // Seven fixed pages, matching the cases in getItem, getPageTitle and
            // applySearchFilter.
            return 7;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 6 leave the title null.
            String tab = null;
            switch (position) {
                case 0:
                    tab = getString(R.string.all);
                    break;
                case 1:
                    tab = getString(R.string.album);
                    break;
                case 2:
                    tab = getString(R.string.artist);
                    break;
                case 3:
                    tab = getString(R.string.genere);
                    break;
                case 4:
                    tab = getString(R.string.playlist);
                    break;
                case 5:
                    tab = getString(R.string.now_playing);
                    break;
                case 6:
                    tab = getString(R.string.folder);
                    break;
            }
            return tab;
        }
        
    }
}
