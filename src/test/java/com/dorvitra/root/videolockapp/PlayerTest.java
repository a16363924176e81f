/*
 * Tests opening videos from Home's list and leaving PlayerActivity. A WAV is locked through
 * HostSetup's `lock`, then `tap` clicks the row with that title and returns the intent Home
 * started. `play` runs PlayerActivity with that intent and polls until ExoPlayer reaches READY. A
 * locked file is played from a `temp_<name>.mp4` copy in the VideoLock folder that holds the
 * source bytes; an unlocked one is played in place. `leave` and the lifecycle tests check that the
 * copy is deleted and the `.vsam` kept.
 */
package com.dorvitra.root.videolockapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Open a locked video, play an unlocked one, and leave the player. */
public class PlayerTest extends HostSetup {

    /** Taps the Home row with this title and returns what Home started. */
    private Intent tap(String title) {
        return tap(launch(HomeActivity.class, new Intent()), title);
    }

    private Intent tap(HomeActivity home, String title) {
        RecyclerView list = home.findViewById(R.id.recycler_fil);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Every row with a matching title is clicked; rows must be laid out for their holders
            // to be non-null.
            if (((android.widget.TextView) row.itemView.findViewById(R.id.fil_nam)).getText().toString().equals(title)) {
                row.itemView.performClick();
            }
        }
        idle();
        // Null when the tap started nothing, as for a refused file.
        return nextScreen();
    }

    /** Starts the player as Home does and waits until it is ready on the file. */
    private ActivityController<PlayerActivity> play(Intent intent) throws InterruptedException {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        SimpleExoPlayer exo = ReflectionHelpers.getField(player, "player");
        // Up to 500 rounds, each advancing the paused main looper by 10 ms and sleeping 5 ms of
        // real time so ExoPlayer's own threads can progress. It stops early on READY or on an
        // error.
        for (int i = 0; i < 500 && exo.getPlaybackState() != Player.STATE_READY && exo.getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertNull(exo.getPlayerError());
        assertEquals(Player.STATE_READY, exo.getPlaybackState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        return controller;
    }

    private void leave(PlayerActivity player) {
        // The first back press does not finish the player; the second finishes it and starts Home.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        player.onBackPressed();
        idle();
        assertTrue(player.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void lockedVideoPlaysFromATempCopyThatLeavingDeletes() throws Exception {
        File source = write(new File(home.getParentFile(), "DCIM/song.mp4"), wav());
        List<File> locked = lock(launch(HomeActivity.class, new Intent()), source);
        // Pops the restart intent Home issued after locking, so `tap` reads its own intent.
        nextScreen();
        String name = locked.get(0).getName().replace(".vsam", "");

        Intent open = tap(name);
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        // "ply_typ" is "temp" for a decrypted copy and "perm" for a file played in place; the copy
        // takes "mp4" from the source's name.
        assertEquals("temp_" + name + ".mp4", open.getStringExtra("play_file"));
        assertEquals("temp", open.getStringExtra("ply_typ"));
        File temp = new File(home, "temp_" + name + ".mp4");
        // The copy matches the source exactly, so the 32 bytes appended by locking are not in it.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(temp.toPath()));

        leave(play(open).get());
        assertFalse(temp.exists());
        assertTrue(locked.get(0).exists());
    }

    @Test
    public void unlockedVideoPlaysInPlaceAndIsKept() throws Exception {
        File video = write(new File(home, "clip.mp4"), wav());
        Intent open = tap("clip");
        assertEquals("clip.mp4", open.getStringExtra("play_file"));
        assertEquals("perm", open.getStringExtra("ply_typ"));
        leave(play(open).get());
        assertTrue(video.exists());
    }

    @Test
    public void unknownLockedFileIsRefusedAndTheNextTapOpensTheTappedFile() throws Exception {
        File source = write(new File(home.getParentFile(), "DCIM/good.mp4"), wav());
        String good = lock(launch(HomeActivity.class, new Intent()), source).get(0).getName().replace(".vsam", "");
        nextScreen();
        // A 64-byte `.vsam` with no table row; Home must refuse it.
        write(new File(home, "stray.vsam"), new byte[64]);

        HomeActivity home = launch(HomeActivity.class, new Intent());
        assertNull(tap(home, "stray"));
        assertEquals("invalid file", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The refused tap leaves nothing behind, so the next tap opens the file actually tapped.
        assertEquals("temp_" + good + ".mp4", tap(home, good).getStringExtra("play_file"));
    }

    private String lockSong() throws Exception {
        File source = write(new File(home.getParentFile(), "DCIM/song.mp4"), wav());
        String name = lock(launch(HomeActivity.class, new Intent()), source).get(0).getName().replace(".vsam", "");
        nextScreen();
        return name;
    }

    @Test
    public void finishingThePlayerWithoutTheBackKeyReleasesItAndDeletesTheTempCopy() throws Exception {
        String name = lockSong();
        ActivityController<PlayerActivity> player = play(tap(name));
        SimpleExoPlayer exo = ReflectionHelpers.getField(player.get(), "player");
        player.get().finish();
        // Finishing, then stopping and destroying through the lifecycle, must still delete the
        // copy and release ExoPlayer, which reports IDLE.
        player.pause().stop().destroy();
        assertFalse(new File(home, "temp_" + name + ".mp4").exists());
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
    }

    @Test
    public void aLockedFileThatFailsItsCheckIsNotPlayed() throws Exception {
        File locked = new File(home, lockSong() + ".vsam");
        byte[] changed = Files.readAllBytes(locked.toPath());
        // Flips the low bit of byte 100, which lies inside the original WAV content (1644 bytes),
        // so only the content changes and not the length.
        changed[100] ^= 1;
        write(locked, changed);
        assertNull(tap(locked.getName().replace(".vsam", "")));
        assertEquals("something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(locked.exists());
        // Only the `.vsam` remains: no temp copy is left by the refused open.
        assertEquals(1, home.listFiles().length);
    }
}
