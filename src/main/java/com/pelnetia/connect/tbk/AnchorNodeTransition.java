/*
 * Moves a node between two anchor nodes as a NodeTransition. onStart records the node's transform
 * relative to the start anchor. Each transform() call rebuilds the start and goal world transforms
 * from the anchors' current world transforms, then interpolates between them at the filtered rate.
 * The result is expressed in the node's parent space, so anchors that move during the transition
 * are followed.
 */
package com.pelnetia.connect.tbk;

import jp.torrerix.cg.Node;
import jp.torrerix.math.Matrix4x4;

public class AnchorNodeTransition extends NodeTransition {
    private Node startAnchorNode;
    private Node goalAnchorNode;
    private Matrix4x4 startToAnchor;
    private Matrix4x4 goalToAnchor;
    private RateFilter rateFilter;

    public AnchorNodeTransition(Node node, Node startNode, Node goalNode, Matrix4x4 node2goal, float duration, RateFilter rateFilter, FinishCallback finishBlock) {
        super(node, duration, finishBlock);
        this.startAnchorNode = startNode;
        this.goalAnchorNode = goalNode;
        this.goalToAnchor = node2goal;
        // When no filter is given, an ease-in-out curve with parameter 1.5 is used.
        this.rateFilter = rateFilter != null ? rateFilter : Maths.rateFilterMakeEaseInOut(1.5f);
    }

    public Matrix4x4 getStartWorldTransform() {
        // startToAnchor is only set in onStart, so this needs the transition to have started.
        return startAnchorNode.getTransformationToWorld().multiply(startToAnchor);
    }

    public Matrix4x4 getGoalWorldTransform() {
        return goalAnchorNode.getTransformationToWorld().multiply(goalToAnchor);
    }

    @Override
    public Matrix4x4 transform() {
        float rate = getRate();
        if (rateFilter != null) {
            // The filtered rate is stored with setRate and read back for the interpolation below.
            setRate(rateFilter.getValue(rate));
        }
        Matrix4x4 world = Matrix4x4.interpolateTransformation3(getStartWorldTransform(),
                getGoalWorldTransform(), getRate(), 0);
        Matrix4x4 parentFromWorld = Nodes.getParentWorldToLocal(getNode());
        // Converting from world into the parent's local space gives a transform that can be set on
        // the node directly.
        return parentFromWorld.multiply(world);
    }

    @Override
    public void onStart() {
        super.onStart();

        startToAnchor = Nodes.getTransformationToNode(getNode(), startAnchorNode);
    }
}
