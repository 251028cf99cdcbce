/*
 * Checked exception carrying an optional message and cause through the four standard Exception
 * constructors, so callers must declare or catch it.
 */
package jp.torrerix.math;

public class NoRotationException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoRotationException() {
	}

	public NoRotationException(String message) {
		super(message);
	}

	public NoRotationException(Throwable cause) {
		super(cause);
	}

	public NoRotationException(String message, Throwable cause) {
		super(message, cause);
	}
}
