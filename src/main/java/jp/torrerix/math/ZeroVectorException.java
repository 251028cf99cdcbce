/*
 * Checked exception that Vector2.normalize and Vector3.normalize throw when the length is exactly
 * zero; Line2 and Line3 rewrap it as IllegalArgumentException.
 */
package jp.torrerix.math;

public class ZeroVectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZeroVectorException() {
	}

	public ZeroVectorException(String message) {
		super(message);
	}

	public ZeroVectorException(Throwable cause) {
		super(cause);
	}

	public ZeroVectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
