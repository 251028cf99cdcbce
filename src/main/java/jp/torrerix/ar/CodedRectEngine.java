/*
 * Classifies rectangles found by RectEngine by sampling coded bits inside them and decoding those
 * bits. classifyRect maps each BitPicker position through a perspective built from the quad, reads
 * the interpolated luminance, thresholds it and hands the bits to the Coder. It tries four
 * quarter-turn rotations, and the first successful decode gives the class number, the rotation
 * index and a model outline shaped by the AspectRatioSupplier. The luminances buffer is allocated
 * once and shared by every call. The Adjuster groups results by class, or by tracking id when
 * multiDetectionAllowed is set.
 */
package jp.torrerix.ar;

import jp.torrerix.math.Matrix2x2;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Perspective;
import jp.torrerix.math.Quad2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

public class CodedRectEngine extends RectEngine<CodedRectEngine.Result> {

	private BitPicker bitPicker;
	private Coder coder;
	private ImageInterpolator imageInterpolator;
	private double[] luminances;
	private AspectRatioSupplier aspectRatioSupplier;
	private boolean multiDetectionAllowed;
	
	public CodedRectEngine(CameraProperty cameraProperty, Coder coder, BitPicker bitPicker) {
		this(cameraProperty, coder, bitPicker, null, null);
	}
	
	public CodedRectEngine(CameraProperty cameraProperty, Coder coder, BitPicker bitPicker, ImageInterpolator imageInterpolator) {
		this(cameraProperty, coder, bitPicker, imageInterpolator, null);
	}
	
	public CodedRectEngine(CameraProperty cameraProperty, Coder coder, BitPicker bitPicker, AspectRatioSupplier aspectRatioSupplier) {
		this(cameraProperty, coder, bitPicker, null, aspectRatioSupplier);
	}
	
	public CodedRectEngine(CameraProperty cameraProperty, Coder coder, BitPicker bitPicker, ImageInterpolator imageInterpolator, AspectRatioSupplier aspectRatioSupplier) {
		super(cameraProperty);
		this.coder = coder;
		this.bitPicker = bitPicker;
		// With no interpolator given, bilinear interpolation is used.
		this.imageInterpolator = imageInterpolator == null ? new BilinearImageInterpolator() : imageInterpolator;
		// With no supplier given, every class gets ratio 1.0, so the model outline is a unit
		// square.
		this.aspectRatioSupplier = aspectRatioSupplier == null ? new AspectRatioSupplier() {
			@Override
			public double getAspectRatio(int rectClass) {
				return 1.0;
			}
		} : aspectRatioSupplier;
		// classifyRect writes numberOfBits entries here on each call, so the picker's bit count
		// must not grow after construction.
		this.luminances = new double[this.bitPicker.getNumberOfBits()];
	}
	
	public Coder getCoder() {
		return coder;
	}
	
	public BitPicker getBitPicker() {
		return bitPicker;
	}
	
	public boolean isMultiDetectionAllowed() {
		return multiDetectionAllowed;
	}
	
	public void setMultiDetectionAllowed(boolean multiDetectionAllowed) {
		this.multiDetectionAllowed = multiDetectionAllowed;
	}
	
