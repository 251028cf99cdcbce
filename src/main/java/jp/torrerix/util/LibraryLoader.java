/*
 * Remembers loaded names in a set guarded by the synchronized method; a name is added only after
 * System.loadLibrary returns, so a failed load throws and is tried again on the next call.
 */
package jp.torrerix.util;

import java.util.HashSet;
import java.util.Set;

/**
 * ネイティブライブラリを一度だけ読み込みます。
 */
public final class LibraryLoader {

	private static final Set<String> loadedLibraries = new HashSet<String>();

	private LibraryLoader() {
	}

	public static synchronized void loadLibrary(String name) {
		if (!loadedLibraries.contains(name)) {
			System.loadLibrary(name);
			loadedLibraries.add(name);
		}
	}
}
