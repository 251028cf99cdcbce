/*
 * Holds a homogeneous 4D vector for Matrix4x4: getFrom3 sets w to 1 so that translation applies,
 * and extract3 drops w without dividing, which suits affine results where w stays 1.
 */
package jp.torrerix.math;

/**
 * 4次元ベクトル（同次座標）をあらわすクラスです。
 */
public class Vector4 {

	public double x;

	public double y;

	public double z;

	public double w;

	public Vector4() {

	}

	public Vector4(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/**
	 * wを1とした同次座標を返します。
	 */
	public static Vector4 getFrom3(Vector3 v) {
		return new Vector4(v.x, v.y, v.z, 1.0);
	}

	/**
	 * x, y, zを取り出します。wでは割りません。
	 */
	public Vector3 extract3() {
		return new Vector3(this.x, this.y, this.z);
	}
}
