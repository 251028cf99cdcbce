/*
 * Adds the operations that need a square shape: transpose through the row-major array, and
 * inversion. invert computes the determinant once and hands it to the subclass's
 * invertWithDeterminant along with a fresh result from create().
 */
package jp.torrerix.math;

/**
 * 正方行列をあらわす基底クラスです。
 */
public abstract class SquareMatrix<M extends SquareMatrix<M, V>, V> extends Matrix<M, M, V, V> {

	protected SquareMatrix() {

	}

	public M transpose(M result) {
		int n = getNumberOfRows();
		double[] a = getElements();
		double[] t = new double[n * n];
		for (int r = 0; r < n; r++) {
			for (int c = 0; c < n; c++) {
				t[c * n + r] = a[r * n + c];
			}
		}
		result.setElements(t);
		return result;
	}

	public abstract double getDeterminant();

	protected abstract M invertWithDeterminant(double determinant, M result);

	/**
	 * この行列の転置行列を返します。
	 */
	public M transpose() {
		return transpose(create());
	}

	/**
	 * この行列の逆行列を返します。行列式が0の場合は成分が無限またはNaNになります。
	 */
	public M invert() {
		return invertWithDeterminant(getDeterminant(), create());
	}
}
