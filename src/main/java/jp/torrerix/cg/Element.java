/*
 * Base shape that pushes the model-view matrix, multiplies in its animated transformation, applies
 * an optional render setting and lets subclasses draw in local coordinates.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * 描画される図形の基底クラスです。自身の変換を掛けてから、ローカル座標で描画します。
 */
public abstract class Element extends ConcreteTransformation {

	private StandardRenderSetting setting;

	public void setSetting(StandardRenderSetting setting) {
		this.setting = setting;
	}

	public void render() {
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glPushMatrix();
		GLES10.glMultMatrixf(GLUtils.toGLMatrix(getAnimatedTransformation()), 0);
		if (setting != null) {
			setting.apply();
		}
		renderInLocalCoords();
		// Popping restores the caller's matrix, so sibling elements are not affected.
		GLES10.glPopMatrix();
	}

	protected abstract void renderInLocalCoords();
}
