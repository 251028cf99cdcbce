/*
 * Base for frame sources. Subclasses start and stop streaming and report camera properties. The
 * Delegate declares callbacks around starting and stopping, one callback for each read image, and
 * a hook that lets the receiver supply the buffer to fill.
 */
package jp.torrerix.ar;

/**
 * 画像を次々に読み出すストリームです。
 */
public abstract class VideoStream {

	/**
	 * Volatile, so a delegate set on one thread is seen by other threads without locking.
	 */
	private volatile Delegate delegate;

	public Delegate getDelegate() {
		return delegate;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public abstract CameraProperty getCameraProperty();

	public abstract boolean isStreaming();

	public abstract void start();

	public abstract void stop();

	public static interface Delegate {

		void willStartStreaming(VideoStream videoStream);

		void didStartStreaming(VideoStream videoStream);

		void willStopStreaming(VideoStream videoStream);

		void didStopStreaming(VideoStream videoStream);

		void didReadImage(VideoStream videoStream, Image image);

		/**
		 * 次の画像を書き込むバッファを返します。nullなら新しく作られます。
		 */
		Image getBufferedImageForVideoStream(VideoStream videoStream, int width, int height, PixelFormat format);
	}
}
