package jp.torrerix.cg;

/**
 * A player that changes its playback position with actual time synchronously.
 * <p>
 * Before you play with this class, note that absolute playback time of this class
 * varies: It's not determined by numbers or frequency of calling
 * {@link #setCurrentTime(double)} because it's
 * updated anyway while the period of time between the {@code ActualTimePlayer}
 * object and the actual world proceeds. When yours happen to take much time to
 * draw a frame which should be visualized with this player class, you may be
 * annoying with the misfit of the animation because of such updated absolute
 * playback time. Apply a little hold in such a case.
 */
public class ActualTimePlayer implements Player {
    /**
     * Wraps a ManualPlayer and feeds it wall-clock deltas, so playback follows real time.
     */
    private ManualPlayer manualPlayer;
    private Delegate delegate;
    private double scale;
    /**
     * Wall-clock seconds at the last update. It is advanced even while paused, so paused time is
     * never counted.
     */
    private double lastTime;

    public ActualTimePlayer(double duration) {
        manualPlayer = new ManualPlayer(duration);
        scale = 1;
    }

    /**
     * Every state change calls this first, so time elapsed before the change is applied under the
     * old state.
     */
    private void update() {
        double now = getTime();
        if (manualPlayer.isPlaying()) {
            // For example, with scale 2, 0.5 s of real time advances playback by 1.0 s.
            manualPlayer.update(getScale() * (now - lastTime));
        }
        lastTime = now;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        update();
        this.scale = scale;
    }

    @Override
    public double getCurrentTime() {
        update();
        return manualPlayer.getCurrentTime();
    }

    @Override
    public void setCurrentTime(double currentTime) {
        update();
        manualPlayer.setCurrentTime(currentTime);
    }

    @Override
    public double getDuration() {
        return manualPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        update();
        return manualPlayer.isPlaying();
    }

    @Override
    public int getNumberOfLoops() {
        update();
        return manualPlayer.getNumberOfLoops();
    }

    @Override
    public void setNumberOfLoops(int numberOfLoops) {
        update();
        manualPlayer.setNumberOfLoops(numberOfLoops);
    }

    @Override
    public void play() {
        update();
        manualPlayer.play();
    }

    @Override
    public void pause() {
        update();
        manualPlayer.pause();
    }

    @Override
    public void rewind() {
        update();
        manualPlayer.rewind();
    }

    @Override
    public Delegate getDelegate() {
        return delegate;
    }

    @Override
    public void setDelegate(final Delegate delegate) {
        this.delegate = delegate;
        // This adapter makes callbacks report this player rather than the inner ManualPlayer.
        // Delegates from addDelegate are passed straight through and are not wrapped.
        manualPlayer.setDelegate(new Player.Delegate() {
            @Override
            public void didFinishPlaying(Player player) {
                if (delegate != null) delegate.didFinishPlaying(ActualTimePlayer.this);
            }

            @Override
            public void didLoop(Player player) {
                if (delegate != null) delegate.didLoop(ActualTimePlayer.this);
            }
        });
    }

    @Override
    public void addDelegate(Delegate delegate) {
        manualPlayer.addDelegate(delegate);
    }

    @Override
    public boolean removeDelegate(Delegate delegate) {
        return manualPlayer.removeDelegate(delegate);
    }

    @Override
    public void onResume() {
        manualPlayer.onResume();
        // lastTime is reset without updating, so time spent between onPause and onResume is
        // skipped.
        lastTime = getTime();
    }

    @Override
    public void onPause() {
        // Playback is counted up to the moment of pausing.
        update();
        manualPlayer.onPause();
    }

    private static double getTime() {
        return System.currentTimeMillis() / 1000.0;
    }
}
