/*
 * Stand-in for the system's documents provider, which the host (Robolectric) lacks: it serves one
 * local folder through the documents contract, with only what DocumentFile and the app's code call
 * (tree and child queries, create, open for read and write, delete). Document ids are absolute
 * paths. It is a plain ContentProvider because Robolectric's ContentResolver calls the pre-O query,
 * which DocumentsProvider refuses.
 */
package ch.jaldanex.itkuran.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class LocalDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * Registers the provider with the host, as the system has it, and returns the tree URI that
     * the folder picker hands back for folder.
     */
    public static Uri install(File folder) {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("no folder " + folder);
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = new File(DocumentsContract.getDocumentId(uri));
        File[] children = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] {file};
        if (children == null) return cursor;
        for (File child : children) {
            if (!child.exists()) continue;
            boolean dir = child.isDirectory();
            // Every file is given application/octet-stream here, whereas the system's external
            // storage provider works out a file's MIME type from the extension of its name.
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, child.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, child.getName())
                    .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                            | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
                    .add(Document.COLUMN_SIZE, dir ? null : child.length())
                    .add(Document.COLUMN_LAST_MODIFIED, child.lastModified());
        }
        return cursor;
    }

    /** DocumentsContract.createDocument and deleteDocument come here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = new File(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                // A name already in use makes creation fail and throw here, where the system
                // provider picks a unique name by adding a number.
                if (!made) throw new IllegalStateException("cannot create " + created);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, created.getPath()));
        } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            if (!delete(file)) throw new IllegalStateException("cannot delete " + file);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike DocumentsProvider, which answers with the document's
        // MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null and ignores the values, where DocumentsProvider throws
        // UnsupportedOperationException for insert, update and delete.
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
