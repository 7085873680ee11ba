package bass.booster.equalizermusic.model;

/**
 * A playlist, with the art of its first song and its song count.
 */
public class PlaylistItem {

    private long id;
    private String name, albumArt, songCount;

    public PlaylistItem(long id, String name, String albumArt, String songCount) {
        this.id = id;
        this.name = name;
        this.albumArt = albumArt;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getSongCount() {
        return songCount;
    }
}
