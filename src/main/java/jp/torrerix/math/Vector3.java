/*
 * Holds a mutable 3D vector in public fields with value-returning arithmetic, products and angle
 * helpers; the angle helpers use squared lengths so that only one square root is taken.
 */
package jp.torrerix.math;

/**
 * 3次元ベクトルをあらわすクラスです。演算はこのベクトルを変えず、新しいベクトルを返します。
 */
public class Vector3 {

	public double x;

	public double y;

	public double z;

	public Vector3() {

	}

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3 add(Vector3 v) {
		return new Vector3(this.x + v.x, this.y + v.y, this.z + v.z);
	}

	public Vector3 subtract(Vector3 v) {
		return new Vector3(this.x - v.x, this.y - v.y, this.z - v.z);
	}

	public Vector3 multiply(double number) {
		return new Vector3(this.x * number, this.y * number, this.z * number);
	}

	public Vector3 negate() {
		return new Vector3(-this.x, -this.y, -this.z);
	}

	/**
	 * 単位ベクトルを返します。
	 *
	 * @throws ZeroVectorException このベクトルがゼロベクトルの場合
	 */
	public Vector3 normalize() throws ZeroVectorException {
		double length = getLength();
		if (length == 0.0) {
			throw new ZeroVectorException();
		}
		return multiply(1.0 / length);
	}

	public double getSquareLength() {
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}

	public double getLength() {
		return Math.sqrt(getSquareLength());
	}

	public double getDotProduct(Vector3 v) {
		return this.x * v.x + this.y * v.y + this.z * v.z;
	}

	/**
	 * 右手系の外積 this × v を返します。
	 */
	public Vector3 getCrossProduct(Vector3 v) {
		// The product is right-handed: (1, 0, 0) × (0, 1, 0) gives (0·0 − 0·1, 0·0 − 1·0, 1·1 −
		// 0·0) = (0, 0, 1).
		return new Vector3(this.y * v.z - this.z * v.y, this.z * v.x - this.x * v.z, this.x * v.y - this.y * v.x);
	}

	/**
	 * vとのなす角の余弦を返します。どちらかがゼロベクトルの場合はNaNです。
	 */
	public double getCosineOfAngleBetween(Vector3 v) {
		// Takes one square root of the product of the squared lengths: (1, 0, 0) against (0, 2, 0)
		// gives 0 / √4 = 0.
		return getDotProduct(v) / Math.sqrt(getSquareLength() * v.getSquareLength());
	}

	/**
	 * vとのなす角を0からπのラジアンで返します。
	 */
	public double getAngleBetween(Vector3 v) {
		// Clamping keeps rounding just past ±1 from making acos return NaN; a NaN cosine from a
		// zero vector passes through max and min and stays NaN.
		return Math.acos(Math.max(-1.0, Math.min(1.0, getCosineOfAngleBetween(v))));
	}

	public boolean isFinite() {
		return Double.isFinite(this.x) && Double.isFinite(this.y) && Double.isFinite(this.z);
	}
}
