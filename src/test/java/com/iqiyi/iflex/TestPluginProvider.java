/*
 * A minimal ContentProvider that only records, in onCreate, the package name of the context it was
 * given; every data operation returns null or 0.
 */
package com.iqiyi.iflex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** The provider that the test plug-in (src/test/plugin) declares; records the context it was created in. */
public class TestPluginProvider extends ContentProvider {
    /**
     * volatile, so a value written by the thread that runs onCreate is visible to the test thread
     * that asserts on it.
     */
    static volatile String createdInPackage;

    @Override
    public boolean onCreate() {
        createdInPackage = getContext().getPackageName();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
