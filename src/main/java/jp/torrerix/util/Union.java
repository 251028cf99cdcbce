/*
 * Tags a value with the side it came from. equals needs both the same side and equal values, null
 * included, and hashCode adds 1 or 2 by side, so of1("a") and of2("a") differ.
 */
package jp.torrerix.util;

/**
 * A か B のどちらか一方の値です。どちらの側の値かと値そのもので等しさを決めるので、Map のキーに使えます。
 */
public final class Union<A, B> {

	private final boolean first;

	private final Object value;

	private Union(boolean first, Object value) {
		this.first = first;
		this.value = value;
	}

	public static <A, B> Union<A, B> of1(A value) {
		return new Union<A, B>(true, value);
	}

	public static <A, B> Union<A, B> of2(B value) {
		return new Union<A, B>(false, value);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Union)) {
			return false;
		}
		Union<?, ?> union = (Union<?, ?>) object;
		return first == union.first && (value == null ? union.value == null : value.equals(union.value));
	}

	@Override
	public int hashCode() {
		return (value == null ? 0 : value.hashCode()) * 31 + (first ? 1 : 2);
	}
}
