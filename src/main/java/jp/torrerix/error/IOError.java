/*
 * An Error subclass, so I/O failures propagate without throws clauses or catch blocks.
 */
package jp.torrerix.error;

/**
 * 入出力の失敗を検査されない例外として投げます。
 */
public class IOError extends Error {

	private static final long serialVersionUID = 1L;

	public IOError(Throwable cause) {
		super(cause);
	}
}
