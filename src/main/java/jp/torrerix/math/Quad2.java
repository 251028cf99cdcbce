/*
 * Keeps four vertices in constructor order in an unmodifiable list; the list cannot change, but
 * its Vector2 objects are the caller's own and stay mutable.
 */
package jp.torrerix.math;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 4つの頂点で指定される2次元の四角形です。
 */
public class Quad2 {

	private final List<Vector2> vertices;

	public Quad2(Vector2 vertex0, Vector2 vertex1, Vector2 vertex2, Vector2 vertex3) {
		this.vertices = Collections.unmodifiableList(Arrays.asList(vertex0, vertex1, vertex2, vertex3));
	}

	/**
	 * 頂点をコンストラクタに渡された順に返します。
	 */
	public List<Vector2> getVertices() {
		return vertices;
	}
}
