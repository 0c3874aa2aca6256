/*
 * Stand-in for the phone's external-storage documents provider
 * (com.android.externalstorage.documents), which Robolectric does not have. Document id
 * "primary:PATH" is PATH under Environment.getExternalStorageDirectory(). It names a document,
 * lists the real children of a folder and creates a real folder for createDocument. It extends
 * ContentProvider, as Robolectric calls the five-argument query() that DocumentsProvider makes
 * final.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

public class ExternalStorageProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    /**
     * Answers a children URI with a row for each child of the folder, and a document URI with a
     * row for that document: its document id and display name, as the projection asks.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, documentId);
            return cursor;
        }
        File[] children = fileOf(documentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(cursor, documentId + "/" + child.getName());
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, fileOf(documentId).getName());
    }

    /**
     * DocumentsContract.createDocument: makes the folder and answers its document URI.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parentUri = extras.getParcelable("uri");
        String childId = DocumentsContract.getDocumentId(parentUri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        // This stub always makes a folder. The platform provider creates a plain file unless the
        // MIME type is the directory type.
        fileOf(childId).mkdirs();
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parentUri, childId));
        return out;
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
