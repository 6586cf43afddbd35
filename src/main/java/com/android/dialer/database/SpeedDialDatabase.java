/*
 * Keeps speed-dial slots in a local SQLite table and joins them with the contacts provider when
 * they are read. Inserts and deletes touch only the table. querySpeedDials walks every stored slot
 * and fetches number, name, photo and contact ids from the Data row it names. The helper is a
 * process-wide singleton, so every caller shares one database.
 */
package com.android.dialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;

import com.android.dialer.speeddial.SpeedDialEntry;

import java.util.ArrayList;

/**
 * Speed-dial assignments: one row per slot (number_key) holding the contacts data row id of the
 * chosen number (speed_dial_data_id).
 */
public final class SpeedDialDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "speed_dial";
    /**
     * Read by position in querySpeedDials: 0 number, 1 name, 2 photo id, 3 raw contact id, 4
     * contact id. Reordering it changes which values reach SpeedDialEntry.
     */
    private static final String[] DATA_PROJECTION = {
        "data1", "display_name", "photo_id", "raw_contact_id", "contact_id",
    };
    private static SpeedDialDatabase instance;
    private final Context context;

    private SpeedDialDatabase(Context context) {
        super(context, "speed_dial.db", null, 1);
        this.context = context;
    }

    public static synchronized SpeedDialDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding on to whatever
            // activity called first.
            instance = new SpeedDialDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // number_key is the primary key, so one slot holds at most one number. Inserting a second
        // row for a taken slot fails, insert returns -1, and the old assignment stays.
        db.execSQL("CREATE TABLE " + TABLE
                + " (number_key INTEGER PRIMARY KEY, speed_dial_data_id INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertSpeedDial(ContentValues values) {
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteSpeedDial(int key) {
        getWritableDatabase().delete(TABLE, "number_key = ?", new String[] {String.valueOf(key)});
    }

    /**
     * One entry per stored slot, filled from its contacts data row; a slot whose data row is gone
     * is left out.
     */
    public ArrayList querySpeedDials() {
        ArrayList entries = new ArrayList();
        Cursor slots = getReadableDatabase().query(TABLE,
                new String[] {"number_key", "speed_dial_data_id"}, null, null, null, null, null);
        try {
            while (slots.moveToNext()) {
                // One provider query per slot; the stored id is matched against the Data row's
                // _id.
                Cursor data = context.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI, DATA_PROJECTION, "_id = ?",
                        new String[] {String.valueOf(slots.getLong(1))}, null);
                if (data == null) {
                    continue;
                }
                if (data.moveToFirst()) {
                    // The argument order is slot, data id, raw contact id, number, name, photo id,
                    // contact id.
                    entries.add(new SpeedDialEntry(slots.getInt(0), slots.getInt(1),
                            data.getInt(3), data.getString(0), data.getString(1),
                            data.getInt(2), data.getInt(4)));
                }
                data.close();
            }
        } finally {
            slots.close();
        }
        return entries;
    }
}
