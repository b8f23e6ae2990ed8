/*
 * Serves as the media content provider in Robolectric tests, registered under the "media"
 * authority. It keeps every inserted row in a public list, and tests may also add rows to that
 * list directly. A query returns all rows whatever the uri or selection. Delete and update change
 * nothing.
 */
package com.prinotra.smart;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Test helper: the device's media store, keeping the rows inserted into it. */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Tests may fill this list directly instead of going through insert.
     */
    public final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // With no projection the cursor has only the _id and _data columns.
        MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{"_id", "_data"} : projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++)
                values[i] = cursor.getColumnName(i).equals("_id") ? rows.indexOf(row) + 1 : row.get(cursor.getColumnName(i));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
