/*
 * Checks the preset store on the Robolectric application context. savePreset adds a row of ten
 * band levels kept as strings, getPresets returns rows in save order, getPresetCount counts them
 * and deletePreset removes by name.
 */
package bass.booster.equalizermusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The presets store. */
@RunWith(RobolectricTestRunner.class)
public class PresetDatabaseTest {
    /**
     * Ten band levels kept as strings; getBandLevels must give back equal arrays.
     */
    private static final String[] ROCK = {"5", "4", "3", "0", "-1", "-1", "0", "3", "4", "5"};
    private static final String[] FLAT = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
    /**
     * A new store object is built for each test on the shared application.
     */
    private final PresetDatabase presets = new PresetDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void savesListsCountsAndDeletesNamedPresets() {
        presets.savePreset("Rock", ROCK);
        presets.savePreset("Flat", FLAT);
        assertEquals(Arrays.asList("Rock", "Flat"), names());
        assertArrayEquals(ROCK, presets.getPresets().get(0).getBandLevels());
        assertEquals(2, presets.getPresetCount());

        presets.deletePreset("Rock");
        assertEquals(Arrays.asList("Flat"), names());
        assertArrayEquals(FLAT, presets.getPresets().get(0).getBandLevels());
        assertEquals(1, presets.getPresetCount());
    }

    @Test
    public void savingANameAgainAddsARowAndDeleteRemovesEveryRowOfThatName() {
        presets.savePreset("Rock", ROCK);
        presets.savePreset("Rock", FLAT);
        presets.savePreset("Flat", FLAT);
        assertEquals(Arrays.asList("Rock", "Rock", "Flat"), names());
        // Saving Rock again adds a second row instead of replacing the first, so row 1 holds FLAT.
        assertArrayEquals(FLAT, presets.getPresets().get(1).getBandLevels());

        // One delete by name removes both Rock rows.
        presets.deletePreset("Rock");
        assertEquals(Arrays.asList("Flat"), names());
        assertEquals(1, presets.getPresetCount());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Preset preset : presets.getPresets())
            names.add(preset.getName());
        return names;
    }
}
