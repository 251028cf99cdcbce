/*
 * Drives a time-based change of one node's transformation. Each update call adds the frame delta
 * to the elapsed time and sets the rate to elapsed time over duration. It then writes transform()
 * into the node. Subclasses override transform and the onStart and onFinish hooks. Finishing
 * happens once, when the rate passed through Maths.clampRate equals exactly 1.
 */
package com.pelnetia.connect.tbk;

import jp.torrerix.cg.Node;
import jp.torrerix.math.Matrix4x4;

abstract public class NodeTransition {

    public static interface FinishCallback {
        void finish(NodeTransition transition);
    }

    private Node node;

    private float duration;

    private float rate;

    private float time;

    private boolean started;

    private boolean finished;

    private FinishCallback didFinishCallback;

    public NodeTransition(Node node, float duration, FinishCallback didFinishCallback) {
        this.node = node;
        this.duration = duration;

        this.didFinishCallback = didFinishCallback;
    }

    public void update(float delta) {
        if (!started) {
            didStart();
        }

        time += delta;
        rate = time / duration;

        // With a zero duration and a positive elapsed time, the division gives infinity, which is
        // forced to 1 so the transition finishes on its first update.
        if (Float.isInfinite(rate)) {
            rate = 1;
        }

        rate = Maths.clampRate(rate);

        node.setTransformation(transform());

        if (rate == 1 && !finished) {
            didFinish();
        }
    }

    public void didStart() {
        started = true;

        onStart();
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * Runs the onFinish hook, marks the transition finished, then notifies the callback, so
     * isFinished already returns true inside the callback.
     */
    public void didFinish() {
        onFinish();

        finished = true;

        if (didFinishCallback != null) {
            didFinishCallback.finish(this);
        }
    }

    public Matrix4x4 transform() {
        return Matrix4x4.getIdentity();
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public Node getNode() {
        return node;
    }

    public boolean isFinished() {
        return finished;
    }

}
