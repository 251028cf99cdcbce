/*
 * Wraps a native feature-point tracker. The constructor sets up a native engine for the camera's
 * size, format and field of view, Targets are built from serialized bytes and registered with
 * addTarget, and detectTargets passes each matching frame to the native tracker. A Java map from
 * native target id to Target, filled by addTarget and emptied by removeTarget, turns each native
 * row back into a Result carrying its Target. Adjuster smooths these results per tracking id or
 * per Target, as each Target's multi-detection setting chooses, and native resources are released
 * in finalize.
 */
package jp.torrerix.ar;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrerix.error.IOError;
import jp.torrerix.io.IO;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.util.LibraryLoader;
import jp.torrerix.util.Union;

public class FeaturePointsEngine implements Engine<Integer, FeaturePointsEngine.Result> {
	static {
		// Runs when the class initializes, before any native method here can be called.
		LibraryLoader.loadLibrary("torrerix");
	}
	
	public enum DetectionStep {
		FAST,
		NORMAL,
		FULL,
	}
	
	/**
	 * A recognition target whose settings are read and written only through native methods.
	 */
	public static class Target {
		private long pointer;
		public Target(InputStream inputStream) throws IOException {
			this(IO.getByteArray(inputStream));
		}
		public Target(byte[] bytes) {
			create(bytes);
		}
		public Target(File file) throws IOException {
			this(IO.getByteArray(file));
		}
		public Target(Resources resources, int id) throws Resources.NotFoundException {
			this(getByteArrayAndClose(resources.openRawResource(id)));
		}
		/**
		 * A helper is needed because this(...) must be a constructor's first statement, leaving no
		 * room for try/finally; read failures become the unchecked IOError, and a failure in close
		 * also throws IOError, replacing any exception from the read.
		 */
		private static byte[] getByteArrayAndClose(InputStream inputStream) {
			try {
				return IO.getByteArray(inputStream);
			} catch (IOException e) {
				throw new IOError(e);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					throw new IOError(e);
				}
			}
		}
		@Override
		protected void finalize() throws Throwable {
			try {
				// Exceptions from native cleanup are swallowed so that super.finalize still runs.
				destroy();
			} catch (Exception e) {
			}
			super.finalize();
		}
		private native int getTargetId();
		@Override
		public Target clone() {
			return this;
		}
		
		public native float getWidth();
		public native float getHeight();
		public native float getBaseSize();
		public native void setBaseSize(float baseSize);
		public native int getTrackingScale();
		public native void setTrackingScale(int trackingScale);
		public native float getCurveRatio();
		public native void setCurveRatio(float curveRatio);
		public native float getMatchingThreshold();
		public native void setMatchingThreshold(float matchingThreshold);
		public native float getTrackingThreshold();
		public native void setTrackingThreshold(float trackingThreshold);
		
		public native int getMinDetectionCount();
		public native void setMinDetectionCount(int minDetectionCount);
		public native boolean isMultiDetectionAllowed();
		public native void setMultiDetectionAllowed(boolean multiDetectionAllowed);
		
		public native int getErrorCountLimit();
		public native void setErrorCountLimit(int errorCountLimit);

