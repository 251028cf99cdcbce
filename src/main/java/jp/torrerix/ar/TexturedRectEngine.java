/*
 * Rectangle engine that matches textured image targets held by a native library. Java Target
 * objects are kept in a list and in a map keyed by their native core id. Native matches reported
 * by core id are turned back into Results carrying their Target. The Adjuster smooths results with
 * one filter per tracking id or one per target, depending on each target's multi-detection
 * setting.
 */
package jp.torrerix.ar;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Quad2;
import jp.torrerix.util.LibraryLoader;
import jp.torrerix.util.Union;

/**
 * Suppresses the lint hint to use SparseArray for the Integer-keyed map.
 */
@SuppressLint("UseSparseArrays")
public class TexturedRectEngine extends RectEngine<TexturedRectEngine.Result> {

	private List<Target> targets = new ArrayList<Target>();
	/**
	 * Keyed by native core id; a later target with the same id replaces the earlier entry.
	 */
	private Map<Integer, Target> coreIdToTargetMap = new HashMap<Integer, Target>();

	static {
		// Loads the native library once, when the class is initialized, before any native method
		// can run.
		LibraryLoader.loadLibrary("torrerix");
	}
	
	public TexturedRectEngine(CameraProperty property) {
		super(property);
	}
	
	public List<Target> getTargets() {
		return targets;
	}
	
	/**
	 * Updates the Java list and map first, then registers the native handle.
	 */
	public void addTarget(Target target) {
		this.targets.add(target);
		coreIdToTargetMap.put(target.getCoreId(), target);
		addTarget(target.pointer);
	}
	
	/**
	 * Removes the native handle first, then the Java entries; it always returns true.
	 */
	public boolean removeTarget(Target target) {
		removeTarget(target.pointer);
		coreIdToTargetMap.remove(target.getCoreId());
		this.targets.remove(target);
		return true;
	}
	
	private native void addTarget(long targetPointer);
	private native void removeTarget(long targetPointer);

	/**
	 * This engine's match path never calls classifyRect, so it throws.
	 */
	@Override
	protected ClassificationResult classifyRect(Image normalizedCameraImage, Quad2 rawRectInImage) {
		// never called.
		throw new Error("Never called.");
	}

	@Override
	protected Result createResult(Integer trackingId, Matrix4x4 transformation, CameraProperty cameraProperty, Quad2 rawRectInImage, int coreId) {
		// Looks the target up by core id; an unknown id gives a null target.
		return new Result(this, trackingId, transformation, cameraProperty, rawRectInImage, coreIdToTargetMap.get(coreId));
	}

	public static class Target {
		/**
		 * Native handle created in the constructor and passed to the engine's native add and
		 * remove.
		 */
		private long pointer;

		/**
		 * Passes the image's size, channel count and raw bytes to native code to build the target.
		 */
		public Target(Image image) {
			create(image.getWidth(), image.getHeight(), image.getFormat().getNumberOfChannels(), image.getBytes());
		}
		
		@Override
		protected void finalize() throws Throwable {
			try {
				destroy();
			} catch (Exception ex) {
			}
			super.finalize();
		}
		
		private native void create(int width, int height, int numberOfChannels, byte[] bytes);
		private native void destroy();

		private native int getCoreId();
		
		public native boolean isMultiDetectionAllowed();
		public native void setMultiDetectionAllowed(boolean multiDetectionAllowed);
		
		public native double getMatchingThreshold();
		public native void setMatchingThreshold(double matchingThreshold);
	}
	
	public static class Result extends RectEngine.Result {
		private Target target;

		public Result(TexturedRectEngine engine, Integer trackingId, Matrix4x4 transformation,
				CameraProperty cameraProperty, Quad2 rawRectInImage, Target target) {
			super(engine, trackingId, transformation, cameraProperty, rawRectInImage);
			this.target = target;
		}
		
		@Override
		public TexturedRectEngine getEngine() {
			return (TexturedRectEngine)super.getEngine();
		}
		
		public Target getTarget() {
			return target;
		}
	}

	public static class Adjuster extends Engine.Adjuster<Integer, Union<Integer, TexturedRectEngine.Target>, TexturedRectEngine.Result> {

		public Adjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		public static Adjuster createDefaultAdjuster() {
			return new TexturedRectEngine.Adjuster(
					new FilterFactory() {
						
						@Override
						public Filter createFilter() {
							// Each new filter id gets its own ViewDependentFilter.
							return new ViewDependentFilter();
						}
					});
		}

		@Override
		protected TexturedRectEngine.Result createAdjustedResult(TexturedRectEngine.Result result, Filter.Result filterResult) {
			// Copies every field of the result except the transformation, which comes from the
			// filter.
			return new TexturedRectEngine.Result(result.getEngine(), result.getTrackingId(), filterResult.getTransformation(),
					result.getCameraProperty(), result.getRawRectInImage(), result.getTarget());
		}

		@Override
		protected Union<Integer, TexturedRectEngine.Target> getFilterIdOfResult(TexturedRectEngine.Result result) {
			TexturedRectEngine.Target target = result.getTarget();
			// With multi-detection, each tracking id gets its own filter. Otherwise all detections
			// of the target share one filter keyed by the target itself.
			if (target.isMultiDetectionAllowed()) {
				return Union.of1(result.getTrackingId());
			} else {
				return Union.of2(target);
			}
		}
	}
}
