/*
 * Holds a mutable 2D vector in public fields; arithmetic returns new vectors, and normalize scales
 * by the reciprocal of the length after refusing a length of exactly zero.
 */
package jp.torrerix.math;

/**
 * 2次元ベクトルをあらわすクラスです。演算はこのベクトルを変えず、新しいベクトルを返します。
 */
public class Vector2 implements Cloneable {

	public double x;

	public double y;

	public Vector2() {

	}

	public Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public Vector2 clone() {
		return new Vector2(this.x, this.y);
	}

	public Vector2 add(Vector2 v) {
		return new Vector2(this.x + v.x, this.y + v.y);
	}

	public Vector2 multiply(double number) {
		return new Vector2(this.x * number, this.y * number);
	}

	public double getLength() {
		return Math.sqrt(this.x * this.x + this.y * this.y);
	}

	public double getDistance(Vector2 v) {
		// Math.hypot avoids the overflow in the intermediate squares that getLength's sqrt of x² +
		// y² can hit.
		return Math.hypot(this.x - v.x, this.y - v.y);
	}

	/**
	 * 単位ベクトルを返します。
	 *
	 * @throws ZeroVectorException このベクトルがゼロベクトルの場合
	 */
	public Vector2 normalize() throws ZeroVectorException {
		double length = getLength();
		if (length == 0.0) {
			throw new ZeroVectorException();
		}
		return multiply(1.0 / length);
	}
}
