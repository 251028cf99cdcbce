/*
 * Represents a 4x4 matrix as sixteen public fields in row order and implements homogeneous
 * transforms built on Matrix3x3. Every factory places a 3x3 linear part in the upper left, a
 * translation in the fourth column and 0, 0, 0, 1 in the bottom row. The determinant and the
 * inverse come from cofactors, each the signed determinant of a Matrix3x3 minor.
 * interpolateTransformation3 splits both matrices into their 3x3 part and translation, blends each
 * separately and reassembles them with getTransformation3.
 */
package jp.torrerix.math;

/**
 * 4x4の正方行列をあらわすクラスです。列ベクトルにかける同次変換として使い、平行移動は4列目にあります。
 */
public class Matrix4x4 extends SquareMatrix<Matrix4x4, Vector4> {

	public static final int NUMBER_OF_ROWS = 4;
	public static final int NUMBER_OF_COLUMNS = 4;

	public double e11, e12, e13, e14;
	public double e21, e22, e23, e24;
	public double e31, e32, e33, e34;
	public double e41, e42, e43, e44;

	public Matrix4x4() {

	}

	/**
	 * 成分を行ごとに指定してインスタンスを生成します。
	 */
	public Matrix4x4(double e11, double e12, double e13, double e14,
			double e21, double e22, double e23, double e24,
			double e31, double e32, double e33, double e34,
			double e41, double e42, double e43, double e44) {
		// The row-ordered arguments are routed through setElements, so the field order matches
		// getElements.
		setElements(new double[] { e11, e12, e13, e14, e21, e22, e23, e24, e31, e32, e33, e34, e41, e42, e43, e44 });
	}

	/**
	 * 行ごとに並べた16個の成分からインスタンスを生成します。
	 */
	public Matrix4x4(double[] elements) {
		setElements(elements);
	}

	@Override
	protected Matrix4x4 create() {
		return new Matrix4x4();
	}

