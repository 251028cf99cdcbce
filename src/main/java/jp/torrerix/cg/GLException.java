/*
 * Unchecked, so GL failures propagate without declared throws.
 */
package jp.torrerix.cg;

/**
 * GL の呼び出しや画像の指定が不正なときに投げられます。
 */
public class GLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GLException(String message) {
		super(message);
	}
}
