/*
 * Holds one detected rotation as a 3x3 matrix, passed to RotationDetector.Delegate and returned by
 * getLatestRotation.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;

/**
 * RotationDetector が検出した回転です。
 */
public class Rotation {

	private final Matrix3x3 matrix;

	public Rotation(Matrix3x3 matrix) {
		this.matrix = matrix;
	}

	public Matrix3x3 getMatrix3x3() {
		return matrix;
	}
}
