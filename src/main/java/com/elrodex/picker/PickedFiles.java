/*
 * Exposes read-only files below ROOT as documents whose id has the form tmp|keep/folder/name. Pick
 * turns an absolute path into a uri through uriForPath. queryDocument and openDocument check every
 * id through fileFor again on each access. There are no roots or children, so documents are
 * reachable only through uris already handed out.
 */
package com.elrodex.picker;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The files the Mac's picker handed over, all of them under /data/local/tmp/elrodex-pick,
 * served read-only. A document's id is its path under that folder.
 */
public class PickedFiles extends DocumentsProvider {
    static final String AUTHORITY = "com.elrodex.picker.files";
    static final File ROOT = new File("/data/local/tmp/elrodex-pick");

    /** The uri a file is given to an app as, or null if it is not one of ours. */
    static Uri uriForPath(String path) {
        // The path must start with ROOT plus a slash, and the remainder is the id, so ROOT +
        // "/tmp/a1/photo.jpg" gives the id "tmp/a1/photo.jpg".
        String root = ROOT.getPath() + "/";
        if (path == null || !path.startsWith(root)) return null;
        String doc = path.substring(root.length());
        try {
            fileFor(doc);     // make sure it is really there, and inside ROOT
        } catch (FileNotFoundException e) {
            return null;
        }
        return DocumentsContract.buildDocumentUri(AUTHORITY, doc);
    }

    /** id = tmp|keep/folder/name, under ROOT, or not: anything else is FileNotFound. */
    static File fileFor(String documentId) throws FileNotFoundException {
        // The limit of -1 keeps trailing empty parts, so "tmp/a/" splits into three parts with an
        // empty name and is refused. Other examples: "keep/x/y.pdf" passes, "tmp/.d/f" is refused,
        // and "tmp/a/b/c" has four parts and is refused.
        String[] parts = documentId == null ? new String[0] : documentId.split("/", -1);
        if (parts.length != 3
                || !(parts[0].equals("tmp") || parts[0].equals("keep"))
                || parts[1].isEmpty() || parts[2].isEmpty()
                || parts[1].startsWith(".")
                || parts[2].equals(".") || parts[2].equals("..")) {
            throw new FileNotFoundException(documentId);
        }
        File file = new File(ROOT, documentId);
        try {
            // Canonical paths resolve links, so a link under ROOT that points elsewhere fails. The
            // added slash stops a sibling folder whose name starts with ROOT's name from passing.
            if (!file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + "/")) {
                throw new FileNotFoundException(documentId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(documentId);
        }
        // Directories and missing paths are refused alike.
        if (!file.isFile()) throw new FileNotFoundException(documentId);
        return file;
    }

    static final String[] DOC_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
    };
    static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID,
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    /** No roots: this provider has no tree to show, and exists so its documents resolve. */
    @Override
    public Cursor queryRoots(String[] projection) {
        // Returns an empty cursor, using the requested columns or ROOT_COLUMNS.
        return new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = fileFor(documentId);
        // Requested columns not listed below are left null.
        MatrixCursor row = new MatrixCursor(projection != null ? projection : DOC_COLUMNS, 1);
        Object[] v = new Object[row.getColumnCount()];
        for (int i = 0; i < v.length; i++) {
            switch (row.getColumnName(i)) {
                case Document.COLUMN_DOCUMENT_ID:
                    v[i] = documentId;
                    break;
                case Document.COLUMN_MIME_TYPE:
                    v[i] = typeOf(file.getName());
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    v[i] = file.getName();
                    break;
                case Document.COLUMN_LAST_MODIFIED:
                    v[i] = file.lastModified();
                    break;
                case Document.COLUMN_FLAGS:
                    // No flags, so no write, delete or thumbnail support is advertised.
                    v[i] = 0;
                    break;
                case Document.COLUMN_SIZE:
                    v[i] = file.length();
                    break;
                // The file path is returned only when a caller asks for this column by name.
                case "_data":
                    v[i] = file.getPath();
                    break;
                default:
                    break;
            }
        }
        row.addRow(v);
        return row;
    }

    /** There are no folders here to go into. */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        throw new FileNotFoundException("not a folder: " + parentDocumentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + documentId);
        File file = fileFor(documentId);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static String typeOf(String name) {
        // The extension after the last dot is lowercased, so "Photo.JPG" looks up "jpg" and
        // "a.tar.gz" looks up "gz". A missing or unknown extension gives application/octet-stream.
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }
}
