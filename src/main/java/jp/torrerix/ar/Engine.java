/*
 * Defines the detector contract: detectTargets turns a camera Image into results, each carrying
 * the engine, a tracking id, a 4x4 pose and the camera property used. Result can also turn the
 * pose into an OpenGL-ordered array, project points on the target into image pixels, and resample
 * a rectangle of the target plane into an upright image. Adjuster smooths results across calls. It
 * keeps one Filter and the latest result per filter id in a map shared between calls, and feeds
 * each detection's pose to that id's filter. It then asks the filters of undetected ids for
 * estimates, dropping any id whose filter reports invalid.
 */
package jp.torrerix.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Perspective;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.Vector4;

public interface Engine<T, R extends Engine.Result<T>> {
	public List<R> detectTargets(Image image);
	
	public static class Result<T> {
		private Engine<T, ? extends Result<T>> engine;
		private T trackingId;
		private Matrix4x4 transformation;
		private CameraProperty cameraProperty;
		
		public Result(
				Engine<T, ? extends Result<T>> engine,
				T trackingId,
				Matrix4x4 transformation,
				CameraProperty cameraProperty) {
			this.engine = engine;
			this.trackingId = trackingId;
			this.transformation = transformation;
			this.cameraProperty = cameraProperty;
		}
		public Engine<T, ? extends Result<T>> getEngine() {
			return engine;
		}
		public T getTrackingId() {
			return trackingId;
		}
		public Matrix4x4 getTransformation() {
			return transformation;
		}
		public CameraProperty getCameraProperty() {
			return cameraProperty;
		}
		/**
		 * Copies the matrix into column-major order as OpenGL expects: element e_rc lands at index
		 * (c-1)*4 + (r-1), so the translation e14, e24, e34 fills indices 12, 13 and 14.
		 */
		public float[] getGLTransformation() {
			float[] r = new float[16];
			
			r[ 0] = (float)transformation.e11;
			r[ 4] = (float)transformation.e12;
			r[ 8] = (float)transformation.e13;
			r[12] = (float)transformation.e14;
			r[ 1] = (float)transformation.e21;
			r[ 5] = (float)transformation.e22;
			r[ 9] = (float)transformation.e23;
			r[13] = (float)transformation.e24;
			r[ 2] = (float)transformation.e31;
			r[ 6] = (float)transformation.e32;
			r[10] = (float)transformation.e33;
			r[14] = (float)transformation.e34;
			r[ 3] = (float)transformation.e41;
			r[ 7] = (float)transformation.e42;
			r[11] = (float)transformation.e43;
			r[15] = (float)transformation.e44;
			
			return r;
		}
		public Vector2 projectPoint(Vector3 point) {
			return projectPoint(point, transformation, cameraProperty);
		}
		/**
		 * Transforms the point with w = 1 into camera space, applies the camera projection, then
		 * divides x and y by z; for example b = (200, 100, 2) gives pixel (100, 50), and a z of
		 * zero gives infinite or NaN coordinates.
		 */
		public static Vector2 projectPoint(Vector3 point, Matrix4x4 transformation, CameraProperty cameraProperty) {
			Vector4 a = transformation.multiply(new Vector4(point.x, point.y, point.z, 1));
			Vector3 b = cameraProperty.getProjection().multiply(a);
			return new Vector2(b.x / b.z, b.y / b.z);
		}
		/**
		 * Builds a width x height image of the rectangle on the target's z = 0 plane, seen
		 * straight on, by sampling the source frame through the tracked pose; the output keeps the
		 * source format, and formats other than the five listed throw
		 * UnsupportedOperationException.
		 */
		public Image clipImage(
				Image source,
				int width,
				int height,
				Rect2 rect) throws jp.torrerix.math.IllegalArgumentException {
			PixelFormat format = source.getFormat();
			switch (format) {
				case LUMINANCE:
				case LUMINANCE_ALPHA:
				case RGB:
				case RGBA:
				case BGRA: {
					int numberOfChannels = format.getNumberOfChannels();
					
					double minX = rect.getMinX();
					double maxX = rect.getMaxX();
					double minY = rect.getMinY();
					double maxY = rect.getMaxY();
					Vector3	a = new Vector3(minX, minY, 0),
							b = new Vector3(maxX, minY, 0),
							c = new Vector3(maxX, maxY, 0),
							d = new Vector3(minX, maxY, 0);
					
					Matrix4x4 sourceTransformation = getTransformation();
					CameraProperty sourceCameraProperty = getCameraProperty();
					int sourceWidth = source.getWidth();
					int sourceHeight = source.getHeight();
					// Sized to the image being clipped but keeping the tracking camera's vertical
					// field of view, so the projected corners are in this source's pixel
					// coordinates even when it differs in size from the tracked frame.
					CameraProperty cp = new CameraProperty(
							sourceWidth,
							sourceHeight,
							format,
							sourceCameraProperty.getFovY());
					Vector2	pa = projectPoint(a, sourceTransformation, cp),
							pb = projectPoint(b, sourceTransformation, cp),
							pc = projectPoint(c, sourceTransformation, cp),
							pd = projectPoint(d, sourceTransformation, cp);
					
					Perspective p = new Perspective(pa, pb, pc, pd);
					ImageInterpolator ii = new BilinearImageInterpolator();
					byte[] targetBytes = new byte[width * height * numberOfChannels];
					int targetOffset = 0;
					// Rows are written bottom-up.
					for (int y = height - 1; y >= 0; --y) {
						for (int x = 0; x < width; ++x) {
							// Normalized coordinates run from 0 to 1 inclusive; with width 5, x =
							// 0..4 gives 0, .25, .5, .75 and 1, so the first and last columns fall
							// on the rectangle's edges.
							Vector2 p2 = p.getConvertedPoint(new Vector2(x / (double)(width - 1), y / (double)(height - 1)));
							for (int i = 0; i < numberOfChannels; ++i) {
								// Each channel is interpolated on its own, multiplied by 255 and
								// narrowed to a byte; a pixel's channels are stored one after
								// another.
								targetBytes[targetOffset++] = (byte)(ii.getInterpolatedValue(source, p2.x, p2.y, i) * 255);
							}
						}
					}
					Image r = new Image(width, height, format, targetBytes);
					return r;
				}
				default: {
					throw new UnsupportedOperationException("Unsupported format: " + format);
				}
			}
		}
	}
	
