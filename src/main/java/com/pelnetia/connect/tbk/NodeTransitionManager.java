/*
 * Keeps the running transitions for nodes under one root and advances them together each frame.
 * Only one transition per node is kept, because starting a new one replaces the old.
 */
package com.pelnetia.connect.tbk;

import java.util.ArrayList;
import java.util.List;

import jp.torrerix.cg.Node;

public class NodeTransitionManager {

    private Node rootNode;

    private List<NodeTransition> transitions = new ArrayList<NodeTransition>();

    public NodeTransitionManager(Node rootNode) {
        this.rootNode = rootNode;
    }

    public void start(NodeTransition transition) {
        NodeTransition old = findTransition(transition.getNode());
        // The replaced transition gets only its onFinish hook; its finished flag stays false and
        // its finish callback is not called.
        if (old != null) {
            old.onFinish();
            transitions.remove(old);
        }

        transitions.add(transition);
        transition.didStart();
    }

    public NodeTransition findTransition(final Node node) {
        return Lists.searchFirst(transitions, new Lists.Matcher<NodeTransition>() {
            public boolean isMatch(NodeTransition transition) {
                return transition.getNode() == node;
            }
        });
    }

    public void update(float delta) {
        // Removals are collected and applied after the loop, because removing from the list while
        // iterating over it would break the iteration.
        List<NodeTransition> removes = new ArrayList<NodeTransition>();
        for (NodeTransition transition : transitions) {
            if (Nodes.getRootNode(transition.getNode()) == rootNode) {
                transition.update(delta);
                if (transition.isFinished()) {
                    removes.add(transition);
                }
            } else {
                removes.add(transition);
            }
        }
        transitions.removeAll(removes);
    }

}
