package jp.torrerix.math;

public final class Utils {

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private Utils() {
	}

	/**
	 * -0.0 and 0.0 hash alike, since the matrices' equals treats them as equal.
	 */
	public static int hashCode(double value) {
		return Double.hashCode(value == 0.0 ? 0.0 : value);
	}

	public static boolean nearlyEquals(double a, double b, double epsilon) {
		return a == b || Math.abs(a - b) <= epsilon;
	}
}
