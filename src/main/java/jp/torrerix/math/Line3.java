/*
 * Keeps a copy of the first point and the unit direction from the first point to the second; equal
 * points surface as the package's checked IllegalArgumentException.
 */
package jp.torrerix.math;

/**
 * 2点を通る3次元の直線です。
 */
public class Line3 {

	private final Vector3 point;

	private final Vector3 direction;

	/**
	 * @throws IllegalArgumentException point0とpoint1が等しい場合
	 */
	public Line3(Vector3 point0, Vector3 point1) throws IllegalArgumentException {
		this.point = new Vector3(point0.x, point0.y, point0.z);
		try {
			this.direction = point1.subtract(point0).normalize();
		} catch (ZeroVectorException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
