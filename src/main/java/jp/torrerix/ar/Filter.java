/*
 * Base class for pose smoothing. Subclasses implement the three-argument filter, and the two
 * shortcut overloads pass it a detection or a miss with NaN elapsed time, so the subclass measures
 * real time itself. Each call returns a Result whose fields are final.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix4x4;

/**
 * 検出された姿勢を時間方向に平滑化し、検出されなかったときは推定するフィルタの基底クラスです。
 */
public abstract class Filter {

	public Filter() {

	}

	/**
	 * @param valid 今回姿勢が検出されたかどうか
	 * @param transformation 検出された姿勢
	 * @param elapsedTime 前回からの経過秒数。NaNなら実時間で測ります
	 */
	public abstract Filter.Result filter(boolean valid, Matrix4x4 transformation, double elapsedTime);

	/**
	 * 検出された姿勢を入力します。
	 */
	public Filter.Result filter(Matrix4x4 transformation) {
		// A null transformation counts as a miss, the same as calling filter().
		return filter(transformation != null, transformation, Double.NaN);
	}

	/**
	 * 今回は検出されなかったことを入力し、推定を求めます。
	 */
	public Filter.Result filter() {
		return filter(false, null, Double.NaN);
	}

	public static class Result {

		private final boolean valid;

		private final boolean estimated;

		private final double estimationTime;

		private final Matrix4x4 transformation;

		/**
		 * @param estimationTime 最後に有効な入力があってからの秒数
		 */
		public Result(boolean valid, boolean estimated, double estimationTime, Matrix4x4 transformation) {
			this.valid = valid;
			this.estimated = estimated;
			this.estimationTime = estimationTime;
			this.transformation = transformation;
		}

		public boolean isValid() {
			return valid;
		}

		public boolean isEstimated() {
			return estimated;
		}

		public double getEstimationTime() {
			return estimationTime;
		}

		public Matrix4x4 getTransformation() {
			return transformation;
		}
	}
}
