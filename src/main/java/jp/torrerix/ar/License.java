/*
 * Hands an identifier string to the native library once; later calls are ignored.
 */
package jp.torrerix.ar;

import java.io.UnsupportedEncodingException;

import jp.torrerix.util.LibraryLoader;

class License {
	static {
		LibraryLoader.loadLibrary("torrerix");
	}
	
	private static String identifier;
	
	private License() {
	}
	
	static synchronized void setIdentifier(String identifier) {
		if (License.identifier != null) return;
		License.identifier = identifier;
		try {
			// Sent as UTF-8 with a trailing NUL; every Java platform must support UTF-8, so the
			// catch does not run.
			setIdentifier((identifier + "\0").getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Never happens.");
		}
	}
	private static native void setIdentifier(byte[] identifier);
}
