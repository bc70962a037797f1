/*
 * Content provider that exposes the geocoder to other apps. A query passes the number, region and
 * language in selectionArgs and gets back a one-column cursor holding the description. It gets an
 * empty cursor when arguments are missing or nothing is found. The URI, projection, selection and
 * sort order are ignored, and every write operation does nothing.
 */
package com.cylavo.dialer.plugin.geocoder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cylavo.dialer.plugin.geocoder.data.PhoneGeocoder;

import java.util.Locale;

public class TheProvider extends ContentProvider {
    final static String[] columns = new String[]{"G"};
    /**
     * One PhoneGeocoder instance serves every query to this provider.
     */
    final PhoneGeocoder geoLookup = new PhoneGeocoder();

    /**
     * Parses the same way as Main.parseLocale: underscore-separated language, country and variant,
     * with the default locale for empty input or more than three parts.
     */
    public static Locale parseLocale(String code) {
        if (TextUtils.isEmpty(code)) {
            return Locale.getDefault();
        }

        String[] segs = code.split("_");
        Locale loc = Locale.getDefault();
        if (segs.length == 3) {
            loc = new Locale(segs[0], segs[1], segs[2]);
        } else if (segs.length == 2) {
            loc = new Locale(segs[0], segs[1]);
        } else if (segs.length == 1) {
            loc = new Locale(segs[0]);
        }
        return loc;
    }

    /**
     * Empty results still carry the column name, so callers can look up the column without a null
     * check.
     */
    Cursor emptyCursor() {
        return new MatrixCursor(columns, 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String orderBy) {
        // Expected arguments, in order: number, region code, language code and an optional
        // validity flag.
        if (selectionArgs == null || selectionArgs.length < 3) {
            return emptyCursor();
        }

        String number = selectionArgs[0];
        String country = selectionArgs[1];
        String lang = selectionArgs[2];
        boolean checkValidity = true;
        // A null fourth argument skips the checks that the number is valid. Any non-null value,
        // or no fourth argument, keeps them.
        if (selectionArgs.length > 3) {
            checkValidity = (selectionArgs[3] != null);
        }

        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(country)) {
            return emptyCursor();
        }

        // An empty language code falls back to the device default locale.
        Locale locale = parseLocale(lang);
        String ret = geoLookup.geocode(number, country, locale, checkValidity);
        if (TextUtils.isEmpty(ret)) {
            return emptyCursor();
        }

        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(new String[]{ret});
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
