/*
 * As an IllegalArgumentException subclass it is unchecked, so callers need not declare it; it
 * carries only a message.
 */
package jp.torrerix.ar;

/**
 * VideoStream.Delegate が返したバッファの大きさや形式がフレームと合わないときに投げられます。
 */
public class IllegalBufferedImageException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public IllegalBufferedImageException(String message) {
		super(message);
	}
}
