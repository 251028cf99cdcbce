package jp.torrerix.cg;

import android.opengl.GLES10;

import jp.torrerix.math.Matrix4x4;

/**
 * Static helpers for GL error checking and matrix conversion; the class cannot be instantiated.
 */
public final class GLUtils {

	private GLUtils() {
	}

	/**
	 * GL のエラーをすべて読み出し、最初のものがあれば GLException を投げます。
	 */
	public static void checkError(String operation) {
		int error = GLES10.glGetError();
		if (error == GLES10.GL_NO_ERROR) {
			return;
		}
		// Reads and drops later errors so the next check does not see them. Only the first code
		// goes into the message, so error 1282 appears as "0x502".
		while (GLES10.glGetError() != GLES10.GL_NO_ERROR) {
			// drain the remaining errors
		}
		throw new GLException(operation + ": 0x" + Integer.toHexString(error));
	}

	/**
	 * glLoadMatrixf や glMultMatrixf に渡す列優先の配列にします。
	 */
	public static float[] toGLMatrix(Matrix4x4 m) {
		// Element eRC is row R, column C. The array lists the columns in turn, so e14, e24 and e34
		// land at indices 12, 13 and 14.
		return new float[] {
				(float) m.e11, (float) m.e21, (float) m.e31, (float) m.e41,
				(float) m.e12, (float) m.e22, (float) m.e32, (float) m.e42,
				(float) m.e13, (float) m.e23, (float) m.e33, (float) m.e43,
				(float) m.e14, (float) m.e24, (float) m.e34, (float) m.e44 };
	}
}