	@Override
	protected ClassificationResult classifyRect(Image image, Quad2 quadInImage) {
		BitPicker bitPicker = getBitPicker();
		int numberOfBits = bitPicker.getNumberOfBits();
		
		try {
			// A math IllegalArgumentException here or inside the loop ends classification with the
			// unclassified result.
			Perspective perspective = new Perspective(quadInImage);
			// 4方向の回転それぞれで復号を試みる
			for (int i = 0; i < 4; i++) {
				// Minimum and maximum are reset for each rotation because each one samples
				// different image points.
				double maxLuminance = Double.NEGATIVE_INFINITY, minLuminance = Double.POSITIVE_INFINITY;
				Matrix2x2 matrix = Matrix2x2.getRotation(Math.PI / 2.0 * i);
				for (int j = 0; j < numberOfBits; j++) {
					// Each bit position is shifted so (0.5, 0.5) is the origin, rotated, and
					// shifted back, so the rotation is about the centre of the unit square before
					// the perspective maps it into the image.
					Vector2 p = perspective.getConvertedPoint(matrix.multiply(bitPicker.getBitPosition(j).add(new Vector2(-.5, -.5))).add(new Vector2(.5, .5)));
					double luminance = imageInterpolator.getInterpolatedLuminance(image, p.x, p.y);
					luminances[j] = luminance;
					if (luminance < minLuminance)
						minLuminance = luminance;
					if (luminance > maxLuminance)
						maxLuminance = luminance;
				}
				double threshold = (maxLuminance + minLuminance) / 2.0;
				// Samples with a spread below 0.3 are treated as too flat to read, and that
				// rotation is skipped.
				if (maxLuminance - minLuminance < 0.3)
					continue;
				
				boolean[] bits = new boolean[numberOfBits];
				// A bit is set when its luminance reaches the midpoint; samples from 0.2 to 0.8
				// give threshold 0.5.
				for (int j = 0; j < bits.length; j++)
					bits[j] = luminances[j] >= threshold;
				
				try {
					// A decode failure falls through to the next rotation.
					Coder.Data data = coder.decode(new Coder.Data(bits));
					
					int klass = 0;
					// Index 0 becomes the least significant bit: decoded bits 1,0,1,1 at indices
					// 0..3 give 1101 in binary, which is 13.
					for (int k = data.getLength() - 1; k >= 0; k--)
						klass = (klass << 1) + (data.getBit(k) ? 1 : 0);
					double aspectRatio = aspectRatioSupplier.getAspectRatio(klass);
					// Width is fixed at 1 and the half-height is 0.5/ratio; ratio 2 gives hr 0.25,
					// an outline 1 by 0.5.
					double hr = .5 / aspectRatio;
					Vector3[] vertices = new Vector3[] {
							new Vector3(-.5, -hr, 0),
							new Vector3(.5, -hr, 0),
							new Vector3(.5, hr, 0),
							new Vector3(-.5, hr, 0)};
					// The rotation index i is passed as the orientation, with full confidence.
					return new ClassificationResult(klass, i, 1.0f, vertices);
				} catch (Coder.DecodeException ex) {}
			}
		} catch (jp.torrerix.math.IllegalArgumentException ex) {}
		
		// Reached when no rotation decodes: class -1, zero confidence and no vertices.
		return new ClassificationResult(-1, 0, 0.0f, null);
	}

	@Override
	protected Result createResult(Integer trackingId, Matrix4x4 transformationMatrix, CameraProperty cameraProperty, Quad2 rawRectInImage, int classNumber) {
		return new Result(this, trackingId, transformationMatrix, cameraProperty, rawRectInImage, classNumber);
	}

	public static class Result extends RectEngine.Result {

		private int rectClass;
		
		public Result(CodedRectEngine engine, Integer trackingId, Matrix4x4 transformationMatrix, CameraProperty cameraProperty, Quad2 rawRectInImage, int klass) {
			super(engine, trackingId, transformationMatrix, cameraProperty, rawRectInImage);
			this.rectClass = klass;
		}

		@Override
		public CodedRectEngine getEngine() {
			return (CodedRectEngine) super.getEngine();
		}
		
		public int getRectClass() {
			return rectClass;
		}
	}
	
	public static class Adjuster extends Engine.Adjuster<Integer, Integer, Result> {
		
		public Adjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		public static Adjuster createDefaultAdjuster() {
			return new Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					return new MeanFilter();
				}
			});
		}
		
		@Override
		protected Integer getFilterIdOfResult(CodedRectEngine.Result result) {
			// With multi-detection allowed, each tracked rectangle is filtered on its own;
			// otherwise all detections of one class share a filter.
			return result.getEngine().isMultiDetectionAllowed() ? result.getTrackingId() : result.getRectClass();
		}
		
		@Override
		protected CodedRectEngine.Result createAdjustedResult(CodedRectEngine.Result result, Filter.Result filterResult) {
			// Only the transformation is replaced; the id, camera, raw quad and class carry over.
			return new CodedRectEngine.Result(result.getEngine(),
					result.getTrackingId(),
					filterResult.getTransformation(),
					result.getCameraProperty(),
					result.getRawRectInImage(),
					result.getRectClass());
		}
	}
	
	/**
	 * Positions are in the quad's normalized square, which classifyRect rotates about (0.5, 0.5)
	 * before mapping into the image.
	 */
	public interface BitPicker {
		public Vector2 getBitPosition(int index);
		public int getNumberOfBits();
	}
	
	/**
	 * Returns width over height for a class; classifyRect divides by it, so it should not return
	 * zero.
	 */
	public interface AspectRatioSupplier {
		public double getAspectRatio(int rectClass);
	}
}
