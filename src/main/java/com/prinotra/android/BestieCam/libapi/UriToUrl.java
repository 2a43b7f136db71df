/*
 * Turns a picked photo's Uri into a file path: a file Uri gives its own path and a content Uri
 * gives the DATA column of its first row; a null Uri, any other scheme or a failed query gives
 * null.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a picked photo's Uri, or null when it has none.
 */
public class UriToUrl {

    public static String get(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        // Try-with-resources closes the cursor even when reading it throws; a null cursor or zero
        // rows fall through to null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
