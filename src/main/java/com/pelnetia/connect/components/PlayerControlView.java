/*
 * Playback controls over a TextureAnimator's player: play and pause buttons, a seek bar and an
 * elapsed-time label. Two Timers drive it: one refreshes the label, bar and buttons from the
 * player every 500 ms on the UI thread, the other hides the controls after the app's UI wait time
 * and tells the Delegate how long the hide takes. Dragging the seek bar pauses the player and both
 * timers; releasing jumps to the chosen time, resumes or rewinds, and restarts both. setAnimator
 * and setDelegate must be called before any button, seek or hide path runs, since those use both
 * without null checks.
 */
package com.pelnetia.connect.components;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.activities.ARActivity;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.Util;

import java.util.Timer;
import java.util.TimerTask;

import jp.torrerix.cg.TextureAnimator;

public class PlayerControlView extends RelativeLayout {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Subclasses
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public interface Delegate {
        void willStartHidingViewWithDuration(float duration);
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    private ARActivity parentActivity;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView elapsedLabel;
    private SeekBar seekBar;
    private Timer timeLabelTimer;
    /**
     * One-shot timer that calls hide; each interaction replaces it, so the wait counts from the
     * latest touch.
     */
    private Timer playerControlHideTimer;
    /**
     * Whether the player was playing when the drag began, so release resumes only in that case.
     */
    private boolean wasPlayingMovieBeforeSeek;
    private TextureAnimator animator;
    private Delegate delegate;

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public PlayerControlView(ARActivity parentActivity) {
        super(parentActivity);
        this.parentActivity = parentActivity;
        View container = inflate(parentActivity, R.layout.view_player_control, this);
        playButton = (ImageButton)container.findViewById(R.id.player_control_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButton.setVisibility(INVISIBLE);
                pauseButton.setVisibility(VISIBLE);

                // At the end, current time equals duration, so playing from there would end at
                // once; rewinding first restarts from the beginning.
                if (animator.getPlayer().getCurrentTime() == animator.getPlayer().getDuration()) {
                    animator.getPlayer().rewind();
                }

                setUpAndStartPlayerControlHideTimer();
                animator.getPlayer().play();
            }
        });
        pauseButton = (ImageButton)container.findViewById(R.id.player_control_pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseButton.setVisibility(INVISIBLE);
                playButton.setVisibility(VISIBLE);

                setUpAndStartPlayerControlHideTimer();

                // The buttons swap even if the player was already paused; pause is only called
                // while playing.
                if (animator.getPlayer().isPlaying()) {
                    Logs.log("Movie paused.");
                    animator.getPlayer().pause();
                }
            }
        });
        seekBar = (SeekBar)container.findViewById(R.id.player_control_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // シークバーの位置が変わったとき
                if (animator != null) {
                    // Maps the thumb to player time. updateTimeLabel sets max to the truncated
                    // duration, so with duration 90.5, max 90 and progress 45 the label shows 90.5
                    // * 45 / 90 = 45.25, truncated to 45. Also runs for the programmatic
                    // setProgress in updateTimeLabel.
                    elapsedLabel.setText(Util.getTimeFormatted((int) ((animator.getPlayer().getDuration() * (double) seekBar.getProgress()) / (double) seekBar.getMax())));
                }
                else {
                    elapsedLabel.setText("00:00");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ユーザーがシークバーを掴んだとき
                Logs.log("Slide began.");
                // Read before the pause below, which would otherwise make it false.
                wasPlayingMovieBeforeSeek = animator.getPlayer().isPlaying();
                animator.getPlayer().pause();
                // Stopping both timers keeps the refresh from moving the thumb under the finger
                // and the controls from hiding mid-drag.
                if (timeLabelTimer != null) {
                    timeLabelTimer.cancel();
                }
                if (playerControlHideTimer != null) {
                    playerControlHideTimer.cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Logs.log("Slide ended.");
                // ユーザーがシークバーを離したとき
                animator.getPlayer().setCurrentTime(animator.getPlayer().getDuration() * (double)seekBar.getProgress() / (double)seekBar.getMax());

                if (wasPlayingMovieBeforeSeek) {
                    // シーク前に再生中
                    animator.getPlayer().play();
                }
                else if (seekBar.getProgress() == seekBar.getMax()) {
                    // シーク前に再生中じゃないし、今は動画の最後なのでリワインド
                    animator.getPlayer().rewind();
                }

                // Both timers restart, since both were cancelled when the drag began.
                setUpAndStartTimeLabelTimer();
                setUpAndStartPlayerControlHideTimer();
            }
        });
        elapsedLabel = (TextView)container.findViewById(R.id.player_control_elapsed_label);
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Functionality methods
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public void updateTimeLabel() {
        // Max and progress are the player's duration and current time truncated to int: duration
        // 90.7 and time 12.3 give max 90 and progress 12. An IllegalStateException from the player
        // skips this tick; the next one tries again.
        try {
            elapsedLabel.setText(Util.getTimeFormatted((int) animator.getPlayer().getCurrentTime()));
            seekBar.setMax((int) animator.getPlayer().getDuration());
            seekBar.setProgress((int) animator.getPlayer().getCurrentTime());
            // Only ever switches to the pause button; switching back is left to the click handlers
            // and handlePlayerFinishPlaying.
            if (animator.getPlayer().isPlaying()) {
                playButton.setVisibility(INVISIBLE);
                pauseButton.setVisibility(VISIBLE);
            }
        }
        catch (IllegalStateException e) {
            // Do nothing.
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves with its screen, so the time label stops refreshing for good.
        super.onDetachedFromWindow();
        if (timeLabelTimer != null) {
            timeLabelTimer.cancel();
        }
    }

    public void setUpAndStartTimeLabelTimer() {
        if (timeLabelTimer != null) {
            timeLabelTimer.cancel();
        }
        // A new Timer each time, because a cancelled Timer cannot schedule again; the first
        // refresh runs at once, then every 500 ms.
        timeLabelTimer = new Timer();
        timeLabelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so view updates are posted to the UI
                // thread.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeLabel();
                    }
                });
            }
        }, 0, 500);
    }

    public void handlePlayerFinishPlaying() {
        animator.getPlayer().pause();
        // The thumb is put at the end so the bar shows the movie as finished.
        seekBar.setProgress(seekBar.getMax());
        pauseButton.setVisibility(INVISIBLE);
        playButton.setVisibility(VISIBLE);
    }

    public void setUpAndStartPlayerControlHideTimer() {
        if (playerControlHideTimer != null) {
            playerControlHideTimer.cancel();
        }
        playerControlHideTimer = new Timer();
        // Fires once after the wait time from ARActivity, given in seconds and turned into
        // milliseconds with truncation.
        playerControlHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; hide posts its animation to the UI thread itself.
                hide();
            }
        }, (int)(ARActivity.getUiHideWaitTime(ApplicationManager.getDefaultManager().getContext()) * 1000));
    }

    public void hide() {
        // With duration 60 and current time 59.4 while playing, 0.6 is left, under 1.0, so the
        // hide is skipped and nothing reschedules it; the controls stay until the next interaction
        // restarts the timer.
        if (animator.getPlayer().getDuration() - animator.getPlayer().getCurrentTime() < 1.0 && animator.getPlayer().isPlaying()) {
            Logs.log("Player control hide animation ignored due to too less amount of time left in movie.");
            return;
        }
        else {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.animateView(PlayerControlView.this, ARActivity.ASC_UI_ANIMATION_DURATION, true);
                }
            });
            // The delegate is told right after the animation is posted, on the calling thread, not
            // when the animation ends.
            delegate.willStartHidingViewWithDuration(ARActivity.ASC_UI_ANIMATION_DURATION);
        }
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Getters / Setters / Accessors
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public Timer getPlayerControlHideTimer() {
        return playerControlHideTimer;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setAnimator(TextureAnimator animator) {
        this.animator = animator;
    }
}
