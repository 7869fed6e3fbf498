/*
 * Takes a file-picking request from another app and answers it with files chosen by whatever
 * listens on the abstract local socket "elrodex-display". The intent is first reduced to a kind, a
 * comma-joined lowercase type filter and a file limit. A worker thread then sends one request line
 * and reads reply lines until a final answer arrives. Returned paths become document uris through
 * PickedFiles and go back as the activity result. Unsupported requests, a failed connection or an
 * "android" reply forward the intent to another app's picker instead. The worker and onDestroy
 * share sock and gone, and both touch the socket only under the activity's lock.
 */
package com.elrodex.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What Elrodex starts in this Android when an app asks it for files. The question is sent to
 * the Mac over a local socket, and the files it names are handed back to the asking app as
 * uris of {@link PickedFiles}. When the Mac cannot be asked, or wants it so, the question goes
 * to Android's own picker.
 */
public class Pick extends Activity {
    /**
     * Also used as the worker thread's name.
     */
    static final String TAG = "ElrodexPick";

    /** Set when the activity is destroyed, so the waiting thread knows. */
    volatile boolean gone;

    /**
     * Set by the worker and cleared by closeSocket. Closing it from onDestroy unblocks a pending
     * read, so the worker can finish.
     */
    LocalSocket sock;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The flag exists only after onSaveInstanceState, so the request has already been sent
        // once. A recreated activity cancels rather than asking a second time.
        if (saved != null && saved.getBoolean("asked")) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent intent = getIntent();
        String kind = kindOf(intent);
        String mimes = typesOf(intent, kind);
        // A null kind means the action is not one of the four handled. Cursor types other than
        // image or video directories survive typesOf unchanged, so they land here.
        if (kind == null || mimes.startsWith("vnd.android.cursor.")) {
            // Pickers not meant for files, a contact picker for one, go to Android's.
            toAndroid("not a file pick (" + intent.getAction() + ", " + mimes + ")");
            return;
        }
        int max = maxOf(intent, kind);

        // getCallingPackage is non-null only when the activity was started for a result, so the
        // referrer's host is the fallback. With neither, the empty string is later sent as "-".
        String who = getCallingPackage();
        if (who == null && getReferrer() != null) who = getReferrer().getHost();
        String caller = who == null ? "" : who;

