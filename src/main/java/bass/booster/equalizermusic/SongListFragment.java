/*
 * Shows the songs of one category in a RecyclerView: an album, artist, genre or playlist, chosen
 * by the type passed to newInstance. newInstance packs the id, the type and an optional song list
 * into arguments, and onCreate reads them back. onViewCreated then replaces the list with a
 * MediaStore query for types 1 to 4 and builds a SongListAdapter that reports row actions to the
 * host activity. For playlists it also attaches an ItemTouchHelper, so rows can start drags
 * through onStartDrag. The fragment can also offer an add-to-playlist dialog built from the device
 * playlists.
 */
package bass.booster.equalizermusic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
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

import java.util.ArrayList;

import bass.booster.equalizermusic.adapter.SongListAdapter;
import bass.booster.equalizermusic.model.PlaylistItem;
import bass.booster.equalizermusic.callbacks.DragStartListener;
import bass.booster.equalizermusic.callbacks.ListActionListener;
import bass.booster.equalizermusic.callbacks.TouchCallback;

public class SongListFragment extends Fragment implements  DragStartListener
{
    /**
     * Row id of the category being shown. It is an album, artist, genre or playlist id depending
     * on listType. For albums and artists, 0 or less means no filter.
     */
    int categoryId;
    /**
     * Chooses the loader: 1 album, 2 artist, 3 genre, 4 playlist. Any other value keeps the list
     * passed to newInstance.
     */
    int listType;
    ContentResolver contentResolver;
    /**
     * The host activity, set in onAttach and handed to every adapter this fragment builds.
     */
    private ListActionListener listener;
    private RecyclerView recyclerView;
    /**
     * Assigned only for playlist lists in onViewCreated.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Starts as the list from the arguments and is replaced by a query result for types 1 to 4.
     */
    private ArrayList<Song> songs = null;

    /**
     * The song list goes in as a Serializable under the key arr, next to id and type.
     */
    public static SongListFragment newInstance(int id, int type, ArrayList<Song> songs) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("type", type);
        args.putSerializable("arr", songs);

