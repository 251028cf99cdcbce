/*
 * Draws one element at a world transform computed in advance by Node.createRenderUnits.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

import jp.torrerix.math.Matrix4x4;

/**
 * ワールド変換とそこに置かれる Element の組です。Node.createRenderUnits() が作ります。
 */
public class RenderUnit {

	private final Element element;

	private final Matrix4x4 transformationToWorld;

	RenderUnit(Element element, Matrix4x4 transformationToWorld) {
		this.element = element;
		this.transformationToWorld = transformationToWorld;
	}

	public void render() {
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glPushMatrix();
		GLES10.glMultMatrixf(GLUtils.toGLMatrix(transformationToWorld), 0);
		// Element.render pushes its own animated transform on top, so the element's transformation
		// is applied inside the world one.
		element.render();
		GLES10.glPopMatrix();
	}
}
