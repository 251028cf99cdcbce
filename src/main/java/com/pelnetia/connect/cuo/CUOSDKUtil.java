package com.pelnetia.connect.cuo;

import jp.torrerix.cg.TextureAnimator;
import jp.torrerix.cg.Transformation;
import jp.torrerix.math.Matrix4x4;

/**
 * Static helpers for transformations and matrices of the torrerix cg/math types.
 */
public class CUOSDKUtil {
	
	/**
	 * Scales the transformation so the animator's texture keeps its original aspect ratio.
	 * 
	 * @param animator : TextureAnimator
	 * @param transformation : Transformation
	 */
	public static void scaleWebMToOriginalAspect(TextureAnimator animator, Transformation transformation) {
		float width = (float)animator.getTexture().getImageWidth();
		float height = (float)animator.getTexture().getImageHeight();
		// The longer side keeps scale 1 and the shorter side shrinks. For example, a 1920x1080
		// texture scales y by 1080/1920 = 0.5625.
		if (width >= height) {
			transformation.scale(1, height/width, 1);
		} else {
			transformation.scale(width/height, 1, 1);	
		}
	}

	/**
	 * Checks whether the matrix is the identity matrix.
	 * 
	 * @param m : Matrix4x4
	 * @return boolean
	 */
	public static boolean isIdentity(Matrix4x4 m) {
		// Exact float comparison: any rounding drift in an element makes this return false.
		if (m.e11 != 1) return false;
		if (m.e12 != 0) return false;
		if (m.e13 != 0) return false;
		if (m.e14 != 0) return false;
		if (m.e21 != 0) return false;
		if (m.e22 != 1) return false;
		if (m.e23 != 0) return false;
		if (m.e24 != 0) return false;
		if (m.e31 != 0) return false;
		if (m.e32 != 0) return false;
		if (m.e33 != 1) return false;
		if (m.e34 != 0) return false;
		if (m.e41 != 0) return false;
		if (m.e42 != 0) return false;
		if (m.e43 != 0) return false;
		if (m.e44 != 1) return false;
		return true;
	}

}
