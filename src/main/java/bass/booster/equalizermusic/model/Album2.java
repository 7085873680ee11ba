package bass.booster.equalizermusic.model;

/**
 * An artist, with the art of one of its albums and its track count.
 */
public class Album2 {

    private long id;
    private String name, art, songCount;

    public Album2(long id, String name, String art, String songCount) {
        this.id = id;
        this.name = name;
        this.art = art;
        this.songCount = songCount;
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
