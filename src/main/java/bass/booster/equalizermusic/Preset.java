/*
 * Holds one named custom equalizer preset whose ten band levels are kept as strings.
 */
package bass.booster.equalizermusic;

public class Preset {

    String name;
    String[] bandlevels;

    public String getName()
    {
        return  name;

    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setBandLevels(String[] bandLevels)
    {
        // Copies exactly ten entries into a new array; a shorter input throws
        // ArrayIndexOutOfBoundsException and extra entries are dropped.
        bandlevels = new String[10];

        for (int a =0;a<10;a++)
        {
            bandlevels[a] = bandLevels[a];
        }

    }

    public String[] getBandLevels()
    {
        return bandlevels;
    }
}
