/*
 * Source of poses with start and stop, a running flag, the latest result and a delegate that
 * receives estimated poses.
 */
package jp.torrerix.ar;

/**
 * 端末の姿勢を推定します。
 */
public interface PoseEstimator {

	Delegate getDelegate();

	void setDelegate(Delegate delegate);

	boolean isEstimating();

	/**
	 * 最後に推定した姿勢を返します。まだなければnullです。
	 */
	Pose getLatestPose();

	boolean start();

	boolean stop();

	public static interface Delegate {

		void didEstimatePose(PoseEstimator estimator, Pose pose);
	}
}
