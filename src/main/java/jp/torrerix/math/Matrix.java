/*
 * Defines matrix arithmetic once over a row-major copy of the elements, which subclasses supply
 * through getElements and setElements along with their shape and factory methods. Each
 * two-argument operation reads both operands into fresh arrays before calling result.setElements,
 * so result may be this matrix or the operand without corrupting the inputs. The single-argument
 * multiply forms and clone pass a new instance from create() or createVector() as result. Both
 * operands must have the same shape, since the loops run over this matrix's array length.
 */
package jp.torrerix.math;

/**
 * 行列をあらわす基底クラスです。M はこのクラス自身、T は右からかける正方行列、C は列ベクトル、V は右からかけるベクトルです。
 * 二引数の演算は結果を result に格納して返し、一引数の演算は新しいインスタンスを返します。
 */
public abstract class Matrix<M extends Matrix<M, T, C, V>, T extends SquareMatrix<T, V>, C, V> implements Cloneable {

	protected Matrix() {

	}

	protected abstract M create();

	protected abstract C createVector();

	public abstract int getNumberOfRows();

	public abstract int getNumberOfColumns();

	public abstract C getColumn(int columnIndex, C result);

	public abstract void setColumn(int columnIndex, C column);

	/**
	 * この行列の各成分を行ごとに配列に格納します（添字は 行×列数＋列）。
	 */
	public abstract double[] getElements(double[] elements);

	public abstract void setElements(double[] elements);

	public abstract C multiply(V vector, C result);

	// The bodies below work on the row-major element arrays; Matrix3x3 and Matrix3x4 override
	// them with element-by-element code.

	public double get(int rowIndex, int columnIndex) throws IndexOutOfBoundsException {
		// Copies every element to read a single one, after index has rejected positions outside
		// the shape.
		return getElements()[index(rowIndex, columnIndex)];
	}

	public void set(int rowIndex, int columnIndex, double value) throws IndexOutOfBoundsException {
		// This is a read-modify-write of the whole array: the single change only takes effect
		// through setElements.
		double[] elements = getElements();
		elements[index(rowIndex, columnIndex)] = value;
		setElements(elements);
	}

	public M add(M number, M result) {
		double[] a = getElements();
		double[] b = number.getElements();
		for (int i = 0; i < a.length; i++) {
			a[i] += b[i];
		}
		result.setElements(a);
		return result;
	}

	public M subtract(M number, M result) {
		double[] a = getElements();
		double[] b = number.getElements();
		for (int i = 0; i < a.length; i++) {
			a[i] -= b[i];
		}
		result.setElements(a);
		return result;
	}

	public M multiply(double number, M result) {
		double[] a = getElements();
		for (int i = 0; i < a.length; i++) {
			a[i] *= number;
		}
		result.setElements(a);
		return result;
	}

	/**
	 * この行列に右からtimesをかけた積をresultに格納します。resultはこの行列やtimesと同じでもかまいません。
	 */
	public M multiply(T times, M result) {
		int rows = getNumberOfRows();
		int columns = getNumberOfColumns();
		double[] a = getElements();
		double[] b = times.getElements();
		double[] product = new double[rows * columns];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				// k runs to the column count because times is square with that many rows and
				// columns; entry (r, c) is row r of this matrix times column c of times.
				for (int k = 0; k < columns; k++) {
					product[r * columns + c] += a[r * columns + k] * b[k * columns + c];
				}
			}
		}
		result.setElements(product);
		return result;
	}

	public M copy(M result) {
		result.setElements(getElements());
		return result;
	}

	public boolean nearlyEquals(M number, double epsilon) {
		double[] a = getElements();
		double[] b = number.getElements();
		// An element matches when it is exactly equal or within epsilon; a NaN element fails both
		// tests, so any NaN makes the result false, while equal infinities pass through ==.
		for (int i = 0; i < a.length; i++) {
			if (!Utils.nearlyEquals(a[i], b[i], epsilon)) return false;
		}
		return true;
	}

	public boolean containsNaNElement() {
		for (double e : getElements()) {
			if (Double.isNaN(e)) return true;
		}
		return false;
	}

	public boolean containsInfiniteElement() {
		for (double e : getElements()) {
			if (Double.isInfinite(e)) return true;
		}
		return false;
	}

	private int index(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= getNumberOfRows() || columnIndex < 0 || columnIndex >= getNumberOfColumns()) {
			throw createIndexOutOfBoundsException(rowIndex, columnIndex);
		}
		// This is the row-major position: in a 4-column matrix, (1, 2) maps to 1 × 4 + 2 = 6.
		return rowIndex * getNumberOfColumns() + columnIndex;
	}

	/**
	 * この行列の各成分を行ごとに並べた新しい配列を返します。
	 */
	public double[] getElements() {
		return getElements(new double[getNumberOfRows() * getNumberOfColumns()]);
	}

	/**
	 * この行列とnumberの積を返します。
	 */
	public M multiply(double number) {
		return multiply(number, create());
	}

	/**
	 * この行列に右からtimesをかけた積を返します。
	 */
	@SuppressWarnings("unchecked")
	public M multiply(SquareMatrix<T, V> times) {
		return multiply((T) times, create());
	}

	/**
	 * この行列に列ベクトルvectorをかけた積を返します。
	 */
	public C multiply(V vector) {
		return multiply(vector, createVector());
	}

	/**
	 * この行列のコピーを返します。
	 */
	@Override
	public M clone() {
		return copy(create());
	}

	protected static IndexOutOfBoundsException createIndexOutOfBoundsException(int rowIndex, int columnIndex) {
		return new IndexOutOfBoundsException("(" + rowIndex + ", " + columnIndex + ")");
	}
}
