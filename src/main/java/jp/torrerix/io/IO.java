/*
 * Reads a stream or a file to its end into one byte array, copying through an 8 KB buffer; the
 * file variant opens its own stream and closes it in the finally block even when reading fails.
 */
package jp.torrerix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IO {

	private IO() {
	}

	/**
	 * 終わりまで読みます。ストリームは閉じません。
	 */
	public static byte[] getByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	public static byte[] getByteArray(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return getByteArray(in);
		} finally {
			in.close();
		}
	}
}
