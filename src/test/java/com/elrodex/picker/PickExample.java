/*
 * The start: plays the app that asks for files, under Robolectric. Run it, with MacPicker started
 * or not, as
 *
 *     mvn -q test -Dtest=PickExample -Daction=ACTION [-Dtype=TYPE] [-Dtypes=a,b] [-Dmultiple=true] [-Dmax=N]
 *
 * The intent is resolved through the package manager and started as the asking app would. Then it
 * prints what came back: each uri with what the provider tells of it and the file's first line, or
 * the intent Pick handed on to Android's picker. Plain test runs leave it out by its name.
 */
package com.elrodex.picker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PickExample {
    /** The asking app, as Pick learns it. */
    static final String ASKER = "com.example.asker";
    /** The device's own picker, of another package, for Pick to hand on to. */
    static final ComponentName ANDROID = new ComponentName("com.android.device", "com.android.device.Picker");

    @Test
    public void pick() throws Exception {
        Intent ask = new Intent(System.getProperty("action", Intent.ACTION_GET_CONTENT));
        String type = System.getProperty("type");
        if (type != null) ask.setType(type);
        String types = System.getProperty("types");
        if (types != null) ask.putExtra(Intent.EXTRA_MIME_TYPES, types.split(","));
        if (Boolean.getBoolean("multiple")) ask.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        String max = System.getProperty("max");
        if (max != null) ask.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Integer.parseInt(max));

        addAndroidsPicker(ask.getAction(), type);
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo answered = context.getPackageManager().resolveActivity(ask, PackageManager.MATCH_DEFAULT_ONLY);
        System.out.println("answered by: " + answered.activityInfo.packageName + "/" + answered.activityInfo.name);
        if (!answered.activityInfo.name.equals(Pick.class.getName())) return;     // not Pick: nothing here runs it
        ActivityController<Pick> started = start(
                ask.setClassName(answered.activityInfo.packageName, answered.activityInfo.name), null);

        ShadowActivity pick = shadowOf(started.get());
        Intent away = pick.getNextStartedActivity();
        if (away != null) {
            boolean forward = (away.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0;
            System.out.println("handed on: " + away + (forward ? " with FORWARD_RESULT" : ""));
            return;
        }
        System.out.println("result: " + (pick.getResultCode() == Pick.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        Intent data = pick.getResultIntent();
        if (data == null) return;
        System.out.println("data: " + data.getData() + ", flags 0x" + Integer.toHexString(data.getFlags()));
        ClipData clip = data.getClipData();
        for (int i = 0; i < clip.getItemCount(); i++) describe(context.getContentResolver(), clip.getItemAt(i).getUri());
    }

    static void describe(ContentResolver resolver, Uri uri) throws Exception {
        System.out.println("clip: " + uri);
        try (Cursor c = resolver.query(uri, null, (Bundle) null, null)) {
            c.moveToFirst();
            System.out.println("  " + c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME))
                    + ", " + c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE))
                    + ", " + c.getLong(c.getColumnIndex(Document.COLUMN_SIZE)) + " bytes");
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            byte[] all = in.readAllBytes();
            String first = new String(all, StandardCharsets.UTF_8).split("\n", 2)[0];
            System.out.println("  read " + all.length + " bytes, first line: " + first);
        }
    }

    /** Registers Android's picker for an action and type: the host's part, and no more. */
    static void addAndroidsPicker(String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(-1);     // below Pick, as a picker the user has not chosen
        if (type != null) filter.addDataType(type);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(ANDROID);
        packages.addIntentFilterForActivity(ANDROID, filter);
    }

    /** Starts Pick as the asking app does, and waits until it has its answer. */
    static ActivityController<Pick> start(Intent ask, Bundle saved) throws Exception {
        ActivityController<Pick> pick = Robolectric.buildActivity(Pick.class, ask);
        shadowOf(pick.get()).setCallingPackage(ASKER);
        pick.create(saved);
        waitForWorker();
        return pick;
    }

    /** Waits for Pick's worker thread to end, then runs what it posted to the main thread. */
    static void waitForWorker() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals(Pick.TAG)) continue;
            t.join(10_000);
            if (t.isAlive()) throw new IllegalStateException("Pick's worker is still waiting");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
