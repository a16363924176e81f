/*
 * Robolectric tests that drive HomeActivity against a real external-storage folder, `home`, and
 * the app's SQLite table, both prepared fresh by HostSetup before each test. Tests seed files or
 * hand Home a picker result, then read back the RecyclerView rows, toasts, dialogs and the intents
 * Home starts. Lock tests deliver the result to the chooser intent returned by `pick`, so Home's
 * result handling runs. They then inspect the `.vsam` files written into `home` and the table rows
 * through `extensionOf`. Menu tests reach the popup's ListView through the window manager's list
 * of root views.
 */
package com.dorvitra.root.videolockapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Home's list, locking picked videos, and Home's menu. */
public class HomeTest extends HostSetup {

    /**
     * `setup()` takes the activity through create, start and resume, so the list and its adapter
     * already exist when this returns.
     */
    private HomeActivity home() {
        return launch(HomeActivity.class, new Intent());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsLockedAndVideoFilesOnlyWithTheirDetails() throws Exception {
        // The sizes are chosen to show rounding down to whole units: 2048 bytes shows as "2KB",
        // 3<<19 = 1,572,864 bytes (1.5 MB) shows as "1MB", and the 5-byte mkv shows as "0KB".
        write(new File(home, "trip_1700000000000.vsam"), new byte[2048]);
        write(new File(home, "notes.txt"), new byte[10]);
        write(new File(home, "clip.mp4"), new byte[3 << 19]);
        write(new File(home, "movie.mkv"), new byte[5]);
        List<String> expected = new ArrayList<>();
        // The expected order is `listFiles()` reversed, through `add(0, …)`, with the last
        // extension stripped, so "trip_1700000000000.vsam" becomes "trip_1700000000000". It is
        // derived at run time because directory order depends on the file system. `.txt` is
        // skipped because Home lists only locked and video files.
        for (File f : home.listFiles()) if (!f.getName().endsWith(".txt")) expected.add(0, f.getName().replaceFirst("\\.[^.]*$", ""));

        RecyclerView list = home().findViewById(R.id.recycler_fil);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // The test relies on all three rows being laid out; `findViewHolderForAdapterPosition`
            // returns null for a row that has not been bound.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected.get(i), text(row, R.id.fil_nam));
            // `getCreatedFromResId` gives the resource the drawable was inflated from, so the
            // closed-lock or open-lock icon is told apart by its resource id.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.thmb_iv)).getDrawable()).getCreatedFromResId();
            switch (text(row, R.id.fil_nam)) {
                case "trip_1700000000000":
                    assertEquals("2KB", text(row, R.id.size_tv));
                    assertEquals(R.drawable.ic_lock_black_24dp, icon);
                    break;
                case "clip":
                    assertEquals("1MB", text(row, R.id.size_tv));
                    assertEquals(R.drawable.ic_lock_open_black_24dp, icon);
                    break;
                default:
                    assertEquals("0KB", text(row, R.id.size_tv));
                    assertEquals(R.drawable.ic_lock_open_black_24dp, icon);
            }
            // The date shows three two-digit fields with slashes, two spaces, a time, then one
            // more non-space word.
            assertTrue(text(row, R.id.date_tv).matches("\\d\\d/\\d\\d/\\d\\d  \\d\\d:\\d\\d:\\d\\d \\S+"));
        }
    }

