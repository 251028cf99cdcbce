/*
 * Detects ellipses in camera frames through native code and turns each one into a 4x4 pose matrix.
 * The constructor accepts only YUV420 or luminance frames and creates a native detector sized to
 * the camera; the long it returns is kept in pointer, and destroy is called when the object is
 * finalized. detectTargets passes the image bytes to the native detect and builds an Ellipse2 from
 * each returned row. It asks the subclass to classify that ellipse, derives rotation from the
 * ellipse's orientation, axis ratio and the display rotation, and derives translation from its
 * centre and major radius. The subclass then wraps the matrix in a result, and the nested Adjuster
 * rebuilds results from filter output.
 */
package jp.torrerix.ar;

import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.torrerix.math.Ellipse2;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.util.LibraryLoader;

/**
 * 円を検出するエンジン．
 */
public abstract class CircleEngine<R extends CircleEngine.Result> implements Engine<Integer, R> {

	private CameraProperty cameraProperty;
	private Display display;
	private long pointer;
	
	public CircleEngine(Display display, CameraProperty cameraProperty) {
		PixelFormat format = cameraProperty.getFormat();
		// Any other format is rejected before a native detector is created.
		if (format != PixelFormat.YUV420 && format != PixelFormat.LUMINANCE)
			throw new IllegalArgumentException("Illegal pixel format: " + format);

		this.cameraProperty = cameraProperty;
		this.display = display;
		
		pointer = create(
				this.cameraProperty.getWidth(),
				this.cameraProperty.getHeight());
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Exceptions from destroy are swallowed so that super.finalize still runs.
		try {
			destroy();
		} catch (Exception e) {
		}
		super.finalize();
	}

	protected Display getDisplay() {
		return display;
	}
	
	public CameraProperty getCameraProperty() {
		return cameraProperty;
	}
	
