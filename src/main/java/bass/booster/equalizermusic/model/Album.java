package bass.booster.equalizermusic.model;

/**
 * An album, or a genre (which has no artist), with its art and song count.
 */
public class Album {

    private long id;
    private String name, artist, art, songCount;

    public Album(long id, String name, String artist, String art, String songCount) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.art = art;
        this.songCount = songCount;
    }

    public Album(long id, String name, String art, String songCount) {
        this(id, name, null, art, songCount);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArt() {
        return art;
    }

    public String getSongCount() {
        return songCount;
    }
}