    @Test
    public void emptyFolderSaysNoVideosFound() {
        home();
        // The toast is posted to the main looper, so it only appears after idling.
        idle();
        assertEquals("! No videos found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicking the lock button starts a chooser whose EXTRA_INTENT is the real GET_CONTENT request
     * for any video with multi-select. The chooser is returned because `receiveResult` must be
     * given the intent Home actually started in order to reach its onActivityResult.
     */
    private Intent pick(HomeActivity home) {
        home.findViewById(R.id.crypt_btn).performClick();
        Intent picker = nextScreen();
        Intent wanted = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
        assertEquals("video/*", wanted.getType());
        assertTrue(wanted.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return picker;
    }

    /** A picker's document: a content URI whose name comes from DISPLAY_NAME. */
    public static class Picked extends ContentProvider {
        /**
         * These are static because Robolectric builds the provider instance itself; tests set them
         * before `setupContentProvider`. They keep their values into later tests unless
         * reassigned, so `type` stays null only until a test sets it.
         */
        static File file;
        static String name, type;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A single row with only DISPLAY_NAME is returned for any URI or projection; that is
            // enough for the app to read the picked file's name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same backing file read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedVideosAreLockedRecordedAndListed() throws Exception {
        byte[] first = wav(), second = "second video".getBytes();
        // The backing file is named "document_17" so that a correct result proves the name came
        // from DISPLAY_NAME, not from the path.
        Picked.file = write(new File(home.getParentFile(), "DCIM/document_17"), first);
        Picked.name = "a_very_long_video_name.mp4";
        Robolectric.setupContentProvider(Picked.class, "picker");
        File b = write(new File(home.getParentFile(), "DCIM/short.mkv"), second);
        HomeActivity home = home();
        Intent result = new Intent();
        // Two items go through ClipData, as multi-select returns them: one content URI served by
        // Picked and one plain file URI, to cover both ways of naming a source.
        ClipData clip = ClipData.newRawUri("videos", Uri.parse("content://picker/17"));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        result.setClipData(clip);
        shadowOf(home).receiveResult(pick(home), Activity.RESULT_OK, result);
        idle();

        File[] locked = this.home.listFiles();
        assertEquals(2, locked.length);
        for (File f : locked) {
            String name = f.getName();
            // Names are cut to 14 characters before the "_digits" suffix: "a_very_long_video_name"
            // becomes "a_very_long_vi", while "short" stays whole.
            assertTrue(name, name.matches("(a_very_long_vi|short)_\\d+\\.vsam"));
            byte[] original = name.startsWith("short") ? second : first;
            byte[] content = Files.readAllBytes(f.toPath());
            // Locking keeps the original bytes untouched at the front of the file and appends
            // exactly 32 bytes.
            assertEquals(original.length + 32, content.length);
            assertArrayEquals(original, java.util.Arrays.copyOf(content, original.length));
            // The table keys the extension by the `.vsam` name without its suffix. "mkv" comes
            // from the file URI's own name and "mp4" from the provider's display name.
            assertEquals(name.startsWith("short") ? "mkv" : "mp4", extensionOf(name));
        }
        // The progress dialog's counter reads "done/total" once both files are locked.
        TextView counter = ShadowDialog.getLatestDialog().findViewById(R.id.tv_filnums);
        assertEquals("2/2", counter.getText().toString());
        // After locking, Home finishes and starts a fresh Home; launching that intent lists the
        // two new files.
        assertTrue(home.isFinishing());
        Intent again = nextScreen();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(2, launch(HomeActivity.class, again).<RecyclerView>findViewById(R.id.recycler_fil).getAdapter().getItemCount());
    }

    private SQLiteDatabase db() {
        // Opens read-only the same database file the app writes, found by its resource name;
        // callers must close it.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(app.getString(R.string.database_name)).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** The extension stored for a locked file, or null when the table has no row for it. */
    private String extensionOf(String vsam) {
        // Try-with-resources closes the cursor and then the database, even when no row matches.
        try (SQLiteDatabase db = db();
             Cursor row = db.rawQuery("select flextn from " + app.getString(R.string.table_name) + " where flnam=?", new String[]{vsam.replace(".vsam", "")})) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void pickedNameWithoutADotTakesItsExtensionFromItsType() throws Exception {
        Picked.file = write(new File(home.getParentFile(), "DCIM/document_18"), wav());
        Picked.name = "holiday";
        // With no dot in "holiday", the extension must come from the provider's MIME type:
        // "video/mp4" gives "mp4".
        Picked.type = "video/mp4";
        Robolectric.setupContentProvider(Picked.class, "picker");
        HomeActivity home = home();
        shadowOf(home).receiveResult(pick(home), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/18")));
        idle();

        File[] locked = this.home.listFiles();
        assertEquals(1, locked.length);
        assertTrue(locked[0].getName(), locked[0].getName().matches("holiday_\\d+\\.vsam"));
        assertEquals("mp4", extensionOf(locked[0].getName()));
    }

    @Test
    public void aPickThatCannotBeReadOnTheWorkerThreadIsToldAndNotRecorded() throws Exception {
        HomeActivity home = home();
        // The task runs on a plain thread without a looper, so a toast shown from inside it is
        // exercised as on a device. The missing file gives "File not found" first and then the
        // final "something went wrong".
        runTasksOnAWorkerThread();
        shadowOf(home).receiveResult(pick(home), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nowhere/gone.mp4")));
        idle();

        assertTrue(ShadowToast.showedToast("File not found"));
        assertEquals("something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(0, this.home.listFiles().length);
        try (SQLiteDatabase db = db()) {
            // The one row is the placeholder that `creat_TB` inserts in HostSetup; no row may be
            // added for a failed lock.
            assertEquals("only the placeholder row", 1, DatabaseUtils.queryNumEntries(db, app.getString(R.string.table_name)));
        }
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void tooLittleSpaceShowsStorageFullAndItsOkClosesHome() throws Exception {
        File video = write(new File(home.getParentFile(), "DCIM/big.mp4"), new byte[100_000]);
        // 150,000 free bytes is more than the 100,000-byte video, yet the pick is refused, so
        // Home's space check asks for more than the file's size alone.
        setFreeBytes(150_000);
        HomeActivity home = home();
        shadowOf(home).receiveResult(pick(home), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();

        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertEquals("Storage is full !", ((TextView) full.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(0, this.home.listFiles().length);
        assertFalse(home.isFinishing());
        // Only the dialog's OK finishes Home, and it starts no other screen, unlike a successful
        // lock.
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
        assertNull(nextScreen());
    }

    /**
     * Launches a fresh Home, opens its menu popup and clicks the item whose title matches. It then
     * expects Home to finish and returns the intent it started.
     */
    private Intent choose(String title) {
        HomeActivity home = home();
        home.findViewById(R.id.menu_btn).performClick();
        idle();
        // `mViews` is WindowManagerGlobal's private list of root views. The last entry is the most
        // recently added window, which is the popup just shown.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                menu.performItemClick(null, i, i);
            }
        }
        assertTrue(home.isFinishing());
        return nextScreen();
    }

    /**
     * Depth-first search that returns the first ListView under `view`, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        assertEquals(UnlockActivity.class.getName(), choose("unlock").getComponent().getClassName());
        Intent change = choose("change password");
        assertEquals(PinActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("create", change.getStringExtra(app.getString(R.string.pin_check_typ)));
        Intent store = choose("remove ads");
        // "remove ads" does not open an app screen; it views a store page, checked only by host.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    public void firstBackClosesTheWaitDialogAndTheSecondLeaves() {
        HomeActivity home = home();
        // The wait dialog is a private field, so it is read by reflection and shown by hand.
        android.app.Dialog wait = ReflectionHelpers.getField(home, "pls_wait");
        wait.show();
        // The first back press only dismisses the showing dialog; the second finishes Home.
        home.onBackPressed();
        assertFalse(wait.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
