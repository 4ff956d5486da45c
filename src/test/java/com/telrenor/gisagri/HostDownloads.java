/*
 * Serves, in tests, the downloads content provider that Robolectric does not supply. openFile
 * takes the id at the end of the URI, for example 1 from a URI ending in /1, looks up the request
 * with that id in Robolectric's DownloadManager, and opens the request's destination file
 * read-only whatever mode is asked for. An unknown id raises FileNotFoundException. Every other
 * operation does nothing: the query and insert calls return null, and delete and update return 0.
 */
package com.telrenor.gisagri;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's downloads provider (authority "downloads"), which Robolectric lacks: hands the app
 * the file that a finished download wrote (DownloadManager.openDownloadedFile).
 */
public class HostDownloads extends ContentProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        DownloadManager.Request request = shadowOf((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(ContentUris.parseId(uri));
        if (request == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is opened read-only even when a write mode is asked for.
        return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