	@Override
	protected Vector4 createVector() {
		return new Vector4();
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
	public Vector4 getColumn(int columnIndex, Vector4 result) {
		if (columnIndex < 0 || columnIndex >= NUMBER_OF_COLUMNS) {
			throw new IndexOutOfBoundsException();
		}
		result.x = get(0, columnIndex);
		result.y = get(1, columnIndex);
		result.z = get(2, columnIndex);
		result.w = get(3, columnIndex);
		return result;
	}

	@Override
	public void setColumn(int columnIndex, Vector4 column) {
		if (columnIndex < 0 || columnIndex >= NUMBER_OF_COLUMNS) {
			throw new IndexOutOfBoundsException();
		}
		set(0, columnIndex, column.x);
		set(1, columnIndex, column.y);
		set(2, columnIndex, column.z);
		set(3, columnIndex, column.w);
	}

	@Override
	public double[] getElements(double[] elements) {
		elements[0] = this.e11;
		elements[1] = this.e12;
		elements[2] = this.e13;
		elements[3] = this.e14;
		elements[4] = this.e21;
		elements[5] = this.e22;
		elements[6] = this.e23;
		elements[7] = this.e24;
		elements[8] = this.e31;
		elements[9] = this.e32;
		elements[10] = this.e33;
		elements[11] = this.e34;
		elements[12] = this.e41;
		elements[13] = this.e42;
		elements[14] = this.e43;
		elements[15] = this.e44;
		return elements;
	}

	@Override
	public void setElements(double[] elements) {
		this.e11 = elements[0];
		this.e12 = elements[1];
		this.e13 = elements[2];
		this.e14 = elements[3];
		this.e21 = elements[4];
		this.e22 = elements[5];
		this.e23 = elements[6];
		this.e24 = elements[7];
		this.e31 = elements[8];
		this.e32 = elements[9];
		this.e33 = elements[10];
		this.e34 = elements[11];
		this.e41 = elements[12];
		this.e42 = elements[13];
		this.e43 = elements[14];
		this.e44 = elements[15];
	}

	@Override
	public Vector4 multiply(Vector4 column, Vector4 result) {
		// All four sums use the original column before result is written, so result may be column
		// itself; with w = 1 the fourth-column translation is added, and with w = 0 it is not.
		double x = this.e11 * column.x + this.e12 * column.y + this.e13 * column.z + this.e14 * column.w;
		double y = this.e21 * column.x + this.e22 * column.y + this.e23 * column.z + this.e24 * column.w;
		double z = this.e31 * column.x + this.e32 * column.y + this.e33 * column.z + this.e34 * column.w;
		double w = this.e41 * column.x + this.e42 * column.y + this.e43 * column.z + this.e44 * column.w;
		result.x = x;
		result.y = y;
		result.z = z;
		result.w = w;
		return result;
	}

	/**
	 * 行列式を1行目についての余因子展開で求めます。
	 */
	@Override
	public double getDeterminant() {
		double[] elements = getElements();
		double determinant = 0.0;
		for (int column = 0; column < NUMBER_OF_COLUMNS; column++) {
			// Expands along the first row, where elements[column] is e11 to e14, each multiplied
			// by its signed cofactor.
			determinant += elements[column] * getCofactor(elements, 0, column);
		}
		return determinant;
	}

	/**
	 * 余因子行列を行列式で割って逆行列をresultに格納します。行列式が0の場合は成分が無限またはNaNになります。
	 */
	@Override
	protected Matrix4x4 invertWithDeterminant(double determinant, Matrix4x4 result) {
		double[] elements = getElements();
		double[] adjugate = new double[16];
		for (int row = 0; row < NUMBER_OF_ROWS; row++) {
			for (int column = 0; column < NUMBER_OF_COLUMNS; column++) {
				// Writing cofactor (row, column) at column × 4 + row stores the transpose, which
				// is the adjugate; cofactor (0, 1), for example, lands at index 4, row 1 column 0.
				adjugate[column * 4 + row] = getCofactor(elements, row, column);
			}
		}
		result.setElements(adjugate);
		// Scaling result into itself works because multiply copies the elements before calling
		// setElements.
		return result.multiply(1.0 / determinant, result);
	}

	private static double getCofactor(double[] elements, int row, int column) {
		double[] minor = new double[9];
		int i = 0;
		for (int r = 0; r < NUMBER_OF_ROWS; r++) {
			for (int c = 0; c < NUMBER_OF_COLUMNS; c++) {
				// Keeps the nine entries outside the removed row and column, still in row order:
				// for row 0 and column 1 they are rows 1 to 3 at columns 0, 2 and 3.
				if (r != row && c != column) {
					minor[i++] = elements[r * 4 + c];
				}
			}
		}
		// The checkerboard sign is +1 when row + column is even and −1 when it is odd, so cofactor
		// (0, 1) is negated.
		return ((row + column) % 2 == 0 ? 1.0 : -1.0) * new Matrix3x3(minor).getDeterminant();
	}

	/**
	 * 左上の3x3成分を取り出します。
	 */
	public Matrix3x3 extract3x3() {
		return new Matrix3x3(this.e11, this.e12, this.e13, this.e21, this.e22, this.e23, this.e31, this.e32, this.e33);
	}

	/**
	 * 平行移動成分（4列目の上3成分）を取り出します。
	 */
	public Vector3 extractTranslation3() {
		return new Vector3(this.e14, this.e24, this.e34);
	}

	/**
	 * 新しい単位行列を返します。
	 */
	public static Matrix4x4 getIdentity() {
		return getTransformation3(Matrix3x3.getIdentity());
	}

	public static Matrix4x4 getTranslation3(Vector3 translation) {
		return getTransformation3(Matrix3x3.getIdentity(), translation);
	}

	public static Matrix4x4 getScaling3(Vector3 scaling) {
		return getTransformation3(Matrix3x3.getScaling(scaling));
	}

	/**
	 * axisのまわりにangleラジアン回転する行列を作成します。
	 *
	 * @throws IllegalDirectionVectorException axisがゼロベクトルの場合
	 */
	public static Matrix4x4 getRotation3(double angle, Vector3 axis) throws IllegalDirectionVectorException {
		try {
			// The package's checked IllegalArgumentException from Matrix3x3.getRotation is
			// rewrapped, so callers see only the direction-vector exception.
			return getTransformation3(Matrix3x3.getRotation(angle, axis));
		} catch (IllegalArgumentException e) {
			throw new IllegalDirectionVectorException(e);
		}
	}

	public static Matrix4x4 getTransformation3(Matrix3x3 linear) {
		return getTransformation3(linear, new Vector3());
	}

	/**
	 * 線形変換linearのあとにtranslationだけ平行移動する変換行列を作成します。
	 */
	public static Matrix4x4 getTransformation3(Matrix3x3 linear, Vector3 translation) {
		// The bottom row 0, 0, 0, 1 keeps w unchanged: with an identity linear part and
		// translation (1, 2, 3), the point (0, 0, 0, 1) from Vector4.getFrom3 maps to (1, 2, 3,
		// 1).
		return new Matrix4x4(linear.e11, linear.e12, linear.e13, translation.x,
				linear.e21, linear.e22, linear.e23, translation.y,
				linear.e31, linear.e32, linear.e33, translation.z,
				0.0, 0.0, 0.0, 1.0);
	}

	/**
	 * 2つの変換を補間します。回転と拡大縮小はMatrix3x3.interpolateRotationScalingsで、平行移動は線形に補間します。
	 * tが0ならfrom、1ならtoになります。
	 */
	public static Matrix4x4 interpolateTransformation3(Matrix4x4 from, Matrix4x4 to, double t, double threshold) {
		Matrix3x3 linear = Matrix3x3.interpolateRotationScalings(from.extract3x3(), to.extract3x3(), t, threshold);
		// This is a plain linear blend: from (0, 0, 0), to (4, 0, 0) and t = 0.25 give (1, 0, 0);
		// threshold goes only to the 3x3 interpolation.
		Vector3 translation = from.extractTranslation3().multiply(1.0 - t).add(to.extractTranslation3().multiply(t));
		return getTransformation3(linear, translation);
	}
}
