/*
 * Manages the playing flag and the delegates for a Player. play and pause change the flag under
 * playLock and call doPlay or doPause only when the state really changes. onResume and onPause
 * repeat the current state without touching the flag. Finish and loop events go to the single
 * delegate first, then to each added delegate.
 */
package jp.torrerix.cg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 再生状態とデリゲートを管理する Player の基底クラスです。実際の再生と停止は doPlay と doPause で行います。
 */
public abstract class AbstractPlayer implements Player {

	/**
	 * Exposed by getPlayLock so subclasses can make their own changes atomic with play and pause.
	 */
	private final Object playLock = new Object();

	/**
	 * Volatile, so isPlaying reads it without the lock.
	 */
	private volatile boolean playing;

	private Delegate delegate;

	/**
	 * Copy-on-write, so delegates can be added or removed while events are being sent.
	 */
	private final List<Delegate> delegates = new CopyOnWriteArrayList<Delegate>();

	protected abstract void doPlay();

	protected abstract void doPause();

	@Override
	public void play() {
		synchronized (playLock) {
			// Repeated play calls do nothing, so doPlay runs once per pause-play cycle.
			if (!playing) {
				playing = true;
				doPlay();
			}
		}
	}

	@Override
	public void pause() {
		synchronized (playLock) {
			if (playing) {
				playing = false;
				doPause();
			}
		}
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	/**
	 * 再生中かどうかのフラグだけを変えます。doPlay や doPause は呼びません。
	 */
	protected void setPlaying(boolean playing) {
		synchronized (playLock) {
			this.playing = playing;
		}
	}

	protected Object getPlayLock() {
		return playLock;
	}

	protected void didFinishPlaying() {
		for (Delegate d : getAllDelegates()) {
			d.didFinishPlaying(this);
		}
	}

	protected void didLoop() {
		for (Delegate d : getAllDelegates()) {
			d.didLoop(this);
		}
	}

	/**
	 * Builds a snapshot list, so a delegate added during dispatch is not called for the current
	 * event.
	 */
	private List<Delegate> getAllDelegates() {
		List<Delegate> all = new ArrayList<Delegate>();
		if (delegate != null) {
			all.add(delegate);
		}
		all.addAll(delegates);
		return all;
	}

	@Override
	public Delegate getDelegate() {
		return delegate;
	}

	@Override
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void addDelegate(Delegate delegate) {
		delegates.add(delegate);
	}

	@Override
	public boolean removeDelegate(Delegate delegate) {
		return delegates.remove(delegate);
	}

	/**
	 * 再生中なら再生を再開します。再生中かどうかのフラグは変えません。
	 */
	@Override
	public void onResume() {
		if (isPlaying()) {
			doPlay();
		}
	}

	/**
	 * 再生中なら再生を止めます。再生中かどうかのフラグは変えません。
	 */
	@Override
	public void onPause() {
		if (isPlaying()) {
			doPause();
		}
	}
}
