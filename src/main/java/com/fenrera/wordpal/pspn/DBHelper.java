/*
 * Keeps one row of shared game data in a local SQLite table: the serialized data of all games, the
 * time of the last update and the cross-game progress. Every write targets the fixed id 10.
 * insertContact inserts when the table is empty and updates otherwise, so repeated calls keep that
 * single row. The other methods read rows by id, count rows or delete by id.
 */
package com.fenrera.wordpal.pspn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import renlevia.Constants;

/**
 * DBHelper for the XPromo shared-data database.
 */
public class DBHelper extends SQLiteOpenHelper
{

    /**
     * Passes schema version 1 to SQLiteOpenHelper, which creates the table through onCreate the
     * first time the database is opened.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public static final String DATABASE_NAME = "PSShareData.db";
    /**
     * These names match the table and columns created in onCreate, but the methods below use
     * string literals instead, so renaming a table or column means changing both places.
     */
    public static final String CONTACTS_TABLE_NAME = "sharedData";
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String CONTACTS_CROSS_GAME_PROGRESS = "crossGameProgress";

    private HashMap hp;
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key, so SQL does not enforce unique ids; insertContact keeps a
        // single row id 10. The int8 lastUpdate column holds the 64-bit seconds value that
        // XPromoUtil passes in.
        db.execSQL(
                "create table sharedData " +
                        "(id int, allGamesData text, lastUpdate int8, crossGameProgress text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any stored shared data is discarded; the table is then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS sharedData");
        onCreate(db);
    }

    public boolean insertContact (String gamesData, long lastUpdate, String crossGameProgress) {
        Log.i(Constants.TAG, "this is sql insert");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 10);
        contentValues.put("allGamesData", gamesData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", crossGameProgress);
        // The row count decides the branch: an empty table gets a new row with id 10, and
        // otherwise the row with id 10 is overwritten. The results of insert and update are
        // ignored.
        if(numberOfRows() == 0){
            db.insert("sharedData", null, contentValues);
        }
        else {
            db.update("sharedData", contentValues, "id = ? ", new String[] { Integer.toString(10) } );
        }
        return true;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is an int, so concatenating it into the SQL needs no quoting. The caller must
        // close the returned cursor.
        return db.rawQuery( "select * from sharedData where id=" + Integer.toString(id), null );
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, and this narrows it to int.
        return (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
    }

    /**
     * Does the same as the update branch of insertContact. On an empty table nothing is written,
     * but it still returns true.
     */
    public boolean updateContact (String gamesData, long lastUpdate, String crossGameProgress) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 10);
        contentValues.put("allGamesData", gamesData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", crossGameProgress);
        db.update("sharedData", contentValues, "id = ? ", new String[] { Integer.toString(10) } );
        return true;
    }

    public Integer deleteContact (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows were deleted. A null id throws when it is unboxed for
        // Integer.toString.
        return db.delete("sharedData",
                "id = ? ",
                new String[] { Integer.toString(id) });
    }
}
