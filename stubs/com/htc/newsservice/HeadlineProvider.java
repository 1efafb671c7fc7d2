// Stand-in for the news service's headline provider
// (content://com.rosedata.provider.AndroidRSSReader.database/headline), read directly by RSSUtil.
package com.htc.newsservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class HeadlineProvider extends ContentProvider {
    private NewsDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new NewsDatabase(getContext());
        return true;
    }

    /** The selection is passed to SQLite as the caller gives it. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.getReadableDatabase().query("headline", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * insert, update and delete change nothing here and give null or 0; only query reads the
     * shared headline table.
     */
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
