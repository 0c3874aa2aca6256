package com.renvodex.v4_minify;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * One document of a granted document tree, read and written through the context's ContentResolver.
 */
public class DocumentTree {
    private final Context context;
    private final Uri uri;

    private DocumentTree(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The tree's own document.
     */
    public static DocumentTree fromTreeUri(Context context, Uri treeUri) {
        return new DocumentTree(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /**
     * The child whose display name is displayName, or null when none is or nothing answers.
     */
    public DocumentTree findFile(String displayName) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        // The five-argument query, which is there below API 26 too.
        Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                if (displayName.equals(cursor.getString(1))) {
                    return new DocumentTree(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public DocumentTree createDirectory(String displayName) throws FileNotFoundException {
        Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        return created == null ? null : new DocumentTree(context, created);
    }

    public Uri getUri() {
        return uri;
    }
}
