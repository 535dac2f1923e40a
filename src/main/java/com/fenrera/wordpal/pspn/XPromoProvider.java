package com.fenrera.wordpal.pspn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves this game's shared data (PSShareData.db, written by XPromoUtil.shareDataBetweenGames) to
 * the sibling games as content://com.fenrera.wordpal.PROVIDER. As XPromoUtil.gettingSharedData
 * asks, the game id comes as the first selection argument. Read-only.
 */
public class XPromoProvider extends ContentProvider {
    private static DBHelper dbHelper;

    /** The one helper on PSShareData.db, which XPromoUtil writes through too, so the table is created once. */
    static synchronized DBHelper dbHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new DBHelper(context.getApplicationContext());
        return dbHelper;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper(getContext()).getData(Integer.parseInt(selectionArgs[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