	@Override
	public List<R> detectTargets(Image image) {
		List<R> list = new ArrayList<R>();
		// Each row from detect is read through the column constants TRACKING_ID, X, Y, WIDTH,
		// HEIGHT and ANGLE declared below.
		for (double[] array : detect(image.getBytes())) {
			double major, minor;
			// The larger extent becomes the major radius, halved as a full axis length; width 40
			// and height 60 give major 30 and minor 20.
			if (array[WIDTH] < array[HEIGHT]) {
				major = array[HEIGHT] / 2.0;
				minor = array[WIDTH] / 2.0;
			} else {
				major = array[WIDTH] / 2.0;
				minor = array[HEIGHT] / 2.0;
			}
			// The native angle is negated and shifted by a quarter turn, so a native 0 becomes
			// π/2.
			double angle = -array[ANGLE] + Math.PI / 2.0;
			Ellipse2 circle = new Ellipse2(new Vector2(array[X], array[Y]), major, minor, angle);
			ClassificationResult result = classifyCircle(circle, image);
		
			Matrix4x4 matrix = new Matrix4x4();
			// Focal length in pixels from the vertical field of view, height / (2·tan(fovY/2));
			// height 480 and fovY 60 give 480 / (2·tan 30°) ≈ 415.7.
			double focalLength = cameraProperty.getHeight() / (2 * Math.tan(cameraProperty.getFovY() * Math.PI / 180.0 / 2.0));
			double orientation = circle.getOrientation();
			double rotation;
			// The display rotation picks an extra turn that is added to both the ellipse
			// orientation and the classified orientation. ROTATION_90 subtracts π when orientation
			// ≥ π/2, ROTATION_270 adds π when it is below π/2, and 180 or any unknown value always
			// adds π.
			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = (orientation >= Math.PI / 2.0) ? -Math.PI : 0;
				break;
			case Surface.ROTATION_270:
				rotation = (orientation >= Math.PI / 2.0) ? 0 : Math.PI;
				break;
			case Surface.ROTATION_180:
			default:
				rotation = Math.PI;
				break;
			}
			orientation += rotation;
			// The minor/major ratio is the cosine of the tilt, and it is clamped so acos never
			// sees a value outside [-1, 1]; a ratio of 0.5 gives tilt π/3.
			double frequency = circle.getMinorRadius() / circle.getMajorRadius();
			double tilt;
			if (frequency <= -1.0)
				tilt = Math.PI;
			else if (frequency >= 1.0)
				tilt = 0;
			else
				tilt = Math.acos(frequency);
			double x = circle.getCenter().x, y = circle.getCenter().y;
			// Under a pinhole projection this depth fits a circle of radius 0.5; focal length
			// 415.7 and major radius 50 give z ≈ 4.16.
			double z = focalLength / 2.0 / circle.getMajorRadius();
			// Back-projects the centre's offset from the image middle to depth z, giving the
			// translation in the same units as z.
			x = (x - cameraProperty.getWidth() / 2) * z / focalLength;
			y = (y - cameraProperty.getHeight() / 2) * z / focalLength;
			
			Matrix3x3 rotationMatrix;
			try {
				// The classified spin about z is applied first, then the tilt about x by π − tilt,
				// then −orientation about z. A math IllegalArgumentException drops only this
				// ellipse.
				rotationMatrix = Matrix3x3.getRotation(-orientation, new Vector3(0, 0, 1)).multiply(Matrix3x3.getRotation(Math.PI - tilt, new Vector3(1, 0, 0)).multiply(Matrix3x3.getRotation(result.getOrientation() + rotation, new Vector3(0, 0, 1))));
			} catch (jp.torrerix.math.IllegalArgumentException ex) {
				continue;
			}
			// The upper 3x3 holds the rotation, the last column the translation, and the bottom
			// row is 0 0 0 1.
			matrix.e11 = rotationMatrix.e11; matrix.e12 = rotationMatrix.e12; matrix.e13 = rotationMatrix.e13; matrix.e14 = x;
			matrix.e21 = rotationMatrix.e21; matrix.e22 = rotationMatrix.e22; matrix.e23 = rotationMatrix.e23; matrix.e24 = y;
			matrix.e31 = rotationMatrix.e31; matrix.e32 = rotationMatrix.e32; matrix.e33 = rotationMatrix.e33; matrix.e34 = z;
			matrix.e41 = 0;                  matrix.e42 = 0;                  matrix.e43 = 0;                  matrix.e44 = 1;
			// The tracking id arrives as a double and is truncated to int.
			list.add(createResult((int) array[TRACKING_ID], matrix, cameraProperty, circle, result.getCircleClass()));
		}
		// The list may be empty and cannot be modified by callers.
		return Collections.unmodifiableList(list);
	}
	
	static {
		// The native library is loaded once per class, before any native method can run.
		LibraryLoader.loadLibrary("torrerix");
	}
	private native long create(int width, int height);
	private native long destroy();
	private native double[][] detect(byte[] data);
	private static final int TRACKING_ID = 0, X = 1, Y = 2, WIDTH = 3, HEIGHT = 4, ANGLE = 5;
	
	/**
	 * Holds what classifyCircle returns; detectTargets reads the class and orientation, and
	 * confidence is carried but unused here.
	 */
	protected static class ClassificationResult {
		private int circleClass;
		private double orientation, confidence;
		
		public ClassificationResult(int circleClass, double orientation, double confidence) {
			this.circleClass = circleClass;
			this.orientation = orientation;
			this.confidence = confidence;
		}
		
		public int getCircleClass() {
			return circleClass;
		}
		
		public double getOrientation() {
			return orientation;
		}
		
		public double getConfidence() {
			return confidence;
		}
	}
	
	/**
	 * 
	 * @param circle	候補の領域の中で検出された楕円領域  
	 * @return 分類結果
	 */
	protected abstract ClassificationResult classifyCircle(Ellipse2 circle, Image image);
	
	/**
	 * Creates the result object.
	 */
	protected abstract R createResult(Integer trackingId, Matrix4x4 transformationMatrix, CameraProperty cameraProperty, Ellipse2 rawCircleInImage, int classNumber);

	public native float getFittingThreshold();
	public native float setFittingThreshold(float threshold);
	
	/**
	 * Keeps the raw image ellipse beside the pose so callers can draw or inspect the detection
	 * itself.
	 */
	public static class Result extends Engine.Result<Integer> {

		private Ellipse2 rawCircleInImage;
		
		public Result(CircleEngine<? extends Result> engine, Integer trackingId, Matrix4x4 transformationMatrix, CameraProperty cameraProperty, Ellipse2 rawCircleInImage) {
			super(engine, trackingId, transformationMatrix, cameraProperty);
			this.rawCircleInImage = rawCircleInImage;
		}

		@Override
		public CircleEngine<? extends Result> getEngine() {
			return (CircleEngine<? extends Result>) super.getEngine();
		}
		
		/**
		 * Returns the detected circle in the image coordinate space.
		 */
		public Ellipse2 getRawCircleInImage() {
			return rawCircleInImage;
		}
	}
	
	public static class Adjuster extends Engine.AbstractAdjuster<Integer, Result> {

		public Adjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		public static CircleEngine.Adjuster createDefaultAdjuster() {
			return new Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					ViewDependentFilter filter = new ViewDependentFilter();
					// The default filter uses a z-rotation half-life of 0.04.
					filter.setZRotationHalfLife(0.04);
					return filter;
				}
			});
		}
		
		@Override
		protected CircleEngine.Result createAdjustedResult(CircleEngine.Result result, Filter.Result filterResult) {
			// Keeps the engine, id, camera and raw ellipse and replaces only the transformation
			// with the filtered one.
			return new CircleEngine.Result(result.getEngine(),
					result.getTrackingId(),
					filterResult.getTransformation(),
					result.getCameraProperty(),
					result.getRawCircleInImage());
		}
	}
}
