/*
 * Checked exception for invalid arguments; inside this package its simple name shadows
 * java.lang.IllegalArgumentException, so throwers must declare it and callers must catch it.
 */
package jp.torrerix.math;

public class IllegalArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalArgumentException() {
	}

	public IllegalArgumentException(String message) {
		super(message);
	}

	public IllegalArgumentException(Throwable cause) {
		super(cause);
	}

	public IllegalArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
