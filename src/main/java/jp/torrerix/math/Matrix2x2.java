/*
 * Stores a 2x2 matrix in four public fields named by row then column. It maps them to the
 * row-major array in that order for the inherited arithmetic, and adds its own vector product,
 * determinant, closed-form inverse and rotation factory.
 */
package jp.torrerix.math;

/**
 * 2x2の正方行列をあらわすクラスです。
 */
public class Matrix2x2 extends SquareMatrix<Matrix2x2, Vector2> {

	public static final int NUMBER_OF_ROWS = 2;
	public static final int NUMBER_OF_COLUMNS = 2;

	public double e11;
	public double e12;
	public double e21;
	public double e22;

	public Matrix2x2() {

	}

	public Matrix2x2(double e11, double e12, double e21, double e22) {
		this.e11 = e11;
		this.e12 = e12;
		this.e21 = e21;
		this.e22 = e22;
	}

	@Override
	protected Matrix2x2 create() {
		return new Matrix2x2();
	}

	@Override
	protected Vector2 createVector() {
		return new Vector2();
	}

	@Override
	public int getNumberOfRows() {
		return NUMBER_OF_ROWS;
	}

	@Override
	public int getNumberOfColumns() {
		return NUMBER_OF_COLUMNS;
	}

	@Override
	public Vector2 getColumn(int columnIndex, Vector2 result) {
		// The column is checked here as well as in get, so a bad column fails before result is
		// touched.
		if (columnIndex < 0 || columnIndex >= NUMBER_OF_COLUMNS) {
			throw new IndexOutOfBoundsException();
		}
		result.x = get(0, columnIndex);
		result.y = get(1, columnIndex);
		return result;
	}

	@Override
	public void setColumn(int columnIndex, Vector2 column) {
		if (columnIndex < 0 || columnIndex >= NUMBER_OF_COLUMNS) {
			throw new IndexOutOfBoundsException();
		}
		set(0, columnIndex, column.x);
		set(1, columnIndex, column.y);
	}

	@Override
	public double[] getElements(double[] elements) {
		elements[0] = this.e11;
		elements[1] = this.e12;
		elements[2] = this.e21;
		elements[3] = this.e22;
		return elements;
	}

	@Override
	public void setElements(double[] elements) {
		this.e11 = elements[0];
		this.e12 = elements[1];
		this.e21 = elements[2];
		this.e22 = elements[3];
	}

	@Override
	public Vector2 multiply(Vector2 column, Vector2 result) {
		// Both components are computed into locals before result is written, so result may be the
		// same object as column.
		double x = this.e11 * column.x + this.e12 * column.y;
		double y = this.e21 * column.x + this.e22 * column.y;
		result.x = x;
		result.y = y;
		return result;
	}

	@Override
	public double getDeterminant() {
		return this.e11 * this.e22 - this.e12 * this.e21;
	}

	@Override
	protected Matrix2x2 invertWithDeterminant(double determinant, Matrix2x2 result) {
		// Swapping the diagonal and negating the off-diagonal gives the adjugate, which is then
		// scaled by 1/determinant: diag(2, 4) has determinant 8 and gives diag(0.5, 0.25). A zero
		// determinant gives infinite or NaN entries.
		result.setElements(new double[] { this.e22, -this.e12, -this.e21, this.e11 });
		return result.multiply(1.0 / determinant, result);
	}

	public static Matrix2x2 getIdentity() {
		return new Matrix2x2(1.0, 0.0, 0.0, 1.0);
	}

	/**
	 * 回転行列 [cos −sin; sin cos] を作成します。
	 *
	 * @param angle ラジアンで表される回転角度
	 */
	public static Matrix2x2 getRotation(double angle) {
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		return new Matrix2x2(cos, -sin, sin, cos);
	}
}