		private native void create(byte[] bytes);
		private native void destroy();
	}
	
	public static class Result extends Engine.Result<Integer> {
		private Target target;
		public Result(
				FeaturePointsEngine engine,
				Integer targetId,
				Matrix4x4 transformation,
				CameraProperty cameraProperty,
				Target target) {
			super(engine, targetId, transformation, cameraProperty);
			this.target = target;
		}
		@Override
		public FeaturePointsEngine getEngine() {
			// The constructor accepts only a FeaturePointsEngine and the superclass field has no
			// setter, so this cast always succeeds.
			return (FeaturePointsEngine)super.getEngine();
		}
		public Target getTarget() {
			return target;
		}
	}

	public static class Adjuster extends Engine.Adjuster<Integer, Union<Integer, Target>, Result> {
		/**
		 * Every filter id gets its own ViewDependentFilter.
		 */
		public static Adjuster createDefaultAdjuster() {
			return new Adjuster(new FilterFactory() {
				@Override
				public Filter createFilter() {
					return new ViewDependentFilter();
				}
			});
		}
		
		public Adjuster(FilterFactory filterFactory) {
			super(filterFactory);
		}
		
		@Override
		protected FeaturePointsEngine.Result createAdjustedResult(FeaturePointsEngine.Result result, Filter.Result filterResult) {
			return new FeaturePointsEngine.Result(
					result.getEngine(),
					result.getTrackingId(),
					filterResult.getTransformation(),
					result.getCameraProperty(),
					result.getTarget());
		}
		@Override
		protected Union<Integer, Target> getFilterIdOfResult(FeaturePointsEngine.Result result) {
			Target target = result.getTarget();
			// With multi-detection allowed, each tracking id gets its own filter; otherwise all
			// results for a target share one filter keyed by the Target object.
			return target.isMultiDetectionAllowed() ?
					Union.<Integer, Target>of1(result.getTrackingId()) :
					Union.<Integer, Target>of2(target);
		}
	}
	
	private long pointer;
	private CameraProperty cameraProperty;
	/**
	 * detectTargets skips native rows whose target id has no entry here.
	 */
	private Map<Integer, Target> coreIdToTargetMap;
	@SuppressLint("UseSparseArrays")
	public FeaturePointsEngine(CameraProperty cameraProperty) {
		this.cameraProperty = cameraProperty;
		
		// Pixel format code passed to the native core
		int format;
		// YUV420 and LUMINANCE share one code, and any format not listed gets 255.
		switch (cameraProperty.getFormat()) {
			case YUV420:
			case LUMINANCE:
				format = 1;
				break;
			case YUV422:
				format = 2;
				break;
			case RGB:
				format = 3;
				break;
			case RGBA:
				format = 20;
				break;
			case BGRA:
				format = 4;
				break;
			default:
				format = 255;
				break;
		}
		create(
				cameraProperty.getWidth(),
				cameraProperty.getHeight(),
				format,
				cameraProperty.getFovY());
		
		coreIdToTargetMap = new HashMap<Integer, Target>();
	}
	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} catch (Exception e) {
		}
		super.finalize();
	}
	public native DetectionStep getDetectionStep();
	public native void setDetectionStep(DetectionStep detectionStep);
	public native int getMaxTrackableTargets();
	public native void setMaxTrackableTargets(int maxTrackableTargets);
	public native int getDetectionThreshold();
	public native void setDetectionThreshold(int detectionThreshold);
	
	public native int getNumberOfTargets();
	private native int getTargetId(int targetIndex);
	/**
	 * Lists targets in native index order, looking each up by its native id; an id missing from
	 * the map gives a null entry.
	 */
	public List<Target> getTargets() {
		List<Target> r = new ArrayList<Target>();
		for (int i = 0; i < getNumberOfTargets(); ++i) {
			r.add(coreIdToTargetMap.get(getTargetId(i)));
		}
		return r;
	}
	/**
	 * The map entry lets detectTargets hand back this Target for rows carrying its id.
	 */
	public void addTarget(Target target) {
		addTarget(target.pointer);
		coreIdToTargetMap.put(target.getTargetId(), target);
	}
	public boolean removeTarget(Target target) {
		boolean isSuccess;
		
		int targetId = target.getTargetId();
		isSuccess = removeTarget(target.pointer);
		// The map keeps the target when the native side refuses, so the map and the native engine
		// list the same targets.
		if (!isSuccess) {
			return false;
		}
		coreIdToTargetMap.remove(targetId);
		
		return true;
	}
	@Override
	public List<Result> detectTargets(Image image) {
		// A missing frame, or one whose size or format differs from the camera property, yields an
		// empty list instead of an error.
		if ((image == null) ||
				(image.getWidth() != cameraProperty.getWidth()) ||
				(image.getHeight() != cameraProperty.getHeight()) ||
				(image.getFormat() != cameraProperty.getFormat())) {
			return Collections.emptyList();
		}
		List<Result> results = new ArrayList<Result>();
		
		// Each row holds the native target id, the tracking id, then the top three pose rows in
		// order in indices 2 to 13; the bottom row is fixed to 0, 0, 0, 1.
		double[][] trackedTargetsArray = track(image.getBytes());
		for (double[] trackedTarget : trackedTargetsArray) {
			int coreId = (int)trackedTarget[0];
			Target target = coreIdToTargetMap.get(coreId);
			if (target == null) {
				continue;
			}
			int trackingId = (int)trackedTarget[1];
			Matrix4x4 matrix = new Matrix4x4(
					trackedTarget[ 2], trackedTarget[ 3], trackedTarget[ 4], trackedTarget[ 5],
					trackedTarget[ 6], trackedTarget[ 7], trackedTarget[ 8], trackedTarget[ 9],
					trackedTarget[10], trackedTarget[11], trackedTarget[12], trackedTarget[13],
					0, 0, 0, 1);
			results.add(
					new Result(this, trackingId, matrix, cameraProperty, target));
		}
		
		return Collections.unmodifiableList(results);
	}
	private native void create(int width, int height, int format, double fovy);
	private native void destroy();
	private native void addTarget(long nativeTarget);
	private native boolean removeTarget(long nativeTarget);
	private native double[][] track(byte[] bytes);
}
