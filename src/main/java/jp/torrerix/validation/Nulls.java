/*
 * Returns its argument unchanged, or throws NullPointerException with a message naming the
 * argument.
 */
package jp.torrerix.validation;

public final class Nulls {

	private Nulls() {
	}

	/**
	 * valueがnullでなければそのまま返します。
	 *
	 * @throws NullPointerException valueがnullの場合
	 */
	public static <T> T discardNull(T value, String name) {
		if (value == null) {
			throw new NullPointerException(name + " is null.");
		}
		return value;
	}
}
