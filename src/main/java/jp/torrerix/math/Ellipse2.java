/*
 * Holds an ellipse as a center, two radii and an orientation in radians, with no checks on their
 * values; the center is kept by reference, so changes to that Vector2's public fields show through
 * getCenter.
 */
package jp.torrerix.math;

/**
 * 中心、長半径、短半径と、長軸の向き（ラジアン）で指定される楕円です。
 */
public class Ellipse2 {

	private final Vector2 center;

	private final double majorRadius;

	private final double minorRadius;

	private final double orientation;

	public Ellipse2(Vector2 center, double majorRadius, double minorRadius, double orientation) {
		this.center = center;
		this.majorRadius = majorRadius;
		this.minorRadius = minorRadius;
		this.orientation = orientation;
	}

	public Vector2 getCenter() {
		return center;
	}

	public double getMajorRadius() {
		return majorRadius;
	}

	public double getMinorRadius() {
		return minorRadius;
	}

	public double getOrientation() {
		return orientation;
	}
}