        fragment.setArguments(args);
        return fragment;
    }

    // With this constructor you can create an empty fragment
    public SongListFragment() {
    }



    /**
     * Null until onViewCreated has run.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Returns music tracks from external storage, sorted by title, optionally limited to one
     * album. Each Song gets the media id, title, artist, file path, duration string, album-art
     * URI, a running index and the album name.
     */
    public ArrayList<Song> loadSongsByAlbum(int albumId, Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        // is_music != 0 drops ringtones and other non-music audio. An albumId of 0 or less adds no
        // album clause, so every music track is returned.
        String selection = "is_music != 0";
        if (albumId > 0)
            selection += " and album_id = ?";

        Cursor cursor = context.getApplicationContext()
                .getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection,
                        albumId > 0 ? new String[] {String.valueOf(albumId)} : null, MediaStore.Audio.Media.TITLE + " ASC");

        // A null or empty cursor skips the loop and yields an empty list.
        if(cursor != null && cursor.moveToFirst()) {

            int id_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int title_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int artist_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int data_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int duration_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);

            int counter = 0;
            do {
                long id = cursor.getLong(id_column_index);
                String name = cursor.getString(title_column_index);
                String artist = cursor.getString(artist_column_index);
                String path = cursor.getString(data_column_index);
                String duration = cursor.getString(duration_column_index);
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                // Artwork is the album-art content URI with the album id appended; it is built
                // even when the album has no art.
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);

                // The extension is the text after the last dot. For a path with no dot,
                // lastIndexOf gives -1, so the whole path is compared and the row is dropped.
                String extension = path.substring(path.lastIndexOf(".") + 1);
                // Only mp3, wav and ogg files are kept, in any letter case, and counter rises only
                // for kept rows. So for a.mp3, b.flac and c.OGG, the indices are 0 for a and 1 for
                // c.
                if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
                    songList.add(new Song(id,
                            name,
                            artist,
                            path,
                            duration,
                            albumArtUri.toString(),
                            counter,album));
                    counter += 1;
                }
            } while (cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        Log.d("SecondActivity", "size : " + songList.size());
        return songList;
    }

    public void removeSongAt(int pos) {
        // Does nothing but log when the list is null or empty. Otherwise pos must be in range, or
        // ArrayList.remove throws.
        if(songs != null && songs.size() > 0) {
            songs.remove(pos);
            if(recyclerView == null) {
                Log.d("SecondActivity", "recyclerview is null");
            } else {
                if(recyclerView.getAdapter() == null) {
                    Log.d("SecondActivity", "recycler view adappter is null");
                    // If no adapter is attached yet, a new one is built over the shortened list
                    // instead of notifying.
                    recyclerView.setAdapter(new SongListAdapter(getActivity(), songs, listener, this, listType));
                } else {
                    // Redraws every row, since only a full data change is signalled.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        } else {
            Log.d("SecondActivity", "songlist is null");
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Begins dragging the given row through the helper created for playlist lists in
        // onViewCreated.
        touchHelper.startDrag(viewHolder);
    }


    /**
     * Lists the device playlists by name and adds the song to whichever one the user taps. The
     * positive button opens a dialog for making a new playlist that will hold the song.
     */
    public void showAddToPlaylistDialog(final Song song) {
        final ArrayList<PlaylistItem> playlists = loadPlaylists();
        ArrayList<String> playlist_names = new ArrayList<>();
        for(int a = 0; a < playlists.size(); a++)
            playlist_names.add(playlists.get(a).getName());
        new AlertDialog.Builder(this.getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
                .setTitle(R.string.choose_one)
                .setSingleChoiceItems(new ArrayAdapter<String>(getActivity(), R.layout.textview, R.id.tv, playlist_names), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.d("ItemFragment", "selected position : " + which);
                        // The song id and the playlist id go to ItemFragment.addToPlaylist; the
                        // playlist id is narrowed from long to int.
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
     * Exact, case-sensitive name match; used to keep only one playlist per name.
     */
    boolean containsPlaylistName(ArrayList<PlaylistItem> list, String playlist_name) {
        for(PlaylistItem item : list) {
            if(item.getName().equals(playlist_name))
                return true;
        }
        return false;
    }

    /**
     * Reads every playlist sorted by name. For each one it also queries the members to get artwork
     * and a count, then skips later playlists whose name was already seen.
     */
    public ArrayList<PlaylistItem> loadPlaylists() {
        ArrayList<PlaylistItem> temp_playlist = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
        String[] proj = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME};
        Cursor cursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                proj, null, null,
                MediaStore.Audio.Playlists.NAME + " ASC");

        if(cursor != null && cursor.moveToFirst()) {
            int id_column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int name_column_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);

            do {
                long id = cursor.getLong(id_column_index);
                String name = cursor.getString(name_column_index);
                String artwork = null;
                String songCount = null;
                String[] proj1 = {MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA};
                // Counts only members whose path ends in .mp3. Artwork comes from the first such
                // member's album, and both artwork and songCount stay null when the playlist has
                // none.
                Cursor c = contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                        proj1, MediaStore.Audio.Media.DATA + " LIKE ?", new String[] {"%.mp3"}, null);
                Log.d("ItemFragment", "cursor count : " + c.getCount());
                if(c != null && c.moveToFirst()) {
                    try {
                        long album_art_id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_art_id);
                        artwork = albumArtUri.toString();
                        songCount = String.valueOf(c.getCount());
                    } catch (Exception e) {
                        Log.e("ItemFragment", e.getMessage());
                    }
                }
                if(c != null) c.close();
                // The first playlist seen with a given name wins. Because rows arrive sorted by
                // name, a later duplicate with a different id is dropped.
                if(temp_playlist.size() == 0)
                    temp_playlist.add(new PlaylistItem(id, name, artwork, songCount));
                else {
                    if(!containsPlaylistName(temp_playlist, name)) {
                        temp_playlist.add(new PlaylistItem(id, name, artwork, songCount));
                    }
                }
            } while (cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        return temp_playlist;
    }

    /**
     * Same as loadSongsByAlbum but filtered by artist id, with 0 or less meaning all music, and no
     * sort order, so rows come in the provider's order.
     */
    public ArrayList<Song> loadSongsByArtist(int artist_id, Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        String selection = "is_music != 0";
        if(artist_id > 0)
            selection += " and artist_id = ?";

        String[] args = artist_id > 0 ? new String[] {String.valueOf(artist_id)} : null;
        Cursor cursor = context.getApplicationContext()
                .getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection,
                        args, null);

        if(cursor != null && cursor.moveToFirst()) {

            int id_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int title_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int artist_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int data_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int duration_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);

            int counter = 0;
            do {
                long id = cursor.getLong(id_column_index);
                String name = cursor.getString(title_column_index);
                String artist = cursor.getString(artist_column_index);
                String path = cursor.getString(data_column_index);
                String duration = cursor.getString(duration_column_index);
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);

                String extension = path.substring(path.lastIndexOf(".") + 1);
                if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
                    songList.add(new Song(id,
                            name,
                            artist,
                            path,
                            duration,
                            albumArtUri.toString(),
                            counter,album));
                    counter += 1;
                }
            } while (cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        Log.d("SecondActivity", "size : " + songList.size());
        return songList;
    }

    public ArrayList<Song> loadSongsByGenre(int genre_id, Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        // Genre members are queried with no is_music filter, so any audio in the genre passes to
        // the extension check. Rows are sorted by title.
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre_id);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, MediaStore.Audio.Media.TITLE + " ASC");

        if(cursor != null && cursor.moveToFirst()) {

            int id_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int title_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int artist_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int data_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int duration_column_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);

            int counter = 0;
            do {
                long id = cursor.getLong(id_column_index);
                String name = cursor.getString(title_column_index);
                String artist = cursor.getString(artist_column_index);
                String path = cursor.getString(data_column_index);
                String duration = cursor.getString(duration_column_index);
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);

                String extension = path.substring(path.lastIndexOf(".") + 1);
                if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
                    songList.add(new Song(id,
                            name,
                            artist,
                            path,
                            duration,
                            albumArtUri.toString(),
                            counter, album));
                    counter += 1;
                }
            } while (cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        Log.d("SecondActivity", "size : " + songList.size());
        return songList;
    }


    /**
     * Safe to call before the view exists or before an adapter is set; it then does nothing.
     */
    public void refreshList() {
        if(recyclerView != null ) {
            if(recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Playlist members carry only audio_id, so each member is looked up again in the media table
     * to get its details. Members come in the order the provider returns them, with no sort
     * applied.
     */
    public ArrayList<Song> loadSongsByPlaylist(int playlist_id, Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        String[] projection = {"audio_id"};

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
        Cursor cursor = context.getContentResolver().query(uri, projection, null,
                null, null);
        Log.d("SecondActivity", "cursor count : " + cursor.getCount());
        if(cursor != null && cursor.moveToFirst()) {
            do {
                // A member whose audio row no longer exists returns an empty second cursor and is
                // skipped.
                long id = cursor.getLong(cursor.getColumnIndex("audio_id"));
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String[] proj1 = {MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM_ID};
                String[] s = {"" + id};
                Cursor newCursor = context.getContentResolver().query(uri, proj1,
                        MediaStore.Audio.Media._ID + "=?", s, null);
                Log.d("SecondActivity", "second cursor count : " + newCursor.getCount() + " and Audio id : " + id);
                if(newCursor.getCount() > 0 && newCursor.moveToFirst()) {

                    int title_column = newCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int artist_column = newCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int path_column = newCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int duration_column = newCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    String album = newCursor.getString(newCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    String name = newCursor.getString(title_column);
                    String artist = newCursor.getString(artist_column);
                    String path = newCursor.getString(path_column);
                    String duration = newCursor.getString(duration_column);
                    long song_id = newCursor.getLong(newCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    Log.d("SecondActivity", "song id : " + song_id);
                    long album_id = newCursor.getLong(newCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                    Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);

                    String extension = path.substring(path.lastIndexOf(".") + 1);
                    if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
                        // The index is the list size before adding, so kept songs are numbered 0,
                        // 1, 2 and so on, even when members in between are skipped.
                        songList.add(new Song(song_id,
                                name,
                                artist,
                                path,
                                duration,
                                albumArtUri.toString(),
                                songList.size(),album));
                    }
                }
                // Closed on every pass so one cursor is not left open per playlist member.
                newCursor.close();
            } while (cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        Log.d("SecondActivity", "size : " + songList.size());
        return songList;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host must implement ListActionListener, because row actions in the adapter are
        // reported to it; otherwise attaching fails with a RuntimeException.
        if (context instanceof ListActionListener) {
            listener = (ListActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ListActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("id");
            listType = getArguments().getInt("type");
            // For types outside 1 to 4, this list is what the adapter shows. It is null when
            // newInstance got null.
            songs = (ArrayList<Song>) getArguments().getSerializable("arr");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentResolver = getActivity().getApplicationContext().getContentResolver();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The loaders run on the main thread each time the view is created, so returning to the
        // fragment reloads fresh data.
        switch (listType) {
            case 1:
                songs = loadSongsByAlbum(categoryId, getActivity());
                break;
            case 2:
                songs = loadSongsByArtist(categoryId, getActivity());
                break;
            case 3:
                songs = loadSongsByGenre(categoryId, getActivity());
                break;
            case 4:
                songs = loadSongsByPlaylist(categoryId, getActivity());
                break;
        }
        recyclerView.setHasFixedSize(true);
        SongListAdapter adapter = new SongListAdapter(getActivity(), songs, listener, this, listType);

        // Only playlists can be reordered by dragging
        if(listType == 4) {
            recyclerView.setAdapter(adapter);
            // The helper is kept in touchHelper so that onStartDrag can begin drags that rows
            // request through this fragment as their DragStartListener.
            touchHelper = new ItemTouchHelper(new TouchCallback(adapter, true));
            touchHelper.attachToRecyclerView(recyclerView);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }
}
