/*
 * Common contract for timed playback: time controls, a loop count, play, pause and rewind, a main
 * delegate plus added ones, and the lifecycle hooks onResume and onPause.
 */
package jp.torrerix.cg;

/**
 * 時間に沿って再生されるものの共通のインターフェースです。時間は秒で表します。
 * ループ回数は追加で再生する回数で、0なら1回だけ、負なら無限に再生します。
 */
public interface Player {

	double getCurrentTime();

	void setCurrentTime(double currentTime);

	double getDuration();

	boolean isPlaying();

	/**
	 * A value of 2 plays three times in all.
	 */
	int getNumberOfLoops();

	void setNumberOfLoops(int numberOfLoops);

	void play();

	void pause();

	void rewind();

	Delegate getDelegate();

	void setDelegate(Delegate delegate);

	void addDelegate(Delegate delegate);

	boolean removeDelegate(Delegate delegate);

	void onResume();

	void onPause();

	/**
	 * 再生の終了とループを受け取ります。
	 */
	public static interface Delegate {

		void didFinishPlaying(Player player);

		void didLoop(Player player);
	}
}
