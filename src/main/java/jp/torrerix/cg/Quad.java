/*
 * A unit square, built as a 1 by 1 Surface filled with a colour or a texture.
 */
package jp.torrerix.cg;

/**
 * (-0.5, -0.5, 0) - (0.5, 0.5, 0) の四角形です。
 */
public class Quad extends Surface {

	public Quad(Color color) {
		super(1, 1, color);
	}

	public Quad(Texture texture) {
		super(1, 1, texture);
	}
}
