/*
 * Keeps a copy of the first point and the unit direction toward the second; getDirection returns
 * copies, so callers cannot change the stored vector through its public fields.
 */
package jp.torrerix.math;

/**
 * 2点を通る2次元の直線です。
 */
public class Line2 {

	private final Vector2 point;

	private final Vector2 direction;

	/**
	 * @throws IllegalArgumentException point0とpoint1が等しい場合
	 */
	public Line2(Vector2 point0, Vector2 point1) throws IllegalArgumentException {
		this.point = point0.clone();
		try {
			this.direction = new Vector2(point1.x - point0.x, point1.y - point0.y).normalize();
		} catch (ZeroVectorException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * point0からpoint1へ向かう単位ベクトルを返します。
	 */
	public Vector2 getDirection() {
		return direction.clone();
	}

	/**
	 * 2直線の交点を返します。平行な場合は成分が無限またはNaNになります。
	 */
	public static Vector2 getIntersection(Line2 a, Line2 b) {
		double cross = a.direction.x * b.direction.y - a.direction.y * b.direction.x;
		double dx = b.point.x - a.point.x;
		double dy = b.point.y - a.point.y;
		// Solves a.point + t·a.direction = b.point + s·b.direction for t with 2D cross products: a
		// through (0,0),(1,0) and b through (2,-1),(2,1) give cross 1, dx 2, dy -1, t 2, so the
		// result is (2,0).
		double t = (dx * b.direction.y - dy * b.direction.x) / cross;
		return a.point.add(a.direction.multiply(t));
	}
}
