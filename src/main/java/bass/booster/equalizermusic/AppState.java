package bass.booster.equalizermusic;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Process-wide mutable state shared through static fields. Nothing here is persisted, so the
 * values last only as long as the process.
 */
public class AppState
{
    public static boolean equalizerEnabled,bassBoostEnabled,virtualizerEnabled;
    public static MusicService musicService;
    public static String[] presetNames;
    public static int minBandLevel,maxBandLevel,songPosition=0,bandRange[];
    /**
     * bandLevels has ten slots, matching the ten band columns in PresetDatabase. savedSettings has
     * nine.
     */
    public static int presetCount,themeIndex = 0,seekPosition = 0,bandLevels[] = new int[]{0,0,0,0,0,0,0,0,0,0},centerFrequencies[],presetLevels[][],savedSettings[] = new int[]{0,0,0,0,0,0,0,0,0},currentTab = 0;
    public static boolean shuffleEnabled = false,repeatEnabled = false,serviceStarted = false,appVisible = false,presetModified = false,reverbEnabled;
    /**
     * selectedPreset and editedPreset start at -1, which is outside any list index.
     */
    public static int lastPlayedIndex = -1,playbackMode = 1,virtualizerMode = 1,repeatMode = 1,equalizerMode = 1,reverbMode = 1,bassMode = 1,selectedPreset = -1,editedPreset = -1;
    public static String currentTitle,currentPath,bandLabels[] = new String[]{"","","","","","","","","",""};
    public static float virtualizerStrength = 0,bassStrength = 0,leftVolume = 1,rightVolume = 1,playbackSpeed = 1,pitch = 1,volume = 1;
    public static boolean loudnessEnabled = false;
    public static  int currentIndex = 0;
    public static  Context context,appContext;
    public static Activity activity;
    public static ArrayList<Preset> presets;
    public static ArrayList<Song> songs = new ArrayList<Song> () ;
    public static ArrayList<Song> playlistSongs ;
    public static Boolean firstRun = false;
    /**
     * The page the queue came from: 0 all songs, 4 playlist, 5 now playing, 7 search. It starts at
     * -1, so the first song picked from the library always loads the library into the queue.
     */
    public static int playSource = -1;
    /**
     * A playlist changed, so the library reloads its playlist page on resume.
     */
    public static boolean playlistChanged = false,isPrepared = false;
}
