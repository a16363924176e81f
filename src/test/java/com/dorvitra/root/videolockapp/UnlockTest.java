/*
 * Checks the unlock screen end to end: each test writes two videos under DCIM, locks both from
 * HomeActivity, then launches UnlockActivity, taps rows of its RecyclerView and presses done. Each
 * test then looks at the locked .vsam files, the copies restored into home, the toasts and dialogs
 * shown, and which screen is opened next. The steps run in a set order: locking first, then
 * choosing rows, then done, then idle so the unlock work has run before anything is checked.
 */
package com.dorvitra.root.videolockapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Unlock chosen videos back to their original files. */
public class UnlockTest extends HostSetup {
    /**
     * The two contents differ, so each restored file can be matched to the video it came from by
     * its bytes alone.
     */
    private byte[] first = wav(), second = "second video".getBytes();

    /**
     * Both videos go under DCIM beside home, not into home. The single nextScreen call takes away
     * one started screen before a test begins, so each test's own nextScreen checks start from
     * what the unlock flow does.
     */
    private List<File> lockTwo() throws Exception {
        File a = write(new File(home.getParentFile(), "DCIM/one.mp4"), first);
        File b = write(new File(home.getParentFile(), "DCIM/two.mkv"), second);
        List<File> locked = lock(launch(HomeActivity.class, new Intent()), a, b);
        nextScreen();
        assertEquals(2, locked.size());
        return locked;
    }

    private static void tapRow(UnlockActivity unlock, int position) {
        RecyclerView list = unlock.findViewById(R.id.unloc_recy);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // relies on both rows being on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String label(UnlockActivity unlock) {
        return ((TextView) unlock.findViewById(R.id.text_selected)).getText().toString();
    }

    @Test
    public void chosenFilesAreRestoredByteForByteAndHomeOpens() throws Exception {
        List<File> locked = lockTwo();
        UnlockActivity unlock = launch(UnlockActivity.class, new Intent());
        RecyclerView list = unlock.findViewById(R.id.unloc_recy);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping a row toggles it. Rows 0 and 1 give "2  items"; row 0 again gives "1  items" and
        // clears its box; row 0 once more brings back "2  items". The label is matched exactly,
        // two spaces included.
        tapRow(unlock, 0);
        tapRow(unlock, 1);
        assertEquals("2  items", label(unlock));
        tapRow(unlock, 0);
        assertEquals("1  items", label(unlock));
        assertFalse(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chk_box)).isChecked());
        tapRow(unlock, 0);
        assertEquals("2  items", label(unlock));

        unlock.findViewById(R.id.tv_done).performClick();
        // idle lets the work started by done finish, so the files are checked only after unlocking
        // has ended.
        idle();

        for (File vsam : locked) {
            assertFalse(vsam.exists());
            // For example, a locked file named one.vsam gives the stem one, so the restored file
            // is expected at home/one.mp4 and must hold first's bytes. Any stem not starting with
            // "one" must be an .mkv holding second's bytes.
            String stem = vsam.getName().replace(".vsam", "");
            File restored = new File(home, stem + (stem.startsWith("one") ? ".mp4" : ".mkv"));
            assertArrayEquals(stem.startsWith("one") ? first : second, Files.readAllBytes(restored.toPath()));
            // Each restored path must also have been handed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(restored.getPath()));
        }
        assertTrue(unlock.isFinishing());
        // Only after success does the screen finish and open HomeActivity.
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void doneWithNothingChosenOnlyAsks() throws Exception {
        lockTwo();
        UnlockActivity unlock = launch(UnlockActivity.class, new Intent());
        unlock.findViewById(R.id.tv_done).performClick();
        // With no row chosen, done shows only a toast: no screen opens and the number of files in
        // home stays at two.
        assertEquals("please a select file", ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
        assertEquals(2, home.listFiles().length);
    }

    @Test
    public void tooLittleSpaceShowsStorageFullAndKeepsTheFilesLocked() throws Exception {
        List<File> locked = lockTwo();
        UnlockActivity unlock = launch(UnlockActivity.class, new Intent());
        tapRow(unlock, 0);
        tapRow(unlock, 1);
        // Free space is set to zero after the rows are chosen, so only the unlock step meets the
        // full storage; both .vsam files must survive and no screen may open.
        setFreeBytes(0);
        unlock.findViewById(R.id.tv_done).performClick();
        idle();

        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // The title is read through appcompat's alertTitle id, because AlertDialog has no getter
        // for it.
        assertEquals("Storage is full !", ((TextView) full.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        for (File vsam : locked) assertTrue(vsam.exists());
        assertNull(nextScreen());
    }

    @Test
    public void aMissingOrChangedLockedFileIsToldAndNothingIsLost() throws Exception {
        List<File> locked = lockTwo();
        UnlockActivity unlock = launch(UnlockActivity.class, new Intent());
        tapRow(unlock, 0);
        tapRow(unlock, 1);
        // The first locked file is removed. In the second, the lowest bit of its first byte is
        // flipped, so its data no longer matches the MAC written after it.
        locked.get(0).delete();
        byte[] changed = Files.readAllBytes(locked.get(1).toPath());
        changed[0] ^= 1;
        write(locked.get(1), changed);
        runTasksOnAWorkerThread();
        unlock.findViewById(R.id.tv_done).performClick();
        idle();

        // Each file gets its own message: "File not found" for the missing one, then "something
        // went wrong" as the latest toast for the changed one, which is kept.
        assertTrue(ShadowToast.showedToast("File not found"));
        assertEquals("something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(locked.get(1).exists());
        assertEquals(1, home.listFiles().length);
    }

    @Test
    public void cancelStopsBeforeTheNextFileAndOpensHomeOnce() throws Exception {
        List<File> locked = lockTwo();
        UnlockActivity unlock = launch(UnlockActivity.class, new Intent());
        tapRow(unlock, 0);
        tapRow(unlock, 1);
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so cancel is pressed before any unlock work starts.
        // Running them afterwards must leave both files locked and open HomeActivity exactly once,
        // which is why the second nextScreen is null.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        unlock.findViewById(R.id.tv_done).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cncl_btn).performClick();
        for (Runnable task : tasks) task.run();
        idle();

        for (File vsam : locked) assertTrue(vsam.exists());
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull(nextScreen());
    }
}
