/*
 * Detects screenshots by reacting to MediaStore changes. On each change, after a storage
 * permission check, it queries the images collection newest first. It reads the first row's
 * display name, file path and time added. It builds a ScreenShotData for the listener when either
 * the name or the path contains "screenshot", ignoring case, and the image was added at most 10
 * seconds earlier. Only the newest row is examined, so a change to an older image reports nothing.
 */
package com.cytatra.playr.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.cytatra.playr.utility.PermissionUtility;

import java.util.Locale;

/**
 * Watches the images collection. On a change it reads the newest image, and when that image is a
 * screenshot taken in the last few seconds it tells the listener.
 */
public class ScreenShotObserver extends ContentObserver {

    private static final String TAG = "ScreenShotObserver";
    /**
     * Maximum age in milliseconds, compared with now minus DATE_ADDED converted to milliseconds.
     */
    private static final long MAX_AGE_MS = 10000;
    private static final String[] PROJECTION = new String[]{
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
    };

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final ScreenShotModule.IScreenShotListener mListener;

    public ScreenShotObserver(Context context, Handler handler, ContentResolver contentResolver,
                              ScreenShotModule.IScreenShotListener listener) {
        super(handler);
        mContext = context;
        mContentResolver = contentResolver;
        mListener = listener;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Without the storage permission the images collection cannot be read.
        if (!PermissionUtility.checkReadStoragePermission(mContext)) {
            return;
        }

        // try-with-resources closes the cursor on every path, including the early returns and
        // exceptions.
        try (Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor or an empty collection gives no callback.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            // DATE_ADDED is in seconds.
            long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)) * 1000;

            // Example: DATE_ADDED 100 s becomes 100000 ms; with the clock at 108000 the age is
            // 8000, at most 10000, so the listener is called; at 111000 it is not.
            if (isScreenShot(filename, data) && System.currentTimeMillis() - dateTaken <= MAX_AGE_MS) {
                mListener.onScreenShotTaken(new ScreenShotData(dateTaken, data, filename));
            }
        } catch (Exception e) {
            // Failures such as a missing column from getColumnIndexOrThrow are logged at debug
            // level and the change is dropped.
            Log.d(TAG, "Could not read the newest image: " + e.getMessage());
        }
    }

    private static boolean isScreenShot(String filename, String data) {
        // Locale.ROOT keeps lowercasing independent of the device language, so "Screenshot" and
        // "SCREENSHOT" both match; a null name or path just fails its half.
        return (filename != null && filename.toLowerCase(Locale.ROOT).contains("screenshot"))
                || (data != null && data.toLowerCase(Locale.ROOT).contains("screenshot"));
    }
}
