/*
 * Static helpers for a node tree: building nodes, walking and clearing hierarchies, and converting
 * transformations between a node's local space, world space and another node's space. The
 * world-space setters all go through setTransformationToWorld. It turns a world matrix into a
 * local one by multiplying with the inverse of the parent's world matrix, so the node keeps its
 * parent and lands at the requested world pose.
 */
package com.pelnetia.connect.tbk;

import jp.torrerix.cg.Element;
import jp.torrerix.cg.Node;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

public class Nodes {

    public static Node setup(Setup setup) {
        Node node = new Node();
        setup.block(node);
        return node;
    }

    public static interface Setup {
        void block(Node node);
    }

    public static Node getRootNode(Node node) {
        // Follows parent links until a node has none; a node without a parent is its own root.
        Node parent = node;
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        return parent;
    }

    public static void removeAllChildren(Node node) {
        // Always removes index 0 until the list is empty, so no item is skipped as the indices
        // shift.
        while (node.getChildren().size() > 0) {
            node.removeChild(0);
        }
    }

    public static void removeAllElements(Node node) {
        while (node.getElements().size() > 0) {
            node.removeElement(0);
        }
    }

    public static Matrix4x4 getParentLocalToWorld(Node node) {
        if (node.getParent() != null) {
            return node.getParent().getTransformationToWorld();
        }
        // A node without a parent is treated as placed directly in world space, so its
        // parent-to-world matrix is the identity.
        return Matrix4x4.getIdentity();
    }

    public static Matrix4x4 getParentWorldToLocal(Node node) {
        return getParentLocalToWorld(node).invert();
    }

    public static void setTransformationToWorld(Node node, Matrix4x4 transformation) {
        node.setTransformation(getParentWorldToLocal(node).multiply(transformation));
    }

    public static Vector3 getPosition(Node node) {
        return node.getTransformation().extractTranslation3();
    }

    public static void setPosition(Node node, Vector3 position) {
        // Keeps the upper 3x3 part of the local matrix and replaces only the translation.
        Matrix4x4 transformation = node.getTransformation();
        node.setTransformation(Matrix4x4.getTransformation3(transformation.extract3x3(), position));
    }

    public static Vector3 getWorldPosition(Node node) {
        return node.getTransformationToWorld().extractTranslation3();
    }

    public static void setWorldPosition(Node node, Vector3 position) {
        Matrix4x4 transformation = node.getTransformationToWorld();
        setTransformationToWorld(node, Matrix4x4.getTransformation3(transformation.extract3x3(), position));
    }

    public static Matrix4x4 getTransformationToNode(Node node, Node target) {
        return Maths.matrix4x4MakeDelta(node.getTransformationToWorld(), target.getTransformationToWorld());
    }

    public static void setTransformationToNode(Node node, Matrix4x4 transformation, Node target) {
        // The node's new world matrix is the inverse of transformation multiplied by the target's
        // world matrix.
        setTransformationToWorld(node, transformation.invert().multiply(target.getTransformationToWorld()));
    }

    public static Matrix4x4 getTransformationFromNode(Node node, Node source) {
        return Maths.matrix4x4MakeDelta(source.getTransformationToWorld(), node.getTransformationToWorld());
    }

    public static void setTransformationFromNode(Node node, Matrix4x4 transformation, Node source) {
        // Here the relative matrix is multiplied directly with the source's world matrix, with no
        // inversion.
        setTransformationToWorld(node, transformation.multiply(source.getTransformationToWorld()));
    }

    public static Vector3 getTranslationToNode(Node node, Node target) {
        return getTransformationToNode(node, target).extractTranslation3();
    }

    public static void setTranslationToNode(Node node, Vector3 translation, Node target) {
        setTransformationToNode(node, Matrix4x4.getTranslation3(translation), target);
    }

    public static Vector3 getTranslationFromNode(Node node, Node source) {
        return getTransformationFromNode(node, source).extractTranslation3();
    }

    public static void setTranslationFromNode(Node node, Vector3 translation, Node source) {
        setTransformationFromNode(node, Matrix4x4.getTranslation3(translation), source);
    }

    public static void setParent(Node node, Node target, boolean keepWorldTransformation) {
        // The world matrix is read before detaching, because afterwards it would be computed under
        // the new parent. When keepWorldTransformation is false, the local matrix is kept and the
        // world pose follows the new parent.
        Matrix4x4 transformationToWorld = keepWorldTransformation ? node.getTransformationToWorld() : null;

        node.removeFromParent();
        target.addChild(node);

        if (keepWorldTransformation) {
            setTransformationToWorld(node, transformationToWorld);
        }
    }

    public static boolean isAncestorOf(Node node, Node searchNode) {
        // Walks up from searchNode, so a node counts as its own ancestor and isAncestorOf(n, n) is
        // true.
        Node parent = searchNode;
        while (parent != null) {
            if (parent == node) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    public static boolean isDescendantOf(Node node, Node searchNode) {
        // Swaps the arguments, so this also returns true when both are the same node.
        return isAncestorOf(searchNode, node);
    }

    public static interface Traverse {
        void proc(Node node);
    }

    public static void traverse(Node node, Traverse callback) {
        // Visits each node before its children, depth first, by recursion.
        callback.proc(node);

        for (Node subNode : node.getChildren()) {
            traverse(subNode, callback);
        }
    }

    public static interface TraverseElement {
        void proc(Element element);
    }

    public static void traverseElement(Node node, final TraverseElement callback) {
        traverse(node, new Traverse() {
            public void proc(Node node) {
                // Elements reach the callback in tree order, so a parent's elements come before
                // its children's.
                for (Element element : node.getElements()) {
                    callback.proc(element);
                }
            }
        });
    }

}
