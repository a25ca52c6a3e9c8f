/*
 * Returns the current cursor row's MediaStore video _ID as a decimal string, and throws if that
 * column is missing.
 */
package com.talsanor.videocropmaster.custom;

import android.database.Cursor;
import android.provider.MediaStore;

public class CursorUtils {

    public static String getIdAsString(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        return id + "";
    }
}
