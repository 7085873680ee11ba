// Stands in for Android's MediaStore on the device: under Robolectric MediaStore has no content,
// so this provider answers the authority "media" from an in-memory SQLite database that is filled
// from a tab-separated library text (path, title, artist, album, genre, duration in ms).
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@SuppressWarnings({"deprecation", "fallthrough"}) // MediaStore's own (deprecated) column names
public class MediaStoreProvider extends ContentProvider {

    private static final String AUTHORITY = "media";

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUM_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTIST_ID = 6;
    private static final int GENRES = 7;
    private static final int GENRE_ID = 8;
    private static final int GENRE_MEMBERS = 9;
    private static final int PLAYLISTS = 10;
    private static final int PLAYLIST_ID = 11;
    private static final int PLAYLIST_MEMBERS = 12;
    private static final int PLAYLIST_MEMBER_ID = 13;

    // The volume segment is matched by a wildcard and never read, so any volume name, "internal"
    // included, returns the same rows here; on a device each volume holds its own content.
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" is the volume name; the app only uses "external".
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
    }

    /** Columns of the audio table other than _id, in MediaStore's names, with their SQL types. */
    private static final String[][] AUDIO_COLUMNS = {
            {MediaStore.Audio.Media.DATA, "TEXT"},
            {MediaStore.Audio.Media.DISPLAY_NAME, "TEXT"},
            {MediaStore.Audio.Media.TITLE, "TEXT"},
            {MediaStore.Audio.Media.TITLE_KEY, "TEXT"},
            {MediaStore.Audio.Media.ARTIST, "TEXT"},
            {MediaStore.Audio.Media.ARTIST_ID, "INTEGER"},
            {MediaStore.Audio.Media.ARTIST_KEY, "TEXT"},
            {MediaStore.Audio.Media.ALBUM, "TEXT"},
            {MediaStore.Audio.Media.ALBUM_ID, "INTEGER"},
            {MediaStore.Audio.Media.ALBUM_KEY, "TEXT"},
            {MediaStore.Audio.Media.GENRE, "TEXT"},
            {MediaStore.Audio.Media.GENRE_ID, "INTEGER"},
            {MediaStore.Audio.Media.DURATION, "INTEGER"},
            {MediaStore.Audio.Media.MIME_TYPE, "TEXT"},
            {MediaStore.Audio.Media.IS_MUSIC, "INTEGER"},
            {MediaStore.Audio.Media.IS_PODCAST, "INTEGER"},
            {MediaStore.Audio.Media.IS_RINGTONE, "INTEGER"},
            {MediaStore.Audio.Media.IS_ALARM, "INTEGER"},
            {MediaStore.Audio.Media.IS_NOTIFICATION, "INTEGER"},
            {MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, "TEXT"},
    };

    private SQLiteDatabase db;

    /**
     * Registers a new provider for the authority "media" with Robolectric, fills it from the
     * library text (or from the file it names, when given a path to an existing file), and tells
     * Robolectric's MediaPlayer shadow each file's duration.
     */
    public static MediaStoreProvider install(String libraryTsv) {
        String text = libraryTsv;
        if (text.indexOf('\t') < 0 && text.indexOf('\n') < 0) {
            Path file = Paths.get(text.trim());
            if (Files.isRegularFile(file)) {
                try {
                    text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read " + file, e);
                }
            }
        }
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        provider.load(text);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY");
        // Typed columns give SQLite's affinity, so "album_id = ?" with the text "2" matches 2.
        for (String[] c : AUDIO_COLUMNS) {
            audio.append(", ").append(c[0]).append(' ').append(c[1]);
        }
        db.execSQL(audio.append(')').toString());
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, "
                + MediaStore.Audio.Albums.ALBUM_ID + " INTEGER, "
                + MediaStore.Audio.Albums.ALBUM + " TEXT, "
                + MediaStore.Audio.Albums.ALBUM_KEY + " TEXT, "
                + MediaStore.Audio.Albums.ARTIST + " TEXT, "
                + MediaStore.Audio.Albums.ARTIST_ID + " INTEGER, "
                + MediaStore.Audio.Albums.ARTIST_KEY + " TEXT, "
                + MediaStore.Audio.Albums.ALBUM_ART + " TEXT, "
                + MediaStore.Audio.Albums.NUMBER_OF_SONGS + " INTEGER)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, "
                + MediaStore.Audio.Artists.ARTIST + " TEXT, "
                + MediaStore.Audio.Artists.ARTIST_KEY + " TEXT, "
                + MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " INTEGER, "
                + MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, " + MediaStore.Audio.Genres.NAME + " TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Audio.Playlists.NAME + " TEXT, "
                + MediaStore.Audio.Playlists.DATA + " TEXT, "
                + MediaStore.Audio.Playlists.DATE_ADDED + " INTEGER, "
                + MediaStore.Audio.Playlists.DATE_MODIFIED + " INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist_id INTEGER NOT NULL, audio_id INTEGER NOT NULL, play_order INTEGER)");
        // Each song has at most one genre (its genre_id), so a genre's members are the songs
        // themselves: their own _id and columns, plus audio_id.
        db.execSQL("CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio"
                + " WHERE " + MediaStore.Audio.Media.GENRE_ID + " IS NOT NULL");
        // Playlist members keep the map row's own _id, with the song's columns joined in.
        StringBuilder members = new StringBuilder("CREATE VIEW playlist_members AS SELECT m._id AS _id,"
                + " m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order");
        for (String[] c : AUDIO_COLUMNS) {
            members.append(", a.").append(c[0]).append(" AS ").append(c[0]);
        }
        members.append(" FROM audio_playlists_map m LEFT JOIN audio a ON a._id = m.audio_id");
        db.execSQL(members.toString());
        return true;
    }

    /** Fills the tables from the library text; every id is computed from the rows. */
    public void load(String libraryTsv) {
        Map<String, Long> artistIds = new LinkedHashMap<>();
        Map<String, Long> albumIds = new LinkedHashMap<>();
        Map<String, Long> genreIds = new LinkedHashMap<>();
        Map<Long, String> albumArtist = new LinkedHashMap<>();
        Map<Long, Integer> albumSongs = new LinkedHashMap<>();
        Map<Long, Set<Long>> artistAlbums = new LinkedHashMap<>();
        Map<Long, Integer> artistTracks = new LinkedHashMap<>();

        db.beginTransaction();
        try {
            long audioId = 0;
            for (String line : libraryTsv.split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f.length < 6) {
                    throw new IllegalArgumentException("expected 6 tab-separated fields: " + line);
                }
                String path = f[0].trim();
                String title = f[1].trim();
                String artist = f[2].trim();
                String album = f[3].trim();
                String genre = f[4].trim();
                long duration = Long.parseLong(f[5].trim());
                audioId++;

                Long artistId = artistIds.get(artist);
                if (artistId == null) {
                    artistId = (long) artistIds.size() + 1;
                    artistIds.put(artist, artistId);
                }
                Long albumId = albumIds.get(album);
                if (albumId == null) {
                    // Albums are told apart by name alone, so same-titled albums by different
                    // artists share one id, with the first song's artist, whereas MediaStore gives
                    // them separate ids when their files lie in different folders.
                    albumId = (long) albumIds.size() + 1;
                    albumIds.put(album, albumId);
                    albumArtist.put(albumId, artist);
                }
                albumSongs.merge(albumId, 1, Integer::sum);
                artistAlbums.computeIfAbsent(artistId, k -> new LinkedHashSet<>()).add(albumId);
                artistTracks.merge(artistId, 1, Integer::sum);
                Long genreId = null;
                if (!genre.isEmpty()) {
                    genreId = genreIds.get(genre);
                    if (genreId == null) {
                        genreId = (long) genreIds.size() + 1;
                        genreIds.put(genre, genreId);
                    }
                }

                String fileName = path.substring(path.lastIndexOf('/') + 1);
                String folder = path.lastIndexOf('/') > 0
                        ? path.substring(path.lastIndexOf('/', path.lastIndexOf('/') - 1) + 1, path.lastIndexOf('/'))
                        : "";
                ContentValues v = new ContentValues();
                v.put(BaseColumns._ID, audioId);
                v.put(MediaStore.Audio.Media.DATA, path);
                v.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                v.put(MediaStore.Audio.Media.TITLE, title);
                v.put(MediaStore.Audio.Media.TITLE_KEY, key(title));
                v.put(MediaStore.Audio.Media.ARTIST, artist);
                v.put(MediaStore.Audio.Media.ARTIST_ID, artistId);
                v.put(MediaStore.Audio.Media.ARTIST_KEY, key(artist));
                v.put(MediaStore.Audio.Media.ALBUM, album);
                v.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
                v.put(MediaStore.Audio.Media.ALBUM_KEY, key(album));
                v.put(MediaStore.Audio.Media.GENRE, genre.isEmpty() ? null : genre);
                v.put(MediaStore.Audio.Media.GENRE_ID, genreId);
                v.put(MediaStore.Audio.Media.DURATION, duration);
                // The MIME type is guessed from the file extension only; MediaStore takes it from
                // the file itself.
                v.put(MediaStore.Audio.Media.MIME_TYPE, mimeType(fileName));
                // Every song is marked as music and never as podcast, ringtone, alarm or
                // notification, whatever its path, unlike MediaStore, which sets these flags from
                // the file and the folder it lies in.
                v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                v.put(MediaStore.Audio.Media.IS_PODCAST, 0);
                v.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
                v.put(MediaStore.Audio.Media.IS_ALARM, 0);
                v.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
                v.put(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, folder);
                db.insertOrThrow("audio", null, v);

                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                        new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            }

            for (Map.Entry<String, Long> e : albumIds.entrySet()) {
                long id = e.getValue();
                String artist = albumArtist.get(id);
                ContentValues v = new ContentValues();
                v.put(BaseColumns._ID, id);
                v.put(MediaStore.Audio.Albums.ALBUM_ID, id);
                v.put(MediaStore.Audio.Albums.ALBUM, e.getKey());
                v.put(MediaStore.Audio.Albums.ALBUM_KEY, key(e.getKey()));
                v.put(MediaStore.Audio.Albums.ARTIST, artist);
                v.put(MediaStore.Audio.Albums.ARTIST_ID, artistIds.get(artist));
                v.put(MediaStore.Audio.Albums.ARTIST_KEY, key(artist));
                // Album art is always null here, whereas a device can give a path to cached art.
                v.putNull(MediaStore.Audio.Albums.ALBUM_ART);
                v.put(MediaStore.Audio.Albums.NUMBER_OF_SONGS, albumSongs.get(id));
                db.insertOrThrow("albums", null, v);
            }
            for (Map.Entry<String, Long> e : artistIds.entrySet()) {
                long id = e.getValue();
                ContentValues v = new ContentValues();
                v.put(BaseColumns._ID, id);
                v.put(MediaStore.Audio.Artists.ARTIST, e.getKey());
                v.put(MediaStore.Audio.Artists.ARTIST_KEY, key(e.getKey()));
                v.put(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, artistAlbums.get(id).size());
                v.put(MediaStore.Audio.Artists.NUMBER_OF_TRACKS, artistTracks.get(id));
                db.insertOrThrow("artists", null, v);
            }
            for (Map.Entry<String, Long> e : genreIds.entrySet()) {
                ContentValues v = new ContentValues();
                v.put(BaseColumns._ID, e.getValue());
                v.put(MediaStore.Audio.Genres.NAME, e.getKey());
                db.insertOrThrow("genres", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Where w = new Where(selection, selectionArgs);
        String table;
        String defaultSort;
        switch (match(uri)) {
            case MEDIA:
                table = "audio";
                defaultSort = MediaStore.Audio.Media.TITLE_KEY;
                break;
            case MEDIA_ID:
                table = "audio";
                defaultSort = null;
                w.and("_id = ?", uri.getLastPathSegment());
                break;
            case ALBUMS:
                table = "albums";
                defaultSort = MediaStore.Audio.Albums.ALBUM_KEY;
                break;
            case ALBUM_ID:
                table = "albums";
                defaultSort = null;
                w.and("_id = ?", uri.getLastPathSegment());
                break;
            case ARTISTS:
                table = "artists";
                defaultSort = MediaStore.Audio.Artists.ARTIST_KEY;
                break;
            case ARTIST_ID:
                table = "artists";
                defaultSort = null;
                w.and("_id = ?", uri.getLastPathSegment());
                break;
            case GENRES:
                table = "genres";
                defaultSort = MediaStore.Audio.Genres.NAME;
                break;
            case GENRE_ID:
                table = "genres";
                defaultSort = null;
                w.and("_id = ?", uri.getLastPathSegment());
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                defaultSort = MediaStore.Audio.Media.TITLE_KEY;
                w.and("genre_id = ?", uri.getPathSegments().get(3));
                break;
            case PLAYLISTS:
                table = "playlists";
                defaultSort = MediaStore.Audio.Playlists.NAME;
                break;
            case PLAYLIST_ID:
                table = "playlists";
                defaultSort = null;
                w.and("_id = ?", uri.getLastPathSegment());
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_members";
                defaultSort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                w.and("playlist_id = ?", uri.getPathSegments().get(3));
                break;
            case PLAYLIST_MEMBER_ID:
                table = "playlist_members";
                defaultSort = null;
                w.and("playlist_id = ?", uri.getPathSegments().get(3));
                w.and("_id = ?", uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : String.join(", ", projection));
        sql.append(" FROM ").append(table).append(w.sql());
        String order = sortOrder != null && !sortOrder.trim().isEmpty() ? sortOrder : defaultSort;
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        return db.rawQuery(sql.toString(), w.args());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (match(uri)) {
            case PLAYLISTS: {
                long now = System.currentTimeMillis() / 1000;
                ContentValues v = new ContentValues();
                v.put(MediaStore.Audio.Playlists.NAME, values.getAsString(MediaStore.Audio.Playlists.NAME));
                v.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
                v.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
                long id = db.insertOrThrow("playlists", null, v);
                return ContentUris.withAppendedId(uri, id);
            }
            case PLAYLIST_MEMBERS: {
                ContentValues v = new ContentValues();
                v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                v.put("audio_id", values.getAsLong(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                v.put("play_order", values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                long id = db.insertOrThrow("audio_playlists_map", null, v);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                // Only playlists and playlist members can be inserted here, so inserting into
                // songs, albums, artists or genres throws; MediaStore accepts inserts of new audio
                // media.
                throw new UnsupportedOperationException("insert not supported: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = new Where(selection, selectionArgs);
        switch (match(uri)) {
            case PLAYLIST_ID:
                w.and("_id = ?", uri.getLastPathSegment());
                // fall through
            case PLAYLISTS: {
                db.beginTransaction();
                try {
                    db.execSQL("DELETE FROM audio_playlists_map WHERE playlist_id IN (SELECT _id FROM playlists"
                            + w.sql() + ")", w.args());
                    int n = db.delete("playlists", w.clause(), w.args());
                    db.setTransactionSuccessful();
                    return n;
                } finally {
                    db.endTransaction();
                }
            }
            case PLAYLIST_MEMBER_ID:
                w.and("_id = ?", uri.getLastPathSegment());
                // fall through
            case PLAYLIST_MEMBERS:
                w.and("playlist_id = ?", uri.getPathSegments().get(3));
                return db.delete("audio_playlists_map", w.clause(), w.args());
            default:
                throw new UnsupportedOperationException("delete not supported: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, while MediaStore accepts updates such as renaming a
        // playlist or moving its members.
        throw new UnsupportedOperationException("update not supported: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas MediaStore answers its audio URIs with a cursor dir or item
        // MIME type.
        return null;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return code;
    }

    private static String key(String s) {
        // Keys here are only the lowercased text, unlike MediaStore's keys, which also drop
        // leading articles and punctuation and are collation keys, so sorting by a key column can
        // order rows differently than on a device.
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static String mimeType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/x-wav";
            case "flac": return "audio/flac";
            default: return "audio/" + ext;
        }
    }

    /**
     * A WHERE clause built from the caller's selection plus conditions taken from the URI, with
     * every value bound as a parameter. As on a device, more arguments than placeholders throw.
     */
    private static final class Where {
        private final List<String> parts = new ArrayList<>();
        private final List<String> args = new ArrayList<>();

        Where(String selection, String[] selectionArgs) {
            if (selection != null && !selection.trim().isEmpty()) {
                parts.add("(" + selection + ")");
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
        }

        /** Adds a condition whose placeholders come before the caller's. */
        void and(String condition, String arg) {
            parts.add(0, condition);
            args.add(0, arg);
        }

        String clause() {
            return parts.isEmpty() ? null : String.join(" AND ", parts);
        }

        String sql() {
            return parts.isEmpty() ? "" : " WHERE " + clause();
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }
}