        // Off the main thread, because it waits on the socket.
        new Thread(() -> ask(kind, max, mimes, caller), TAG).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("asked", true);   // do not ask the Mac's picker again if it comes back
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gone is set before the socket is closed, so the IOException this causes in the worker is
        // seen as a shutdown and not logged as a failure.
        gone = true;
        closeSocket();
    }

    /** Which picker this is: get some content, open a document, pick images, or pick one thing. */
    static String kindOf(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action)) {
            return "content";
        }
        if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            return "document";
        }
        if (MediaStore.ACTION_PICK_IMAGES.equals(action)) {
            return "images";
        }
        if (Intent.ACTION_PICK.equals(action)) {
            return "pick";
        }
        return null;     // one we are not wired for, so we do not take it
    }

    String typesOf(Intent intent, String kind) {
        String[] all = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        List<String> types = new ArrayList<>();
        if (all != null) {
            for (String t : all) if (t != null && !t.isEmpty()) types.add(t.toLowerCase());
        }
        if (types.isEmpty()) {
            String one = intent.getType();
            // resolveType asks the content resolver for the data uri's type when none was set on
            // the intent.
            if (one == null && intent.getData() != null) one = intent.resolveType(this);
            if (one != null) {
                one = one.toLowerCase();
                if (one.startsWith("vnd.android.cursor.dir/image")) one = "image/*";
                else if (one.startsWith("vnd.android.cursor.dir/video")) one = "video/*";
                types.add(one);
            }
        }
        // ACTION_PICK by media-store uri, with no type at all.
        if (types.isEmpty() && "pick".equals(kind) && intent.getData() != null) {
            String d = intent.getData().toString();
            if (d.contains("/images/")) types.add("image/*");
            else if (d.contains("/video/")) types.add("video/*");
        }
        if (types.isEmpty() && ("images".equals(kind) || "pick".equals(kind))) {
            types.add("image/*");
            types.add("video/*");
        }
        if (types.contains("*/*")) return "";     // that is what no filter means
        return String.join(",", types);
    }

    /** How many files this picker may give back; 0 is any number. */
    static int maxOf(Intent intent, String kind) {
        // For image pickers, EXTRA_PICK_IMAGES_MAX defaults to 1 and anything below 2 becomes 1,
        // so 5 stays 5 while 0 becomes 1. For content and document, EXTRA_ALLOW_MULTIPLE gives 0
        // (any number), otherwise 1.
        return switch (kind) {
            case "images" -> {
                int n = intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1);
                yield n > 1 ? n : 1;
            }
            case "pick" -> 1;
            default -> intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ? 0 : 1;
        };
    }

    // ----- asking the Mac -----

    void ask(String kind, int maxFiles, String types, String who) {
        List<String> paths = new ArrayList<>();
        String answer;
        try {
            LocalSocket s = new LocalSocket();
            // Holding the same lock as closeSocket means either onDestroy has already run and the
            // worker stops here, or the socket is stored first and a later onDestroy will close
            // it.
            synchronized (this) {
                if (gone) return;
                sock = s;
            }
            try {
                s.connect(new LocalSocketAddress("elrodex-display", LocalSocketAddress.Namespace.ABSTRACT));
            } catch (IOException e) {
                // No display to ask. Hand back to Android's own picker, so the question
                // is always answered.
                Log.i(TAG, "no display to ask: " + e.getMessage());
                runOnUiThread(() -> toAndroid("no display"));
                return;
            }
            // The line reads "pick <kind> <max> <taskId> <types> <who>". The last two fields are
            // base64 or "-", for example "pick document 1 42 - -" for an unfiltered request with
            // no known caller.
            String msg = "pick " + kind + " " + maxFiles + " " + getTaskId()
                    + " " + field(types) + " " + field(who) + "\n";
            s.getOutputStream().write(msg.getBytes(StandardCharsets.US_ASCII));
            Log.i(TAG, "asked the Mac: " + kind
                    + ", " + (maxFiles == 0 ? "any number" : "at most " + maxFiles)
                    + ", types '" + types + "', for " + who + " in task " + getTaskId());

            BufferedReader reply = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            while (true) {
                // A null line means the peer closed the stream without a final answer.
                String line = reply.readLine();
                if (line == null) {
                    answer = "closed";
                    break;
                }
                // "pick file " is 10 characters and the rest is a base64 path. For the final
                // lines, dropping "pick " (5 characters) leaves done, cancel or android.
                if (line.startsWith("pick file ")) {
                    paths.add(unb64(line.substring(10).trim()));
                } else if (line.equals("pick done")
                        || line.equals("pick cancel")
                        || line.equals("pick android")) {
                    answer = line.substring(5);
                    break;
                } else {
                    Log.w(TAG, "not understood: " + line);
                }
            }
        } catch (IOException e) {
            // A read blocked on a socket closed by onDestroy ends here.
            if (gone) return;       // the activity went away before the Mac answered
            Log.w(TAG, "the Mac's answer did not come", e);
            answer = "closed";
        } finally {
            // This also runs on the early returns above, so the socket is released on every path
            // out of the try.
            closeSocket();
        }

        // Checked again because the activity may have been destroyed between the reply and this
        // point.
        if (gone) return;
        String result = answer;
        Log.i(TAG, "the Mac answered: " + result
                + (paths.isEmpty() ? "" : " (" + paths.size() + " file(s))"));
        runOnUiThread(() -> {
            // The posted work runs later, by which time the activity may already be finishing.
            if (isFinishing() || isDestroyed()) return;
            if ("android".equals(result)) {
                toAndroid("asked for on the Mac");
            } else if ("done".equals(result) && !paths.isEmpty()) {
                give(kind, maxFiles, paths);
            } else {
                // Cancelled on the Mac, or closed without an answer: the picker is cancelled.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Paths that do not map to a valid file under PickedFiles' root are dropped, and the rest are
     * cut to maxFiles. For example, max 1 with three valid paths returns only the first. The first
     * uri goes in data and all of them in ClipData, so callers reading either one see the files,
     * and the grant flags cover both.
     */
    void give(String kind, int maxFiles, List<String> paths) {
        List<Uri> uris = new ArrayList<>();
        for (String p : paths) {
            Uri u = PickedFiles.uriForPath(p);
            if (u != null) uris.add(u);
            else Log.w(TAG, "not one of the picked files: " + p);
        }
        if (maxFiles > 0 && uris.size() > maxFiles) {
            uris = uris.subList(0, maxFiles);
        }
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent data = new Intent();
        data.setData(uris.get(0));
        ClipData clip = new ClipData(null, new String[] { "*/*" },
                new ClipData.Item(uris.get(0)));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        data.setClipData(clip);
        int perms = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if ("document".equals(kind)) {
            // Added only for OPEN_DOCUMENT, the kind whose callers may take a persistable grant.
            perms |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        }
        data.addFlags(perms);

        Log.i(TAG, "gave " + uris.size() + " file(s): " + uris.get(0)
                + (uris.size() > 1 ? " ..." : ""));
        setResult(RESULT_OK, data);
        finish();
    }

    /** Hands the question to Android's own picker, passing its result straight back. */
    void toAndroid(String why) {
        // The copy has its component cleared, so it resolves again by action and type. This app's
        // own package is skipped so the request never comes back here, and the first other match
        // is used.
        Intent away = new Intent(getIntent());
        away.setComponent(null);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> others = pm.queryIntentActivities(away, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo real = null;
        for (ResolveInfo info : others) {
            if (info.activityInfo == null) continue;
            if (getPackageName().equals(info.activityInfo.packageName)) continue;
            real = info;
            break;
        }
        if (real == null) {
            Log.w(TAG, "no picker of Android's for " + away + " (" + why + ")");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Log.i(TAG, "to Android's picker " + real.activityInfo.packageName
                + "/" + real.activityInfo.name + " (" + why + ")");
        away.setClassName(real.activityInfo.packageName, real.activityInfo.name);
        // The chosen picker's result goes directly to the original caller, which is why this
        // activity can finish right after starting it.
        away.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        try {
            startActivity(away);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not start " + away, e);
            // If the start fails, the caller gets a cancel.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Safe to call more than once, because sock is nulled after closing. It is called both from
     * the worker's finally and from onDestroy.
     */
    synchronized void closeSocket() {
        if (sock == null) return;
        try { sock.close(); } catch (IOException ignore) { }
        sock = null;
    }

    // ----- field encoding: the message is split on spaces, so its fields carry none -----

    static String b64(String s) {
        // NO_WRAP keeps the encoding free of line breaks, which would otherwise end the request
        // line early.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String field(String s) {
        // An empty field would leave two adjacent spaces in the request, so "-" stands in its
        // place.
        return s.isEmpty() ? "-" : b64(s);
    }

    static String unb64(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
