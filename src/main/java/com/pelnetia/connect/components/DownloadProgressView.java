/*
 * Overlay showing the progress of a marker-image or content-data download. show and hide change
 * visibility through the parent activity's runOnUiThread, so they can be called from any thread;
 * hide(float) sets up a one-shot delayed hide that a later show cancels. setType picks the message
 * and whether the user may close the overlay, and setProgress maps a fraction from 0.0 to 1.0 onto
 * the bar's max.
 */
package com.pelnetia.connect.components;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.activities.ARActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * コンテンツダウンロード進行中画面のView（のContainer）。
 *
 */
public class DownloadProgressView extends RelativeLayout {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Enums
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public enum DownloadProgressViewType {
        Marker,
        Object
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    private Activity parentActivity;
    /**
     * Last value passed to setType; only stored.
     */
    private DownloadProgressViewType type;

    private TextView messageLabel;
    private ProgressBar progressBar;
    private ImageButton closeButton;
    /**
     * Timer from the latest hide(float) call, kept so show can cancel it.
     */
    private Timer hideTimer;

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public DownloadProgressView(final ARActivity parentActivity) {
        super(parentActivity);
        this.parentActivity = parentActivity;
        inflate(parentActivity, R.layout.view_download_progress, this);
        messageLabel = (TextView)findViewById(R.id.download_progress_label);
        closeButton = (ImageButton)findViewById(R.id.download_progress_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides the overlay; nothing here stops the download.
                hide();
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.download_progress_progress_bar);
        // Starts at 10000; ProgressBar clamps a value above its max to the max, so the bar shows
        // full until setProgress is called.
        progressBar.setProgress(10000);
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Show / Hide methods
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    /**
     * 表示します。
     */
    public void show() {
        // A delayed hide still pending is dropped, so it can't hide the view during a new download.
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
        // download callbacks on worker threads may call this.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * 非表示にします。
     */
    public void hide() {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * 指定された秒数後に自動的に非表示にします。
     * @param seconds 非表示にするまでの時間（秒単位）
     */
    public void hide(float seconds) {
        // A fresh Timer per call fires hide() once on its own thread, then ends. show() cancels a
        // pending hide, so it can't hide a view that was shown again afterwards.
        final Timer timer = new Timer();
        hideTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                hide();
                // Cancelling the Timer once its single task has run ends its background thread.
                timer.cancel();
            }
        };
        // Seconds become milliseconds, truncated: 1.5 gives 1500 ms, 0.0005 gives 0 and the hide
        // runs almost at once.
        timer.schedule(task, (int)(seconds * 1000));
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Getters / Setters / Accessors
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    /**
     * 表示タイプを指定します。Markerに設定すると「マーカー画像をダウンロードしています」と表示します。
     * Objectに設定すると「コンテンツデータをダウンロードしています」と表示します。
     * @param type
     */
    public void setType(DownloadProgressViewType type) {
        this.type = type;
        // type must not be null: a switch on a null enum throws NullPointerException.
        switch (type) {
            case Marker:
                messageLabel.setText("マーカー画像をダウンロードしています。");
                // Marker downloads cannot be closed by the user; content-data downloads show the
                // close button.
                closeButton.setVisibility(INVISIBLE);
                break;
            case Object:
                messageLabel.setText("コンテンツデータをダウンロードしています。");
                closeButton.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * プログレスバーの進捗を設定します。
     * @param progress 進捗（0.0, 1.0の範囲）
     */
    public void setProgress(float progress) {
        // Truncated to an int: with a max of 100, 0.42 gives 42 and 0.999 gives 99; values outside
        // the range are clamped by ProgressBar.
        int p = (int)(progressBar.getMax() * progress);
        progressBar.setProgress(p);
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

}