	/**
	 * Uses the tracking id itself as the filter id, so each tracking id gets its own filter.
	 */
	public abstract static class AbstractAdjuster<T, R extends Engine.Result<T>> extends Adjuster<T, T, R> {
		public AbstractAdjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		@Override
		protected T getFilterIdOfResult(R result) {
			return result.getTrackingId();
		}
	};
	
	/**
	 * Smooths poses per filter id F, which a subclass derives from each result; T is the tracking
	 * id type of the results.
	 */
	public abstract static class Adjuster<T, F, R extends Engine.Result<T>> {
		public static class Result<T, R extends Engine.Result<T>> {
			private R engineResult;
			private Filter.Result filterResult;
			public Result(R engineResult, Filter.Result filterResult) {
				this.engineResult = engineResult;
				this.filterResult = filterResult;
			}
			public R getEngineResult() {
				return engineResult;
			}
			public Filter.Result getFilterResult() {
				return filterResult;
			}
		}
		
		private class FilterAndResult {
			private Filter filter;
			private R result;
			public FilterAndResult(Filter filter, R result) {
				this.filter = filter;
				this.result = result;
			}
			public Filter getFilter() {
				return filter;
			}
			public R getResult() {
				return result;
			}
		}
		
		private FilterFactory filterFactory;
		/**
		 * For each filter id, the live filter and the most recent detection it received; an entry
		 * is dropped as soon as its filter returns an invalid result.
		 */
		private Map<F, FilterAndResult> filterIdToFilterAndResult;
		
