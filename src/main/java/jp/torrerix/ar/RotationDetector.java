/*
 * Has the same shape as PoseEstimator but for rotations: start and stop, a detecting flag, the
 * latest Rotation and a delegate. Its callback gets no detector argument.
 */
package jp.torrerix.ar;

/**
 * 端末の回転を検出します。
 */
public interface RotationDetector {

	Delegate getDelegate();

	void setDelegate(Delegate delegate);

	boolean isDetecting();

	/**
	 * 最後に検出した回転を返します。まだなければnullです。
	 */
	Rotation getLatestRotation();

	boolean start();

	boolean stop();

	public static interface Delegate {

		void didDetectRotation(Rotation rotation);
	}
}
