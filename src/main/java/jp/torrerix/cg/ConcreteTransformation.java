/*
 * Keeps a stack of 4x4 matrices whose top entry is the current transformation, with helpers that
 * compose translations, scalings and rotations onto it. The static animate method marks, on its
 * thread, that changes made by its commit runnable should animate. The first such change to an
 * instance snapshots its prior matrix, and getAnimatedTransformation then blends from that
 * snapshot to the new top as wall-clock time passes.
 */
package jp.torrerix.cg;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

public class ConcreteTransformation implements Transformation {
    /**
     * Never empty: the constructor adds an identity matrix, and popTransformation replaces the
     * last entry rather than removing it.
     */
    private List<Matrix4x4> transformationStack = new ArrayList<Matrix4x4>();

    public ConcreteTransformation() {
        transformationStack.add(Matrix4x4.getIdentity());
        // NaN marks an instance that is not animating, which isAnimating tests for.
        startingTime = Double.NaN;
    }

    @Override
    public Matrix4x4 getTransformation() {
        return transformationStack.get(transformationStack.size() - 1);
    }

    @Override
    public void setTransformation(Matrix4x4 transformation) {
        // Registering before the write lets willAnimate snapshot the matrix as it was before this
        // change.
        registerInAnimation();
        transformationStack.set(transformationStack.size() - 1, transformation);
    }

    @Override
    public Matrix4x4 getBaseTransformation() {
        if (transformationStack.size() > 1) {
            return transformationStack.get(transformationStack.size() - 2);
        } else {
            return Matrix4x4.getIdentity();
        }
    }

    @Override
    public Transformation clearTransformation() {
        if (transformationStack.size() > 1) {
            // Resets the top entry to the one below it, which is the state saved by the last
            // pushTransformation, or to identity when nothing was pushed.
            setTransformation(transformationStack.get(transformationStack.size() - 2));
        } else {
            setTransformation(Matrix4x4.getIdentity());
        }
        return this;
    }

    @Override
    public Transformation translate(Vector3 p) {
        return transform(Matrix4x4.getTranslation3(p));
    }

    @Override
    public Transformation scale(double f) {
        return scale(new Vector3(f, f, f));
    }

    @Override
    public Transformation scale(Vector3 scale) {
        return transform(Matrix4x4.getScaling3(scale));
    }

    @Override
    public Transformation scale(double f, Vector3 c) {
        return scale(new Vector3(f, f, f), c);
    }

    @Override
    public Transformation scale(Vector3 scale, Vector3 c) {
        // Moves c to the origin, scales, then moves it back, so c stays fixed; each step is
        // applied after the previous one.
        return translate(c.negate()).scale(scale).translate(c);
    }

    @Override
    public Transformation rotate(double angle, Vector3 axis) throws IllegalDirectionVectorException {
        return transform(Matrix4x4.getRotation3(angle, axis));
    }

    @Override
    public Transformation rotate(double angle, Vector3 axis, Vector3 c) throws IllegalDirectionVectorException {
        return translate(c.negate()).transform(Matrix4x4.getRotation3(angle, axis)).translate(c);
    }

    @Override
    public Transformation rotateInDegrees(double angle, Vector3 axis) throws IllegalDirectionVectorException {
        return rotate(angle / 180 * Math.PI, axis);
    }

    @Override
    public Transformation rotateInDegrees(double angle, Vector3 axis, Vector3 c) throws IllegalDirectionVectorException {
        return rotate(angle / 180 * Math.PI, axis, c);
    }

    @Override
    public Transformation translate(double x, double y, double z) {
        return translate(new Vector3(x, y, z));
    }

    @Override
    public Transformation scale(double x, double y, double z) {
        return scale(new Vector3(x, y, z));
    }

    @Override
    public Transformation scale(double f, double x, double y, double z) {
        return scale(f, new Vector3(x, y, z));
    }

    @Override
    public Transformation scale(double sx, double sy, double sz, double cx, double cy, double cz) {
        return scale(new Vector3(sx, sy, sz), new Vector3(cx, cy, cz));
    }

    @Override
    public Transformation rotate(double angle, double x, double y, double z) throws IllegalDirectionVectorException {
        return rotate(angle, new Vector3(x, y, z));
    }

