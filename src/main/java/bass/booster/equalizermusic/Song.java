/*
 * Holds one audio file's MediaStore id, display strings, path and list position; only id, title,
 * artist, path and album art have getters.
 */
package bass.booster.equalizermusic;

import java.io.Serializable;

/**
 * One audio file of the library. Serializable, because song lists travel in Bundles.
 */
public class Song implements Serializable {

    private long id;
    private String title, artist, path, duration, albumArt, album;
    private int position;

    /**
     * The argument order differs from the field order: position comes before album, so callers
     * must pass them in that order.
     */
    public Song(long id, String title, String artist, String path, String duration, String albumArt, int position, String album) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.albumArt = albumArt;
        this.position = position;
        this.album = album;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArt() {
        return albumArt;
    }
}
