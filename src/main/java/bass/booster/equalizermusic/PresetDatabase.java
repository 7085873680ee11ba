/*
 * Stores user-made equalizer presets in the SQLite database PRESETLIST, with one CUSTOM_PRESETS
 * row per preset: a name column and ten text band columns. savePreset writes a row, getPresets
 * reads every row back into Preset objects, deletePreset removes rows by name and getPresetCount
 * counts rows. The table is created on first open and dropped and recreated on a version upgrade.
 */
package bass.booster.equalizermusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class PresetDatabase extends SQLiteOpenHelper
{
    Cursor cursor;
    SQLiteDatabase database;
    ArrayList<Preset> presets;

    public PresetDatabase (Context context)
    {
        // Schema version 1; opening with a higher version runs onUpgrade.
        super(context,"PRESETLIST",null,1);
    }

    public ArrayList<Preset> getPresets()
    {
        presets = new ArrayList<Preset> ();
        database = this.getReadableDatabase();
        cursor = database.rawQuery("SELECT * FROM CUSTOM_PRESETS",null);

        if(cursor!=null)
        {
            // An empty table skips the loop and returns an empty list.
            if(cursor.moveToFirst())
            {
                do
                {
                    Preset preset = new Preset ();
                    // Column 0 of SELECT * is PRESET_NAME, the first column in the CREATE TABLE
                    // order.
                    String name = cursor.getString(0);
                    preset.setName(name);

                    // Band columns are looked up by name, so Preset1 to Preset10 land in band
                    // slots 0 to 9 whatever the column order.
                    String[] bandlevels = new String[]{
                            cursor.getString(cursor.getColumnIndex("Preset1")),
                            cursor.getString(cursor.getColumnIndex("Preset2")),
                            cursor.getString(cursor.getColumnIndex("Preset3")),
                            cursor.getString(cursor.getColumnIndex("Preset4")),
                            cursor.getString(cursor.getColumnIndex("Preset5")),
                            cursor.getString(cursor.getColumnIndex("Preset6")),
                            cursor.getString(cursor.getColumnIndex("Preset7")),
                            cursor.getString(cursor.getColumnIndex("Preset8")),
                            cursor.getString(cursor.getColumnIndex("Preset9")),
                            cursor.getString(cursor.getColumnIndex("Preset10"))
                    };

                    preset.setBandLevels(bandlevels);
                    presets.add(preset);
                }
                while (cursor.moveToNext());
            }
        }

        database.close();
        cursor.close();

        return presets;
    }


    public void deletePreset(String name)
    {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();

        writableDatabase.beginTransaction();

        // Removes every row whose name matches exactly, so all presets saved under one name go
        // together.
        writableDatabase.delete("CUSTOM_PRESETS", "PRESET_NAME=?", new String[]{name});

        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    /**
     * Inserts without looking for an existing name, so saving the same name twice leaves two rows.
     * values must hold at least ten entries, or indexing past the end throws.
     */
    void savePreset (String name,String[] values)
    {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("PRESET_NAME",name);
        contentValues.put("Preset1",values[0]);
        contentValues.put("Preset2",values[1]);
        contentValues.put("Preset3",values[2]);
        contentValues.put("Preset4",values[3]);
        contentValues.put("Preset5",values[4]);
        contentValues.put("Preset6",values[5]);
        contentValues.put("Preset7",values[6]);
        contentValues.put("Preset8",values[7]);
        contentValues.put("Preset9",values[8]);
        contentValues.put("Preset10",values[9]);

        writableDatabase.beginTransaction();

        writableDatabase.insert("CUSTOM_PRESETS",null,contentValues);

        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();


        writableDatabase.close();
    }

    public int  getPresetCount()
    {
        int count = 0;

        // Counts by fetching every row and taking the cursor size.
        Cursor countCursor = this.getReadableDatabase().rawQuery("SELECT * from CUSTOM_PRESETS",null);

        if(countCursor!=null)
            count = countCursor.getCount();

        countCursor.close();

        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE CUSTOM_PRESETS(PRESET_NAME TEXT,Preset1 TEXT,Preset2 TEXT,Preset3 TEXT,Preset4 TEXT,Preset5 TEXT,Preset6 TEXT,Preset7 TEXT,Preset8 TEXT,Preset9 TEXT,Preset10 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade keeps no data: stored presets are lost when the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS CUSTOM_PRESETS");
        onCreate(db);
    }
}
