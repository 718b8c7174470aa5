package com.android.cts.squarehomepro;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a provider of document-tree URIs over folders on disk, standing where the system's
 * folder picker answers OPEN_DOCUMENT_TREE (Robolectric calls the query form that DocumentsProvider
 * refuses). Document ids are absolute paths.
 */
public class TreeProvider extends TestProvider {
    private static final String AUTHORITY = "test.documents";

    /**
     * Registers the provider and returns the tree URI of dir. The files now in dir are served as
     * streams (a file descriptor's close fails under Robolectric on Java 17).
     */
    static Uri treeUri(File dir) {
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
        serve(tree, dir);
        return tree;
    }

    private static void serve(Uri tree, File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) serve(tree, f);
            else shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                    DocumentsContract.buildDocumentUriUsingTree(tree, f.getAbsolutePath()), () -> open(f));
        }
    }

    private static InputStream open(File f) {
        try {
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        File f = new File(DocumentsContract.getDocumentId(uri));
        File[] rows = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : new File[] {f};
        for (File row : rows) {
            MatrixCursor.RowBuilder b = c.newRow();
            b.add(Document.COLUMN_DOCUMENT_ID, row.getAbsolutePath());
            b.add(Document.COLUMN_DISPLAY_NAME, row.getName());
            b.add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            b.add(Document.COLUMN_LAST_MODIFIED, row.lastModified());
            b.add(Document.COLUMN_FLAGS, 0);
        }
        return c;
    }
}
