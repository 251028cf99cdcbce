/*
 * Holds one estimated pose as a 4x4 transformation, passed to PoseEstimator.Delegate and returned
 * by getLatestPose.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix4x4;

/**
 * PoseEstimator が推定した姿勢です。
 */
public class Pose {

	private final Matrix4x4 transformation;

	public Pose(Matrix4x4 transformation) {
		this.transformation = transformation;
	}

	public Matrix4x4 getTransformation() {
		return transformation;
	}
}
