// Stand-in for the modified player controls the app was written against: one play/pause button
// over the player, and the holder of the trim-bar listener (no trim bar here, so it is only kept).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {
    public interface thumbcut_pos_lisnr {
        void on_thumbcut_pos_chnge(long[] bound_pos);
    }

    private final Button play_pause;
    private Player player;
    private thumbcut_pos_lisnr pos_lisnr;

    public PlayerControlView(Context context) {
        super(context);
        play_pause = new Button(context);
        play_pause.setText("play");
        play_pause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                    play_pause.setText(player.getPlayWhenReady() ? "pause" : "play");
                }
            }
        });
        addView(play_pause, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setPlayer(Player player) {
        this.player = player;
        play_pause.setText(player != null && player.getPlayWhenReady() ? "pause" : "play");
    }

    public void set_thumcut_pos_lisnr(thumbcut_pos_lisnr pos_lisnr) {
        this.pos_lisnr = pos_lisnr;
    }
}
