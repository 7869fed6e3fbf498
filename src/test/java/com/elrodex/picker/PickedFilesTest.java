/*
 * Exercises PickedFiles through the application's ContentResolver, which Robolectric routes to the
 * provider for PickedFiles.AUTHORITY. Each test gets a fresh folder under PickedFiles.ROOT/tmp
 * holding Note.TXT, whose document id is its path below ROOT, and removes the folder afterwards.
 * The tests check a served file's columns and bytes, that files under keep are served too, and
 * that folders, missing or nested paths, parent steps, links, hidden folders, other top folders,
 * writes, roots and child listings are refused. makeFolder and remove are shared with PickTest.
 */
package com.elrodex.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** PickedFiles as apps reach it: through a ContentResolver, on the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class PickedFilesTest {
    /**
     * Two lines, so PickExample's first-line read has something to show; the length is the
     * expected COLUMN_SIZE.
     */
    static final byte[] TEXT = "first line\nsecond\n".getBytes();

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /** A folder of picked files under PickedFiles.ROOT, made for one test; the tests run as root. */
    Path folder;
    /**
     * The id prefix of the folder, tmp/ plus its generated name, since document ids are relative
     * to ROOT.
     */
    String in;

    @Before
    public void setUp() throws Exception {
        folder = makeFolder("tmp");
        in = "tmp/" + folder.getFileName();
        Files.write(folder.resolve("Note.TXT"), TEXT);
    }

    @After
    public void tearDown() throws Exception {
        remove(folder);
    }

    static Path makeFolder(String where) throws Exception {
        // createDirectories makes ROOT/where if needed, then a uniquely named folder inside it, so
        // repeated runs never share files.
        return Files.createTempDirectory(Files.createDirectories(PickedFiles.ROOT.toPath().resolve(where)), "test");
    }

    static void remove(Path path) throws Exception {
        try (Stream<Path> all = Files.walk(path)) {
            // Reverse order puts every child before its parent, so each directory is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    Cursor query(Uri uri, String... projection) {
        // An empty projection is passed as null so the provider returns its default columns.
        return resolver.query(uri, projection.length == 0 ? null : projection, (Bundle) null, null);
    }

    static Uri uriOf(String id) {
        return DocumentsContract.buildDocumentUri(PickedFiles.AUTHORITY, id);
    }

    @Test
    public void aPickedFileGivesItsDetailsAndBytes() throws Exception {
        Uri uri = PickedFiles.uriForPath(folder.resolve("Note.TXT").toString());
        // The uri's id is the file's path relative to ROOT.
        assertEquals(uriOf(in + "/Note.TXT"), uri);
        try (Cursor c = query(uri)) {
            c.moveToFirst();
            assertEquals(in + "/Note.TXT", c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
            // The uppercase extension still maps to text/plain.
            assertEquals("text/plain", c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
            assertEquals("Note.TXT", c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
            // Flags of 0: no write, delete or rename is offered.
            assertEquals(0, c.getInt(c.getColumnIndex(Document.COLUMN_FLAGS)));
            assertEquals(TEXT.length, c.getLong(c.getColumnIndex(Document.COLUMN_SIZE)));
            // _data is absent from the default columns, but when it is named in the projection it
            // holds the file's path.
            assertEquals(-1, c.getColumnIndex("_data"));
        }
        try (Cursor c = query(uri, "_data")) {
            c.moveToFirst();
            assertEquals(folder.resolve("Note.TXT").toString(), c.getString(0));
        }
        try (InputStream bytes = resolver.openInputStream(uri)) {
            assertArrayEquals(TEXT, bytes.readAllBytes());
        }
    }

    @Test
    public void keptFilesAreServedToo() throws Exception {
        Path kept = makeFolder("keep");
        try {
            Files.write(kept.resolve("data"), TEXT);
            try (Cursor c = query(PickedFiles.uriForPath(kept.resolve("data").toString()), Document.COLUMN_MIME_TYPE)) {
                c.moveToFirst();
                // A name with no extension falls back to application/octet-stream.
                assertEquals("application/octet-stream", c.getString(0));
            }
        } finally {
            remove(kept);
        }
    }

    @Test
    public void refusesWhatIsNotAPickedFile() throws Exception {
        Files.createDirectory(folder.resolve("sub"));
        Files.write(Files.createDirectory(folder.resolve("a")).resolve("c"), TEXT);
        // A folder whose name starts with a dot, beside the test folder under tmp.
        Path hidden = Files.createTempDirectory(folder.getParent(), ".d");
        Files.write(hidden.resolve("f"), TEXT);
        File outside = File.createTempFile("outside", ".txt");
        Files.createSymbolicLink(folder.resolve("link.txt"), outside.toPath());
        try {
            // A trailing slash, a directory, a missing file, a parent step, a file in a subfolder,
            // a link out, a file in a hidden folder and a top folder other than tmp or keep: each
            // gives a null cursor and a FileNotFoundException on open.
            for (String id : new String[] {in + "/", in + "/sub", in + "/missing", in + "/..", in + "/a/c",
                    in + "/link.txt", "tmp/" + hidden.getFileName() + "/f", "other/" + in.substring(4) + "/Note.TXT"}) {
                assertNull(id, query(uriOf(id)));
                assertThrows(id, FileNotFoundException.class, () -> resolver.openInputStream(uriOf(id)));
            }
            // uriForPath refuses the link too, and a path that begins with ROOT's text but lies in
            // a sibling folder.
            assertNull(PickedFiles.uriForPath(folder.resolve("link.txt").toString()));
            assertNull(PickedFiles.uriForPath(PickedFiles.ROOT + "-other/" + in + "/Note.TXT"));
        } finally {
            remove(hidden);
            outside.delete();
        }

        for (String mode : new String[] {"w", "rw", "wt"}) {
            // Each writing mode throws SecurityException, whereas the refused ids above throw
            // FileNotFoundException.
            assertThrows(mode, SecurityException.class, () -> resolver.openFileDescriptor(uriOf(in + "/Note.TXT"), mode));
        }
        try (Cursor roots = query(DocumentsContract.buildRootsUri(PickedFiles.AUTHORITY))) {
            // No roots are listed, and a request for a file's children gives a null cursor.
            assertEquals(0, roots.getCount());
        }
        assertNull(query(DocumentsContract.buildChildDocumentsUri(PickedFiles.AUTHORITY, in + "/Note.TXT")));
    }
}
