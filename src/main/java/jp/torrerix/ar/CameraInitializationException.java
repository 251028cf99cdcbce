/*
 * Checked exception that wraps the cause of a failed camera opening.
 */
package jp.torrerix.ar;

/**
 * カメラを開けなかったときに投げられます。
 */
public class CameraInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CameraInitializationException(Throwable cause) {
		super(cause);
	}
}
