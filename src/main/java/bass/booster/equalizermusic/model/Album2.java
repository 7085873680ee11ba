package bass.booster.equalizermusic.model;

/**
 * An artist, with the art of one of its albums and its track count.
 */
public class Album2 extends Album {

    public Album2(long id, String name, String art, String songCount) {
        super(id, name, art, songCount);
    }
}
