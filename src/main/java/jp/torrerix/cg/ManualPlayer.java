/*
 * Tracks a playback position that moves only when update is called with a time step, wrapping at
 * the duration and counting down the remaining loops.
 */
package jp.torrerix.cg;

public class ManualPlayer extends AbstractPlayer {
    private double currentTime;

    private int numberOfLoops;

    private double duration;

    public ManualPlayer(double duration) {
        this.duration = duration;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public void setCurrentTime(double currentTime) {
        // Clamps into 0..duration; for duration 2, setting 3 gives 2 and -1 gives 0.
        if (currentTime < 0) {
            this.currentTime = 0;
        } else if (currentTime > getDuration()) {
            this.currentTime = getDuration();
        } else {
            this.currentTime = currentTime;
        }
    }

    @Override
    public double getDuration() {
        return duration;
    }

    @Override
    public int getNumberOfLoops() {
        return numberOfLoops;
    }

    @Override
    public void setNumberOfLoops(int numberOfLoops) {
        this.numberOfLoops = numberOfLoops;
    }

    @Override
    public void rewind() {
        setCurrentTime(0);
    }

    @Override
    public void doPlay() {
    }

    @Override
    public void doPause() {
    }

    public void update(double deltaTime) {
        if (!isPlaying()) {
            return;
        }
        double nextCurrentTime = getCurrentTime() + deltaTime;
        // Counts the duration boundaries crossed: with duration 2, time 1.5 plus 1.0 gives 2.5,
        // which is one loop, and the position wraps to 0.5.
        int loops = (int) Math.floor(nextCurrentTime / getDuration());
        setCurrentTime(nextCurrentTime - getDuration() * loops);
        // A negative loop count means repeat forever; otherwise it counts the loops left, and
        // dropping below zero stops at the end, fires didLoop only for the loops that fit, pauses
        // and reports the finish.
        if (getNumberOfLoops() >= 0) {
            int remainingLoops = getNumberOfLoops() - loops;
            setNumberOfLoops(remainingLoops);
            if (getNumberOfLoops() < 0) {
                setCurrentTime(getDuration());
                for (int i = 0; i < getNumberOfLoops() + loops; i++) {
                    didLoop();
                }
                setNumberOfLoops(0);
                pause();
                didFinishPlaying();
            } else if (loops > 0) {
                for (int i = 0; i < loops; i++) {
                    didLoop();
                }
            }
        } else {
            for (int i = 0; i < loops; i++) {
                didLoop();
            }
        }
    }
}
