/*
 * Base class for the app's Robolectric tests, giving each test a clean host before it runs.
 * `setUpHost` points external storage at one shared temp folder, empties and recreates the
 * VideoLock folder, grants storage permissions, sets 1 GB free and makes AsyncTasks run inline on
 * the calling thread. It also creates the app table as the terms screen would. A test can then
 * override these defaults, for example with `setFreeBytes` or `runTasksOnAWorkerThread`. The
 * helpers launch activities, pop started intents, drain the main looper, write files, build a
 * playable WAV, and lock files through `encript_fls` as Home does.
 */
package com.dorvitra.root.videolockapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for the tests: one external storage folder for the whole run (the app's classes
 * keep the path they first saw), granted storage permissions, a native library folder for SoLoader,
 * free space on the storage, and AsyncTasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostSetup {
    /**
     * Static, so it is created once and survives Robolectric's per-test reset, keeping the path
     * the app's classes first saw.
     */
    private static File storage;
    protected Application app;
    protected File home;

    @Before
    public void setUpHost() throws IOException {
        if (storage == null) storage = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        home = new File(Environment.getExternalStorageDirectory(), "VideoLock");
        // `listFiles` is null when the folder does not exist, for example after StartTest deleted
        // it. Only the folder's direct files are removed.
        File[] old = home.listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
        home.mkdirs();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getApplicationInfo().nativeLibraryDir = storage.getPath();
        // 1 << 30 bytes (1 GB) is enough that no lock in a normal test hits the storage-full path.
        setFreeBytes(1L << 30);
        // The task body runs inline inside `execute()`; callbacks it posts to the main looper
        // still need `idle()`.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The table that accepting the terms creates.
        sqhelpr helper = new sqhelpr(app, app.getString(R.string.database_name), null, 1);
        helper.creat_TB(helper.getWritableDatabase(), app.getString(R.string.table_name));
        helper.close();
    }

    /** Runs each AsyncTask on a thread of its own, with no looper, as a device does, and waits for it. */
    protected static void runTasksOnAWorkerThread() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            // `join` keeps the test sequential: `execute()` returns only after the worker is done.
            // An interrupt is turned into a test failure.
            try { worker.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
    }

    protected void setFreeBytes(long bytes) {
        // Bytes are divided into whole blocks, rounding down. The same count is registered as
        // total, free and available blocks.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent nextScreen() {
        // Each call consumes one started intent and returns null when none is left, so a test must
        // pop intents it does not check.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void idle() {
        // Runs everything due on the paused main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File write(File file, byte[] bytes) throws IOException {
        // Parent folders are created as needed, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A small real audio file: 0.2 s of 8 kHz mono 8-bit PCM in a WAV container. */
    protected static byte[] wav() {
        // 1600 samples at 8000 Hz gives 0.2 s, after the 44-byte header.
        int samples = 1600;
        byte[] b = new byte[44 + samples];
        String[] text = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < 4; i++) System.arraycopy(text[i].getBytes(), 0, b, at[i], 4);
        // Each triple is {offset, value, byte width}, written little-endian below: RIFF size
        // 36+samples, fmt size 16, format 1 (PCM), 1 channel, rate 8000, byte rate 8000 (8000 × 1
        // channel × 1 byte), block align 1, 8 bits, and data size = samples.
        int[][] ints = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] v : ints) for (int i = 0; i < v[2]; i++) b[v[0] + i] = (byte) (v[1] >> (8 * i));
        // Unsigned 8-bit samples centred on 128 with amplitude 60, so every value falls between 68
        // and 188.
        for (int i = 0; i < samples; i++) b[44 + i] = (byte) (128 + 60 * Math.sin(i / 4.0));
        return b;
    }

    /** The wait dialog as the screens build it. */
    protected static Dialog waitDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wait_per);
        return dialog;
    }

    /** Locks the files through encript_fls as Home does, and returns the .vsam files made. */
    protected List<File> lock(Activity activity, File... sources) {
        List<String> uris = new ArrayList<>();
        // Sources are passed as file-URI strings, the form Home hands to `encript_fls`.
        for (File f : sources) uris.add(Uri.fromFile(f).toString());
        new encript_fls(waitDialog(activity), activity).execute(uris);
        idle();
        // Only `.vsam` files are returned, in directory order.
        return Arrays.asList(home.listFiles((d, n) -> n.endsWith(".vsam")));
    }
}
