/*
 * Checked exception for an unusable direction vector; Matrix4x4.getRotation3 throws it, wrapping
 * the package's IllegalArgumentException, when the rotation axis is rejected.
 */
package jp.torrerix.math;

public class IllegalDirectionVectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalDirectionVectorException() {
	}

	public IllegalDirectionVectorException(String message) {
		super(message);
	}

	public IllegalDirectionVectorException(Throwable cause) {
		super(cause);
	}

	public IllegalDirectionVectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
