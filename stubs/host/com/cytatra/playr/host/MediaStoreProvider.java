// Stand-in for Android's media store provider (not present under Robolectric): holds image rows and
// notifies observers of inserts, as the platform does.
package com.cytatra.playr.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Images under MediaStore.Images.Media.EXTERNAL_CONTENT_URI; a query gives the newest first.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> mImages = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection, its arguments and sortOrder are ignored, so every row comes back newest
        // first; the platform provider filters and sorts by them, and it also fills columns such
        // as _id that the inserted values lack.
        List<ContentValues> images = new ArrayList<>(mImages);
        // Newest first; of images added in the same second, the last inserted.
        Collections.reverse(images);
        images.sort(Comparator.comparing((ContentValues v) -> v.getAsLong(MediaStore.Images.Media.DATE_ADDED)).reversed());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues image : images) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = image.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mImages.add(values);
        Uri inserted = ContentUris.withAppendedId(uri, mImages.size());
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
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
