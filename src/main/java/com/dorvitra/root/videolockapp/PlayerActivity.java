/*
 * Plays one video file from the VideoLock folder on external storage in landscape with an
 * ExoPlayer instance, showing an interstitial ad whenever playback is not actively running. The
 * file name and a type flag come from intent extras; onCreate sets up the ad and then
 * initializePlayer builds the player and its file source. The second back press releases the
 * player, deletes the file when its type is "temp", and returns to HomeActivity, while onDestroy
 * does the same cleanup when the screen closes any other way.
 */
package com.dorvitra.root.videolockapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class PlayerActivity extends AppCompatActivity {

    private Context context;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * file_name is relative to home_dir; a fil_type equal to "temp", in any case, marks a file
     * that is deleted after viewing.
     */
    private String file_name = null,fil_type = null;
    private int back_prsd = 0;
    /**
     * Static folder path computed once when the class loads; every file path is built by appending
     * file_name to it.
     */
    private static String home_dir =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoLock/" ;
    private Handler handler;
    private boolean vid_ad_shown = false;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        file_name = getIntent().getStringExtra("play_file");
        fil_type = getIntent().getStringExtra("ply_typ");
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        interstitialAd = new  InterstitialAd(context);
        interstitialAd.setAdUnitId(getString(R.string.admob_player_int_id));
        // Whenever an ad closes or fails to load, a fresh one is requested, so an ad is kept
        // loading for the next pause.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        playerView = findViewById(R.id.vid_vw);
        requestForPermission();
        // The first ad request goes out before the player is built, so it may already be loaded
        // when the player first changes state.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        initializePlayer();
        // Main-thread handler used by onBackPressed to post the deletion of a temp file.
        handler = new Handler(context.getMainLooper());
    }

    private void initializePlayer() {

        player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());

        playerView.setPlayer(player);

        // Playback starts paused at the beginning; the user starts it from the player controls.
        player.setPlayWhenReady(false);
        player.seekTo(0, 0);


        MediaSource mediaSource = buildMediaSource(Uri.fromFile(new File(home_dir+file_name)));
        // Resets the position to the start but keeps the player's state.
        player.prepare(mediaSource, true, false);
        playerView.controller.set_thumcut_pos_lisnr(new PlayerControlView.thumbcut_pos_lisnr() {
            @Override
            public void on_thumbcut_pos_chnge(long[] bound_pos) {

            }
        });

        // Any state other than ready-and-playing, such as paused, buffering or ended, shows an ad
        // if one is loaded. Because playback starts paused, the state changes during preparation
        // also reach this branch.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if(playWhenReady && playbackState == Player.STATE_READY) {
                    // media actually playing
                } else {
                    // paused, idle, buffering or ended
                    if (interstitialAd.isLoaded()){
                        interstitialAd.show();
                    }
                }
            }
        });

    }

    /**
     * Opens the file once up front and closes it again; the factory returns that same source for
     * every request, which opens it anew. An open failure is only printed.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        // The extractor source reads the file at uri through the factory above.
        return new ExtractorMediaSource.Factory(factory).createMediaSource(uri);
    }

    @Override
    public void onBackPressed() {
        // The first press does nothing visible. On the second the player is released before the
        // deletion is posted, and a count of 2 or more also stops onDestroy from releasing it a
        // second time.
        back_prsd++;
        if(back_prsd>=2) {
            player.release();
            if(fil_type.equalsIgnoreCase("temp"))
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        File temp_fil = new File(home_dir+file_name);
                        temp_fil.delete();
                    }
                });

            // Returns to HomeActivity explicitly rather than to whatever screen lies below.
            startActivity(new Intent(context,HomeActivity.class));
            finish();
        }
    }

    /**
     * On Android 6.0 and later, requests both storage permissions when write access is missing and
     * returns whether it was granted; earlier versions return true.
     */
    public boolean requestForPermission() {
        boolean hasPermissions = true;
        // if os is above lollipop check runtime permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!canAccessExternalSd()) {
                hasPermissions = false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            } else {
                hasPermissions = true;
            }
        }
        return hasPermissions;
    }
    public final String[] EXTERNAL_PERMS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    public final int EXTERNAL_REQUEST = 138;
    public boolean canAccessExternalSd() {
        return(hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
    }
    private boolean hasPermission(String perm) {
        return(ContextCompat.checkSelfPermission(context, perm)==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Leaving other than by the second back press (finishing, or the system destroying the screen)
     * still releases the player, and a finished "temp" file is deleted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (back_prsd < 2) {
            player.release();
            // isFinishing tells a real exit from a system teardown such as a configuration change,
            // so the file survives when the screen is only recreated; putting the constant first
            // tolerates a null type.
            if (isFinishing() && "temp".equalsIgnoreCase(fil_type))
                new File(home_dir + file_name).delete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing playback here changes the player state, which through the listener can also show
        // a loaded ad.
        if(player.isPlaying())
            player.setPlayWhenReady(false);
    }
}
