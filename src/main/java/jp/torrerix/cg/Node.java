/*
 * Scene-graph node with a parent link, child nodes and elements. Both lists are copy-on-write, so
 * rendering can iterate over them while another thread edits them. A node's world transform is its
 * parent's world transform times its own. createRenderUnits walks the enabled subtree depth first
 * and pairs each element with its node's world transform, built from animated transformations, so
 * the result can be drawn without reading the tree again.
 */
package jp.torrerix.cg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.torrerix.math.Matrix4x4;

/**
 * シーングラフの節点です。子の Node と描画する Element をもちます。
 * 子や Element の一覧は描画中に別のスレッドから変えられても壊れません。
 */
public class Node extends ConcreteTransformation {

	/**
	 * A plain field, unlike the copy-on-write lists.
	 */
	private Node parent;

	private final List<Node> children = new CopyOnWriteArrayList<Node>();

	private final List<Element> elements = new CopyOnWriteArrayList<Element>();

	private volatile boolean enabled = true;

	public Node() {

	}

	public Node(Element element) {
		addElement(element);
	}

	/**
	 * childを子にもつ Node を作ります。childはコピーされません。
	 */
	public Node(Node child) {
		addChild(child);
	}

	/**
	 * childを末尾の子にします。childがほかの親をもっていれば、そこから外します。
	 */
	public void addChild(Node child) {
		// Detaching first keeps a node under at most one parent. Adding a node that is already a
		// child of this node moves it to the end.
		child.removeFromParent();
		child.parent = this;
		children.add(child);
	}

	public Node removeChild(int index) {
		// Throws IndexOutOfBoundsException for a bad index and leaves the tree unchanged.
		Node child = children.remove(index);
		child.parent = null;
		return child;
	}

	public boolean removeChild(Node child) {
		if (children.remove(child)) {
			child.parent = null;
			return true;
		}
		return false;
	}

	public List<Node> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public Node getParent() {
		return parent;
	}

	public void removeFromParent() {
		Node p = parent;
		if (p != null) {
			p.removeChild(this);
		}
	}

	public void addElement(Element element) {
		elements.add(element);
	}

	public Element removeElement(int index) {
		return elements.remove(index);
	}

	public List<Element> getElements() {
		return Collections.unmodifiableList(elements);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * 無効な Node とその子孫は描画されません。
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 親をたどってワールド座標への変換を返します。
	 */
	public Matrix4x4 getTransformationToWorld() {
		Node p = parent;
		// Uses the plain transformation, not the animated one that addRenderUnits uses. For a root
		// R with child C the result is R times C.
		return p == null ? getTransformation() : p.getTransformationToWorld().multiply(getTransformation());
	}

	/**
	 * ワールド座標への変換がtransformationになるように、この Node の変換を設定します。
	 */
	public void setTransformationToWorld(Matrix4x4 transformation) {
		Node p = parent;
		// Solves parentWorld * local = transformation for local. With no parent the value is used
		// as it is.
		setTransformation(p == null ? transformation : p.getTransformationToWorld().invert().multiply(transformation));
	}

	/**
	 * この Node 以下の描画単位を、Element を子より先に、木の順に並べて返します。
	 */
	public List<RenderUnit> createRenderUnits() {
		List<RenderUnit> units = new ArrayList<RenderUnit>();
		Node p = parent;
		// Starts from the parent's world transform, so units built from a subtree root are still
		// placed in world coordinates.
		addRenderUnits(p == null ? Matrix4x4.getIdentity() : p.getTransformationToWorld(), units);
		return units;
	}

	protected void addRenderUnits(Matrix4x4 parentTransformationToWorld, List<RenderUnit> units) {
		// Returning here skips the whole subtree.
		if (!enabled) {
			return;
		}
		Matrix4x4 transformationToWorld = parentTransformationToWorld.multiply(getAnimatedTransformation());
		for (Element element : elements) {
			units.add(new RenderUnit(element, transformationToWorld));
		}
		for (Node child : children) {
			child.addRenderUnits(transformationToWorld, units);
		}
	}
}
