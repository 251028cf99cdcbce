/*
 * Supplies Filter instances so callers need not know the concrete class.
 */
package jp.torrerix.ar;

public interface FilterFactory {

	Filter createFilter();
}
