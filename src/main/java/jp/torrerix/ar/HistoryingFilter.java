/*
 * Filter base that records each call in a bounded deque of History entries. Each entry keeps the
 * call's wall-clock time in seconds, the input, the elapsed time, the last time a valid input
 * arrived, and the result. Subclasses compute the result in createFilterResult and set the bound
 * in getHistoryQueueSize.
 */
package jp.torrerix.ar;

import java.util.Deque;
import java.util.LinkedList;

import jp.torrerix.math.Matrix4x4;

public abstract class HistoryingFilter extends Filter {
	public static class History {
		private double time;
		private boolean valid;
		private Matrix4x4 transformation;
		private double elapsedTime;
		private double lastValidTime;
		private Filter.Result result;
		public History(double time, boolean valid, Matrix4x4 transformation, double elapsedTime, double lastValidTime, Filter.Result result) {
			this.time = time;
			this.valid = valid;
			this.transformation = transformation;
			this.elapsedTime = elapsedTime;
			this.lastValidTime = lastValidTime;
			this.result = result;
		}
		public double getTime() {
			return time;
		}
		public boolean isValid() {
			return valid;
		}
		public Matrix4x4 getTransformation() {
			return transformation;
		}
		public double getElapsedTime() {
			return elapsedTime;
		}
		public double getLastValidTime() {
			return lastValidTime;
		}
		public Filter.Result getResult() {
			return result;
		}
	}
	
	private Deque<History> historyQueue;
	public HistoryingFilter() {
		super();
		this.historyQueue = new LinkedList<History>();
	}
	protected Deque<History> getHistoryQueue() {
		return historyQueue;
	}
	
	@Override
	public Filter.Result filter(boolean valid, Matrix4x4 incomingMatrix, double elapsedTime) {
		History last = historyQueue.peekLast();
		double currentTime = System.currentTimeMillis() / 1000.;
		// NaN asks for the elapsed time to be measured: seconds since the previous call, or
		// positive infinity on the first call.
		if (Double.isNaN(elapsedTime)) {
			if (last != null) {
				elapsedTime = currentTime - last.getTime();
			} else {
				elapsedTime = Double.POSITIVE_INFINITY;
			}
		}
		// Computed before the queue changes, so the subclass's peekLast still sees the previous
		// call's entry.
		Filter.Result result = createFilterResult(valid, incomingMatrix, elapsedTime);
		// Drops the oldest entry once the bound is reached; with a size of 1 only the newest call
		// is kept.
		if (historyQueue.size() >= getHistoryQueueSize()) historyQueue.pollFirst();
		// Carried forward from the previous entry and reset to now on a valid input; it stays
		// negative infinity until a valid input arrives.
		double lastValidTime = last != null ? last.getLastValidTime() : Double.NEGATIVE_INFINITY;
		if (valid) lastValidTime = currentTime;
		historyQueue.offerLast(
				new History(
						currentTime,
						valid,
						incomingMatrix,
						elapsedTime,
						lastValidTime,
						result));
		return result;
	}
	
	protected abstract Filter.Result createFilterResult(boolean valid, Matrix4x4 incomingMatrix, double elapsedTime);
	protected abstract int getHistoryQueueSize();
}
