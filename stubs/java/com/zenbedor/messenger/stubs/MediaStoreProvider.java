/*
 * Stand-in for the device's MediaStore, which Robolectric lacks: there an insert leads nowhere and
 * its stream can't be opened. A ContentProvider for the "media" authority: each insert adds a row
 * with the given values under the collection's URI, whose bytes live in a file of its own; update
 * merges values and query lists a collection's rows. The tests and the start example register it
 * with Robolectric.setupContentProvider.
 */
package com.zenbedor.messenger.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri collection, ContentValues values) {
        Uri row = ContentUris.withAppendedId(collection, ++lastId);
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
        ContentValues row = rows.get(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String where, String[] args) {
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override public synchronized Cursor query(Uri collection, String[] projection, String where, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        for (Map.Entry<Uri, ContentValues> e : rows.entrySet()) {
            if (!ContentUris.removeId(e.getKey()).equals(collection)) continue;
            Object[] r = new Object[projection.length];
            for (int i = 0; i < r.length; i++)
                r[i] = BaseColumns._ID.equals(projection[i]) ? ContentUris.parseId(e.getKey()) : e.getValue().get(projection[i]);
            c.addRow(r);
        }
        return c;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        File f = new File(getContext().getDir("media", 0), String.valueOf(ContentUris.parseId(uri)));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
}
