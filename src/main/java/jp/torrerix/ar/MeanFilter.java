/*
 * Smooths poses by blending each valid pose toward the previous output with time-based half-lives
 * in seconds, set apart for rotation and translation. After valid input stops, it repeats the last
 * output for up to maxEstimationTime seconds, then reports invalid. Its history holds only the
 * previous call.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

public class MeanFilter extends HistoryingFilter {
	private double rotationHalfLife, translationHalfLife, maxEstimationTime;
	public MeanFilter() {
		rotationHalfLife = 0.02;
		translationHalfLife = 0.01;
		maxEstimationTime = 0.2;
	}
	public double getRotationHalfLife() {
		return rotationHalfLife;
	}
	public void setRotationHalfLife(double rotationHalfLife) {
		this.rotationHalfLife = rotationHalfLife;
	}
	public double getTranslationHalfLife() {
		return translationHalfLife;
	}
	public void setTranslationHalfLife(double translationHalfLife) {
		this.translationHalfLife = translationHalfLife;
	}
	public double getMaxEstimationTime() {
		return maxEstimationTime;
	}
	public void setMaxEstimationTime(double maxEstimationTime) {
		this.maxEstimationTime = maxEstimationTime;
	}
	@Override
	protected Filter.Result createFilterResult(
			boolean valid,
			Matrix4x4 incomingMatrix,
			double elapsedTime) {
		History last = getHistoryQueue().peekLast();
		// With no previous output, or an invalid one, the incoming matrix passes through unchanged
		// with the incoming validity.
		if ((last == null) || !last.getResult().isValid()) {
			return new Filter.Result(valid, false, 0, incomingMatrix);
		}
		if (valid) {
			Matrix3x3 i = incomingMatrix.extract3x3();
			Vector3 it = incomingMatrix.extractTranslation3();
			Matrix3x3 l = last.getResult().getTransformation().extract3x3();
			Vector3 lt = last.getResult().getTransformation().extractTranslation3();
			// Weight of the new pose is 1 − 0.5^(dt/halfLife); with dt = 0.02 s the rotation
			// weight is 0.5 and the translation weight 0.75, giving translation 0.25·last +
			// 0.75·incoming, and an infinite dt gives weight 1.
			double r = 1 - Math.pow(.5, elapsedTime / getRotationHalfLife());
			double t = 1 - Math.pow(.5, elapsedTime / getTranslationHalfLife());
			Matrix4x4 m = Matrix4x4.getTransformation3(
					Matrix3x3.interpolateRotations(l, i, r),
					lt.multiply(1 - t).add(it.multiply(t)));
			return new Filter.Result(true, false, 0, m);
		} else {
			// The last output is repeated while less than maxEstimationTime has passed since the
			// last valid input; for example last valid at 10.0 s, last call at 10.1 s and elapsed
			// 0.05 s give 0.15 as the third argument.
			if (System.currentTimeMillis()/1000. < last.getLastValidTime() + getMaxEstimationTime()) {
				return new Filter.Result(true, true, last.getTime() + elapsedTime - last.getLastValidTime(), last.getResult().getTransformation());
			}
			// Past that window the result is invalid and carries no matrix.
			return new Filter.Result(false, false, 0, null);
		}
	}
	@Override
	protected int getHistoryQueueSize() {
		return 1;
	}
}
