/*
 * Stand-in for the dialer app's settings provider, content://com.cylavo.provider.prefs/NAME. The
 * real one belongs to the dialer, which is not to be had here. It answers one row whose column 0
 * holds the value its caller stored with put, or null when that setting is unset.
 */
package com.cylavo.dialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PrefsProvider extends ContentProvider {
    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("dialer_prefs", Context.MODE_PRIVATE);
    }

    /** Stores a dialer setting; a null value unsets it. */
    public static void put(Context context, String name, String value) {
        store(context).edit().putString(name, value).commit();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String orderBy) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"}, 1);
        cursor.addRow(new Object[]{store(getContext()).getString(uri.getLastPathSegment(), null)});
        return cursor;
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
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
