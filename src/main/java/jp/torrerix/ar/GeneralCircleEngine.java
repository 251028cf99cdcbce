/*
 * Circle engine that gives every ellipse class 0, sets its angle from the display rotation, and
 * returns plain CircleEngine results.
 */
package jp.torrerix.ar;

import android.view.Display;
import android.view.Surface;

import jp.torrerix.math.Ellipse2;
import jp.torrerix.math.Matrix4x4;

public class GeneralCircleEngine extends CircleEngine<CircleEngine.Result> {
	public GeneralCircleEngine(Display display, CameraProperty cameraProperty) {
		super(display, cameraProperty);
	}
	

	@Override
	protected ClassificationResult classifyCircle(Ellipse2 ellipse2, Image image) {
		double baseAngle;
		// The angle is this base minus the ellipse orientation; for example ROTATION_0 with
		// orientation 0.3 gives π/2 − 0.3 ≈ 1.27, and unknown rotations use 1.5π like
		// ROTATION_180.
		switch (getDisplay().getRotation()) {
			case Surface.ROTATION_0:
				baseAngle = Math.PI * .5;
				break;
			case Surface.ROTATION_90:
				baseAngle = 0;
				break;
			case Surface.ROTATION_180:
				baseAngle = Math.PI * 1.5;
				break;
			case Surface.ROTATION_270:
				baseAngle = Math.PI;
				break;
			default:
				baseAngle = Math.PI * 1.5;
				break;
		}
		return new ClassificationResult(
				0,
				baseAngle - ellipse2.getOrientation(),
				1);
	}

	@Override
	protected Result createResult(
			Integer trackingId,
			Matrix4x4 transformation,
			CameraProperty cameraProperty,
			Ellipse2 ellipse,
			int classificationId) {
		// The classification id is not stored; the ellipse is kept on the result.
		return new Result(
				this,
				trackingId,
				transformation,
				cameraProperty,
				ellipse);
	}
}
