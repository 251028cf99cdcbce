/*
 * Records six GL capability switches and sets all of them in apply, enabling or disabling each one
 * explicitly, so state left by earlier draws does not carry over. Alpha test, blend and depth test
 * start on; cull face, lighting and normalize start off. Element calls apply just before drawing
 * in local coordinates.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * Element を描画するときの GL の状態です。
 */
public class StandardRenderSetting {

	private boolean alphaTestEnabled = true;

	private boolean blendEnabled = true;

	private boolean cullFaceEnabled;

	private boolean depthTestEnabled = true;

	private boolean lightingEnabled;

	private boolean normalizeEnabled;

	/**
	 * 標準の設定（深度テスト、ブレンド、アルファテストが有効）を新しく作ります。
	 */
	public static StandardRenderSetting createStandardSetting() {
		// Returns a new object on each call, so changing one setting does not affect the others.
		return new StandardRenderSetting();
	}

	public void setAlphaTestEnabled(boolean alphaTestEnabled) {
		this.alphaTestEnabled = alphaTestEnabled;
	}

	public void setBlendEnabled(boolean blendEnabled) {
		this.blendEnabled = blendEnabled;
	}

	public void setCullFaceEnabled(boolean cullFaceEnabled) {
		this.cullFaceEnabled = cullFaceEnabled;
	}

	public void setDepthTestEnabled(boolean depthTestEnabled) {
		this.depthTestEnabled = depthTestEnabled;
	}

	public void setLightingEnabled(boolean lightingEnabled) {
		this.lightingEnabled = lightingEnabled;
	}

	public void setNormalizeEnabled(boolean normalizeEnabled) {
		this.normalizeEnabled = normalizeEnabled;
	}

	void apply() {
		setEnabled(GLES10.GL_ALPHA_TEST, alphaTestEnabled);
		if (alphaTestEnabled) {
			// Only fragments with alpha above 0 pass, so fully transparent pixels write neither
			// colour nor depth.
			GLES10.glAlphaFunc(GLES10.GL_GREATER, 0.0f);
		}
		setEnabled(GLES10.GL_BLEND, blendEnabled);
		if (blendEnabled) {
			// Standard over blending: the source times its alpha plus the destination times one
			// minus that alpha. Alpha 0.25 keeps 75% of what is behind.
			GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		}
		setEnabled(GLES10.GL_CULL_FACE, cullFaceEnabled);
		setEnabled(GLES10.GL_DEPTH_TEST, depthTestEnabled);
		setEnabled(GLES10.GL_LIGHTING, lightingEnabled);
		setEnabled(GLES10.GL_NORMALIZE, normalizeEnabled);
	}

	private static void setEnabled(int capability, boolean enabled) {
		if (enabled) {
			GLES10.glEnable(capability);
		} else {
			GLES10.glDisable(capability);
		}
	}
}