		public Adjuster(FilterFactory filterFactory) {
			this.filterFactory = filterFactory;
			this.filterIdToFilterAndResult = new HashMap<F, FilterAndResult>();
		}
		/**
		 * The returned list holds detections first and estimates for other ids after them, so
		 * index 0 is this result's adjustment when its filter reports valid; otherwise it is
		 * another id's estimate, or get(0) throws IndexOutOfBoundsException if there is none.
		 */
		public R adjustResult(R result) {
			List<R> adjustedResults = adjustResults(Collections.singletonList(result));
			return adjustedResults.get(0);
		}
		public List<R> adjustResults(List<? extends R> results) {
			List<Adjuster.Result<T, R>> fullAdjustmentResults = getFullAdjustmentResults(results);
			List<R> adjustedResults = new ArrayList<R>(fullAdjustmentResults.size());
			for (Adjuster.Result<T, R> full : fullAdjustmentResults) {
				adjustedResults.add(full.getEngineResult());
			}
			adjustedResults = Collections.unmodifiableList(adjustedResults);
			return adjustedResults;
		}
		
		public Result<T, R> getFullAdjustmentResult(R result) {
			return getFullAdjustmentResults(Collections.singletonList(result)).get(0);
		}
		public List<Result<T, R>> getFullAdjustmentResults(List<? extends R> results) {
			List<Adjuster.Result<T, R>> fullAdjustmentResults = new ArrayList<Adjuster.Result<T, R>>();
			// Snapshot of the ids tracked before this call; ids first seen in this call are never
			// in it, so they get no estimate pass.
			Set<F> trackingIdsLeft = new HashSet<F>(filterIdToFilterAndResult.keySet());
			for (R result : results) {
				F filterId = getFilterIdOfResult(result);
				FilterAndResult far = filterIdToFilterAndResult.get(filterId);
				Filter filter = far == null ? null : far.getFilter();
				// The filter is stored with the latest result, and later estimates copy every
				// field except the transformation from it.
				if (filter == null) {
					filter = filterFactory.createFilter();
				}
				// Stored before filtering, so even a result the filter rejects replaces the
				// previous one until the removal below; two results with the same id in one call
				// share one filter, which is then fed twice.
				filterIdToFilterAndResult.put(
						filterId,
						new FilterAndResult(filter, result));
				Filter.Result rr = filter.filter(result.getTransformation());
				if (rr.isValid()) {
					R adjusted = createAdjustedResult(result, rr);
					fullAdjustmentResults.add(
							new Result<T, R>(adjusted, rr));
					trackingIdsLeft.remove(filterId);
				} else {
					// The next detection of this id starts with a fresh filter from the factory;
					// if the id was tracked before, it is still in trackingIdsLeft, which the null
					// check below handles.
					filterIdToFilterAndResult.remove(filterId);
				}
			}
			// Filters whose targets were not detected this time are asked for an estimate.
			for (F filterId : trackingIdsLeft) {
				FilterAndResult far = filterIdToFilterAndResult.get(filterId);
				// Only ids dropped in the first loop lack an entry, so this remove changes
				// nothing.
				if (far == null) {
					filterIdToFilterAndResult.remove(filterId);
					continue;
				}
				Filter filter = far.getFilter();
				R result = far.getResult();
				// With no measurement this call, the filter gives a prediction and the stored last
				// detection supplies the other fields.
				Filter.Result rr = filter.filter();
				if (rr.isValid()) {
					R adjusted = createAdjustedResult(result, rr);
					fullAdjustmentResults.add(
						new Result<T, R>(adjusted, rr));
				} else {
					filterIdToFilterAndResult.remove(filterId);
				}
			}
			
			return Collections.unmodifiableList(fullAdjustmentResults);
		}
		
		protected abstract F getFilterIdOfResult(R result);
		
		protected abstract R createAdjustedResult(R result, Filter.Result filterResult);
	}
}