    @Override
    public Transformation rotate(double angle, double x, double y, double z, double cx, double cy, double cz) throws IllegalDirectionVectorException {
        return rotate(angle, new Vector3(x, y, z), new Vector3(cx, cy, cz));
    }

    @Override
    public Transformation rotateInDegrees(double angle, double x, double y, double z) throws IllegalDirectionVectorException {
        return rotateInDegrees(angle, new Vector3(x, y, z));
    }

    @Override
    public Transformation rotateInDegrees(double angle, double x, double y, double z, double cx, double cy, double cz) throws IllegalDirectionVectorException {
        return rotateInDegrees(angle, new Vector3(x, y, z), new Vector3(cx, cy, cz));
    }

    @Override
    public Transformation transform(Matrix4x4 transformation) {
        // The new matrix multiplies from the left, so it takes effect after everything already
        // composed into the top entry.
        setTransformation(transformation.multiply(getTransformation()));
        return this;
    }

    @Override
    public Transformation pushTransformation() {
        registerInAnimation();
        // The new top starts from the current matrix, and popping it later brings back the entry
        // below.
        transformationStack.add(getTransformation().clone());
        return this;
    }

    @Override
    public Transformation popTransformation() {
        registerInAnimation();
        // With only the bottom entry left, popping resets it to identity instead of emptying the
        // stack.
        if (transformationStack.size() == 1) {
            transformationStack.set(0, Matrix4x4.getIdentity());
        } else {
            transformationStack.remove(transformationStack.size() - 1);
        }
        return this;
    }

    protected boolean isCalledByAnimate() {
        return Boolean.TRUE.equals(inAnimateMethod.get());
    }

    protected void registerInAnimation() {
        // Acts only on a thread inside animate, and once per animate call per instance: after the
        // first change startingTime equals animationStartingTime, so later changes in the same
        // commit keep the first snapshot, while a NaN startingTime never compares equal.
        if (isCalledByAnimate() && startingTime != animationStartingTime) {
            startingTime = animationStartingTime;
            duration = animationDuration;
            willAnimate();
        }
    }

    protected void willAnimate() {
        startingTransformation = getTransformation();
    }

    protected boolean isAnimating() {
        return !Double.isNaN(startingTime);
    }

    protected double getAnimationRate() {
        // Elapsed fraction clamped to 0..1; with start 10 s, duration 2 s and now 11 s it is 0.5,
        // and before a delayed start it stays 0. Reaching 1 clears startingTime, ending the
        // animation.
        double rate = Math.min(Math.max((System.currentTimeMillis() / 1000.0 - startingTime) / duration, 0), 1);
        if (rate >= 1) {
            startingTime = Double.NaN;
        }
        return rate;
    }

    protected Matrix4x4 getAnimatedTransformation() {
        if (isAnimating()) {
            // Blends from the snapshot taken at registration to the current top matrix, using the
            // rate as the blend factor.
            return Matrix4x4.interpolateTransformation3(startingTransformation, getTransformation(), getAnimationRate(), 1e-8);
        } else {
            return getTransformation();
        }
    }

    /**
     * Shared by all instances and written only inside animate().
     */
    // Per thread, so that changes made on other threads during an animate call are not animated.
    private static final ThreadLocal<Boolean> inAnimateMethod = new ThreadLocal<Boolean>();
    /**
     * Set by animate before the commit runs and read by registerInAnimation of each instance
     * changed during it; the start is in seconds since the epoch, delay included.
     */
    private static double animationStartingTime;
    private static double animationDuration;

    public static void animate(double duration, double delay, AnimationCurve curve, Runnable animationCommit, final Runnable completion) {
        // Holding the class lock stops another thread's animate from overwriting the shared start
        // time and duration while this commit runs.
        synchronized (ConcreteTransformation.class) {
            inAnimateMethod.set(true);
            long now = System.currentTimeMillis();
            animationStartingTime = (double) now / 1000 + delay;
            animationDuration = duration;
            animationCommit.run();
            inAnimateMethod.set(false);
            if (completion != null) {
                // The completion runs on the main thread duration*1000 milliseconds after this
                // call, for example 250 ms for 0.25 s.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        completion.run();
                    }
                }, (long) (duration * 1000));
            }
        }
    }

    public static interface AnimationCurve {
        double getAnimationRate(double delayedTime);
    }

    /**
     * All time is represented in seconds.
     */
    private double startingTime;
    private double duration;
    private Matrix4x4 startingTransformation;
}
