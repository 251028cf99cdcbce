/*
 * Adapts an android.media.MediaPlayer to AbstractPlayer. It converts the wrapped player's
 * millisecond positions to seconds and runs looping itself rather than using the player's own
 * looping. A finished flag is shared by the completion listener, seeking, playback and rewind.
 * While the flag is set, the reported time is pinned to the duration. Rewinding or seeking before
 * the end clears the flag.
 */
package jp.torrerix.cg;

/**
 * MediaPlayer を AbstractPlayer として制御できるようにするクラスです。
 * 
 * @see AbstractPlayer
 * @see jp.torrerix.cg.MediaPlayerTextureAnimator
 */
public class MediaPlayer extends AbstractPlayer {
    /**
     * MediaPlayer を引数にとり、初期化します。
     * 
     * @param mediaPlayer このクラスで制御する MediaPlayer です。
     */
    public MediaPlayer(android.media.MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // Native looping is off so every completion reaches the listener below, which does the
        // counting.
        this.mediaPlayer.setLooping(false);
        this.mediaPlayer
                .setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(
                            android.media.MediaPlayer mediaPlayer) {
                        // numberOfLoops counts the extra plays left. With 2, the first two
                        // completions decrement to 1 and then 0 and restart, and the third
                        // completion finishes, so the media plays three times. A negative count
                        // keeps decrementing and restarting.
                        if (numberOfLoops == 0) {
                            // The flag is set before the callbacks, so getCurrentTime called from
                            // them already returns the full duration.
                            finished = true;
                            setPlaying(false);
                            didFinishPlaying();
                        } else {
                            numberOfLoops--;
                            didLoop();
                            // Calling start() after playback completes plays again from the
                            // beginning.
                            getMediaPlayer().start();
                        }
                    }
                });
    }

    @Override
    public double getCurrentTime() {
        if (finished) {
            return getDuration();
        }
        // Milliseconds to seconds, e.g. 1500 ms gives 1.5.
        return getMediaPlayer().getCurrentPosition() / 1000.0;
    }

    @Override
    public void setCurrentTime(double currentTime) {
        // A seek to or past the end pauses and marks the player finished. doPlay then does nothing
        // until rewind or a seek before the end.
        if (currentTime >= getDuration()) {
            finished = true;
            getMediaPlayer().pause();
            return;
        }
        finished = false;
        // Seconds to milliseconds, truncated: 1.2345 gives 1234.
        getMediaPlayer().seekTo((int) (currentTime * 1000));
    }

    @Override
    public double getDuration() {
        // The wrapped player reports milliseconds, so 90000 gives 90.0 seconds.
        return getMediaPlayer().getDuration() / 1000.0;
    }

    @Override
    public int getNumberOfLoops() {
        return numberOfLoops;
    }

    @Override
    public void setNumberOfLoops(int numberOfLoops) {
        this.numberOfLoops = numberOfLoops;
    }

    /**
     * このクラスで制御している MediaPlayer を返します。
     * 
     * @return MediaPlayer を返します。
     */
    public android.media.MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void doPlay() {
        if (finished) {
            return;
        }
        getMediaPlayer().start();
    }

    @Override
    public void doPause() {
        getMediaPlayer().pause();
    }

    @Override
    public void rewind() {
        finished = false;
        // Clearing the flag lets doPlay start again; the remaining loop count is left as it is.
        getMediaPlayer().seekTo(0);
    }

    private android.media.MediaPlayer mediaPlayer;
    private int numberOfLoops;
    private boolean finished;
}
