package bass.booster.equalizermusic.model;

import java.util.ArrayList;

import bass.booster.equalizermusic.Song;

/**
 * The songs of one folder, which is named by its path.
 */
public class Folder {

    private String path;
    private ArrayList<Song> songs;

    public Folder(String path, ArrayList<Song> songs) {
        this.path = path;
        this.songs = songs;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
