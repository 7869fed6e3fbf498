/*
 * Drives Pick under Robolectric as an asking app would, with a Unix-domain server bound on the
 * socket file that ShadowLocalSocket connects to, so each test scripts the peer's reply lines
 * through mac before it starts Pick. setUp binds that server, makes a temporary folder of two
 * one-byte files under PickedFiles.ROOT/tmp, and registers a priority -1 device picker for
 * GET_CONTENT and PICK for Pick to hand on to; tearDown undoes the server and the folder. Each mac
 * call accepts one connection, so a test that starts Pick several times queues a mac call before
 * each start that should reach the peer. Results can be read as soon as start returns, because it
 * waits for Pick's worker and the main looper.
 */
package com.elrodex.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.elrodex.picker.stubs.ShadowLocalSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Pick started by an asking app, with a peer on the Mac's socket file answering scripted lines. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {
    /**
     * The same file that ShadowLocalSocket.connect opens for this name, the name under
     * java.io.tmpdir; binding here is what lets Pick's connect succeed.
     */
    static final Path SOCKET = ShadowLocalSocket.fileOf("elrodex-display");

    ServerSocketChannel display;
    Path folder;
    /**
     * Paths of a.jpg and b.jpg in folder, as strings, for the file reply lines and for the
     * uriForPath expectations.
     */
    String a, b;

    @Before
    public void setUp() throws Exception {
        // A socket file left by an earlier run or by MacPicker would make bind fail with an
        // address-in-use error, so it is removed first.
        Files.deleteIfExists(SOCKET);
        display = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        display.bind(UnixDomainSocketAddress.of(SOCKET));
        // Under PickedFiles.ROOT/tmp, where a picked file must lie for Pick to return it; the
        // cancelled test shows that paths outside it are dropped.
        folder = PickedFilesTest.makeFolder("tmp");
        // Each file holds one byte; Files.write returns the path, whose toString is the form used
        // in both the file lines and uriForPath.
        a = Files.write(folder.resolve("a.jpg"), new byte[] {1}).toString();
        b = Files.write(folder.resolve("b.jpg"), new byte[] {2}).toString();

        PickExample.addAndroidsPicker(Intent.ACTION_GET_CONTENT, "*/*");
        PickExample.addAndroidsPicker(Intent.ACTION_PICK, "*/*");
    }

    @After
    public void tearDown() throws Exception {
        // handedToAndroidsPicker may already have closed the server, which a second close
        // tolerates; closing leaves the socket file behind, hence the delete.
        display.close();
        Files.deleteIfExists(SOCKET);
        PickedFilesTest.remove(folder);
    }

    /**
     * The Mac's side for one request: reads the request line, which the future gives, and writes
     * lines, then closes. With no lines it waits, without answering, until Pick closes the socket.
     */
    CompletableFuture<String> mac(String... lines) {
        // Completed with the request line, or with the IOException if accept or the read fails;
        // tests read it with getNow after start, so it must be complete by then.
        CompletableFuture<String> asked = new CompletableFuture<>();
        // On its own thread because accept blocks until Pick connects, which happens only once the
        // test starts Pick.
        new Thread(() -> {
            try (SocketChannel pick = display.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(pick)));
                asked.complete(in.readLine());
                // Each output stream from Channels writes straight to the channel, so every line
                // is sent, in order, before the close.
                for (String line : lines) Channels.newOutputStream(pick).write((line + "\n").getBytes());
                // With no lines this read blocks until Pick closes its end; closing at once
                // instead would give Pick end-of-stream rather than a peer that never answers.
                if (lines.length == 0) in.readLine();
            } catch (IOException e) {
                asked.completeExceptionally(e);
            }
        }).start();
        return asked;
    }

    /**
     * One reply line naming a picked file, its path base64-encoded with Pick.b64, the same
     * encoding the request line uses.
     */
    static String file(String path) {
        return "pick file " + Pick.b64(path);
    }

    static Pick start(Intent intent) throws Exception {
        // Always a fresh start with no saved state; the activity is returned after its worker has
        // ended and the main looper has idled.
        return PickExample.start(intent, null).get();
    }

    /**
     * setType clears any data uri, so the tests that need a uri build their intents directly.
     */
    static Intent ask(String action, String type) {
        return new Intent(action).setType(type);
    }

    /**
     * Finishing, RESULT_CANCELED and no result intent at all: a result carrying empty data would
     * fail this check.
     */
    static void assertCancelled(Pick pick) {
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        assertNull(shadowOf(pick).getResultIntent());
    }

    /**
     * The next started activity must be the registered device picker, with
     * FLAG_ACTIVITY_FORWARD_RESULT so that its result goes to the asking app, and Pick must be
     * finishing.
     */
    static void assertHandedOn(Pick pick) {
        Intent away = shadowOf(pick).getNextStartedActivity();
        assertEquals(PickExample.ANDROID, away.getComponent());
        assertTrue((away.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(pick.isFinishing());
    }

    @Test
    public void everyKindOfPickReachesPick() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        for (Intent intent : new Intent[] {ask(Intent.ACTION_GET_CONTENT, "image/*"), ask(Intent.ACTION_OPEN_DOCUMENT, "*/*"),
                ask(MediaStore.ACTION_PICK_IMAGES, "video/*"), new Intent(MediaStore.ACTION_PICK_IMAGES),
                ask(Intent.ACTION_PICK, "vnd.android.cursor.dir/contact")}) {
            // MATCH_DEFAULT_ONLY resolution takes the highest-priority match, so Pick must outrank
            // the priority -1 filters, even for PICK_IMAGES with no type; the intent's toString
            // names any failing case.
            assertEquals(intent.toString(), Pick.class.getName(),
                    packages.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
    }

    @Test
    public void filesChosenOnTheMacComeBack() throws Exception {
        // Two file lines and then done, written as soon as the request line has been read.
        mac(file(a), file(b), "pick done");
        Pick pick = start(ask(Intent.ACTION_OPEN_DOCUMENT, "image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent data = shadowOf(pick).getResultIntent();
        // getData holds the first picked file, and the clip holds them all in reply order.
        assertEquals(PickedFiles.uriForPath(a), data.getData());
        ClipData clip = data.getClipData();
        assertEquals(2, clip.getItemCount());
        assertEquals(PickedFiles.uriForPath(b), clip.getItemAt(1).getUri());
        // The persistable grant comes with OPEN_DOCUMENT; a GET_CONTENT pick is given read only.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                data.getFlags());
    }

    @Test
    public void handedToAndroidsPicker() throws Exception {
        // A contact picker is not asked on the Mac at all.
        assertHandedOn(start(ask(Intent.ACTION_PICK, "vnd.android.cursor.dir/contact")));

        // The peer answers pick android, and asked being done shows that Pick asked before handing
        // on.
        CompletableFuture<String> asked = mac("pick android");
        assertHandedOn(start(ask(Intent.ACTION_GET_CONTENT, "image/*")));
        assertTrue(asked.isDone());

        // With the server closed, connecting to the leftover socket file fails, and Pick is still
        // expected to hand on rather than cancel.
        display.close();     // nothing listens
        assertHandedOn(start(ask(Intent.ACTION_GET_CONTENT, "image/*")));

        // An action no picker of Android's takes: the caller gets a cancel.
        Pick view = start(ask(Intent.ACTION_VIEW, "image/*"));
        // No device picker was registered for ACTION_VIEW, so nothing is started.
        assertNull(shadowOf(view).getNextStartedActivity());
        assertCancelled(view);
    }

    @Test
    public void cancelled() throws Exception {
        mac("pick cancel");
        assertCancelled(start(ask(Intent.ACTION_GET_CONTENT, "image/*")));

        // Closed before a final answer, even with a file named.
        mac(file(a));
        assertCancelled(start(ask(Intent.ACTION_GET_CONTENT, "image/*")));

        // Done, but with no path that is one of the picked files.
        mac(file("/etc/passwd"), file(folder.resolve("gone.jpg").toString()), "pick done");
        assertCancelled(start(ask(Intent.ACTION_GET_CONTENT, "image/*")));

        // Recreated after asking: it cancels, and the Mac is not asked again.
        CompletableFuture<String> first = mac("pick cancel");
        Bundle saved = new Bundle();
        // This run uses up the first mac call's single connection; the saved bundle is expected to
        // record that the peer was already asked.
        PickExample.start(ask(Intent.ACTION_GET_CONTENT, "image/*"), null).saveInstanceState(saved).destroy();
        assertTrue(first.isDone());
        // Recreated from that bundle, with no mac call waiting to accept.
        assertCancelled(PickExample.start(ask(Intent.ACTION_GET_CONTENT, "image/*"), saved).get());
        display.configureBlocking(false);
        // A non-blocking accept returns null when no connection is pending, which shows the
        // recreated Pick never connected.
        assertNull(display.accept());
    }

    @Test
    public void leavingWhileWaitingEndsTheWorkerWithNoResult() throws Exception {
        CompletableFuture<String> asked = mac();
        // Built without PickExample.start, which would wait for the worker, and with no calling
        // package, so the test can destroy Pick while it waits.
        ActivityController<Pick> pick = Robolectric.buildActivity(Pick.class, ask(Intent.ACTION_GET_CONTENT, "image/*"));
        pick.create();
        // Once the request has been read, the worker is blocked reading its reply when destroy
        // runs.
        asked.get(10, TimeUnit.SECONDS);
        // ShadowLocalSocket's close makes the blocked read throw, which is expected to end the
        // worker.
        pick.destroy();
        PickExample.waitForWorker();     // fails if the worker still waits
        assertNull(shadowOf(pick.get()).getResultIntent());
        // No result and not finishing: leaving while waiting answers the caller nothing.
        assertFalse(pick.get().isFinishing());
    }

    @Test
    public void theRequestLineForEachKind() throws Exception {
        // The calling package that PickExample.start sets, expected base64-encoded as the last
        // field.
        String asker = Pick.b64("com.example.asker");
        CompletableFuture<String> asked = mac("pick cancel");
        Pick pick = start(new Intent(Intent.ACTION_GET_CONTENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"Image/PNG", "", "text/plain"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // The fields are pick, kind, max, task id, types and caller; the types are lowercased, the
        // empty one is dropped, the rest are joined with commas, and ALLOW_MULTIPLE gives a max of
        // 0 here.
        assertEquals("pick content 0 " + pick.getTaskId() + " " + Pick.b64("image/png,text/plain") + " " + asker,
                asked.getNow("not asked"));

        asked = mac("pick cancel");
        // Not started for a result: the caller is the referrer's host.
        ActivityController<Pick> linked = Robolectric.buildActivity(Pick.class, ask(Intent.ACTION_OPEN_DOCUMENT, "*/*")
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.linker")));
        linked.create();
        PickExample.waitForWorker();
        assertEquals("pick document 1 " + linked.get().getTaskId() + " - " + Pick.b64("com.example.linker"), asked.getNow("not asked"));

        asked = mac("pick cancel");
        // With no type given, PICK_IMAGES is sent as images and videos, and EXTRA_PICK_IMAGES_MAX
        // sets max to 5.
        pick = start(new Intent(MediaStore.ACTION_PICK_IMAGES).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 5));
        assertEquals("pick images 5 " + pick.getTaskId() + " " + Pick.b64("image/*,video/*") + " " + asker, asked.getNow("not asked"));

        asked = mac("pick cancel");
        pick = start(new Intent(Intent.ACTION_PICK, Uri.parse("content://media/external/video/media")));
        assertEquals("pick pick 1 " + pick.getTaskId() + " " + Pick.b64("video/*") + " " + asker, asked.getNow("not asked"));
    }

    @Test
    public void typesAndMaxAsTheirCommentsGiveThem() {
        Pick pick = Robolectric.buildActivity(Pick.class).get();
        assertEquals("image/*", pick.typesOf(ask(Intent.ACTION_PICK, "vnd.android.cursor.dir/image"), "pick"));
        assertEquals("vnd.android.cursor.item/phone_v2",
                pick.typesOf(ask(Intent.ACTION_PICK, "vnd.android.cursor.item/phone_v2"), "pick"));
        assertEquals("", pick.typesOf(new Intent().putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "*/*"}), "content"));
        assertEquals("", pick.typesOf(new Intent(), "content"));

        // A max of 0 becomes 1 for images, and ALLOW_MULTIPLE does not raise the max for pick.
        assertEquals(1, Pick.maxOf(new Intent().putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0), "images"));
        assertEquals(1, Pick.maxOf(new Intent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), "pick"));
        assertEquals(1, Pick.maxOf(new Intent(), "content"));
    }

    @Test
    public void linesNotUnderstoodAreSkippedAndPathsOutsideDroppedThenCutToMax() throws Exception {
        // The unknown line is skipped and the outside path dropped; GET_CONTENT without
        // ALLOW_MULTIPLE has a max of 1, so only b, the first valid file, is kept.
        mac("hello", file("/etc/passwd"), file(b), file(a), "pick done");
        Intent data = shadowOf(start(ask(Intent.ACTION_GET_CONTENT, "image/*"))).getResultIntent();
        assertEquals(PickedFiles.uriForPath(b), data.getData());
        assertEquals(1, data.getClipData().getItemCount());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, data.getFlags());     // persistable only for document
    }
}
