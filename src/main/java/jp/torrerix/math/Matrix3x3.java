/*
 * A mutable 3x3 matrix of doubles held in nine public fields, named eRC with row and column
 * counted from 1, and plugged into the generic SquareMatrix with Vector3 as its vector type.
 * Arithmetic, copy, transpose and factory methods write into a caller-supplied result and return
 * it, and convenience overloads allocate that result. Methods that would read an input after
 * writing it check whether result is that input and compute into locals first. Rotation helpers
 * recover an axis and angle and blend rotations by applying a fraction of the rotation difference
 * to the start matrix. Other static builders produce identity, zero, 3D rotation and scaling, and
 * 2D homogeneous transforms.
 */
package jp.torrerix.math;

/**
 * 3x3の正方行列をあらわすクラスです。
 */
public class Matrix3x3 extends SquareMatrix<Matrix3x3, Vector3> {

	public static final int NUMBER_OF_ROWS = 3;
	public static final int NUMBER_OF_COLUMNS = 3;

	private static final long serialVersionUID = 1L;

	/**
	 * この行列の0行0列目の成分(1, 1)です。
	 */
	public double e11;

	/**
	 * この行列の0行1列目の成分(1, 2)です。
	 */
	public double e12;

	/**
	 * この行列の0行2列目の成分(1, 3)です。
	 */
	public double e13;

	/**
	 * この行列の1行0列目の成分(2, 1)です。
	 */
	public double e21;

	/**
	 * この行列の1行1列目の成分(2, 2)です。
	 */
	public double e22;

	/**
	 * この行列の1行2列目の成分(2, 3)です。
	 */
	public double e23;

	/**
	 * この行列の2行0列目の成分(3, 1)です。
	 */
	public double e31;

	/**
	 * この行列の2行1列目の成分(3, 2)です。
	 */
	public double e32;

	/**
	 * この行列の2行2列目の成分(3, 3)です。
	 */
	public double e33;


	/**
	 * インスタンスを生成します。
	 */
	public Matrix3x3() {

	}

	/**
	 * Copies each of source's nine fields into the new instance via source.copy(this); a null
	 * source throws NullPointerException at that call.
	 */
	public Matrix3x3(Matrix3x3 source) {
		source.copy(this);
	}

	/**
	 * インスタンスを生成します。
	 */
	public Matrix3x3(double e11, double e12, double e13,
			double e21, double e22, double e23,
			double e31, double e32, double e33) {
		this.e11 = e11;
		this.e12 = e12;
		this.e13 = e13;

		this.e21 = e21;
		this.e22 = e22;
		this.e23 = e23;

		this.e31 = e31;
		this.e32 = e32;
		this.e33 = e33;
	}

	/**
	 * Reads es in row-major order through setElements: es[0..2] fill the first row, es[3..5] the
	 * second and es[6..8] the third.
	 */
	public Matrix3x3(double[] es) {
		setElements(es);
	}


	@Override
	protected Matrix3x3 create() {
		// A new instance keeps Java's default 0.0 in every field, so the base class receives a
		// zero matrix of this type.
		return new Matrix3x3();
	}

	@Override
	protected Vector3 createVector() {
		// Returns a fresh vector of the type this matrix multiplies.
		return new Vector3();
	}


    @Override
	public double get(int rowIndex, int columnIndex) throws IndexOutOfBoundsException {
		// Dispatches first on the zero-based row, then on the column, so (1, 2) returns e23. An
		// out-of-range row or column at either level throws the exception built by
		// createIndexOutOfBoundsException.
		switch (rowIndex) {
		case 0:
			switch (columnIndex) {
			case 0:
				return this.e11;
			case 1:
				return this.e12;
			case 2:
				return this.e13;
			default:
				throw createIndexOutOfBoundsException(rowIndex, columnIndex);
			}
		case 1:
			switch (columnIndex) {
			case 0:
				return this.e21;
			case 1:
				return this.e22;
			case 2:
				return this.e23;
			default:
				throw createIndexOutOfBoundsException(rowIndex, columnIndex);
			}
		case 2:
			switch (columnIndex) {
			case 0:
				return this.e31;
			case 1:
				return this.e32;
			case 2:
				return this.e33;
			default:
				throw createIndexOutOfBoundsException(rowIndex, columnIndex);
			}
		default:
			throw createIndexOutOfBoundsException(rowIndex, columnIndex);
		}
	}

	@Override
	public void set(int rowIndex, int columnIndex, double value) throws IndexOutOfBoundsException {
		// Mirrors get: the same two-level switch selects the field, and each valid case returns
		// right after its write. Any other index throws without changing the matrix.
		switch (rowIndex) {
		case 0:
			switch (columnIndex) {
			case 0:
				this.e11 = value;
				return;
			case 1:
				this.e12 = value;
				return;
			case 2:
				this.e13 = value;
				return;
			default:
				throw createIndexOutOfBoundsException(rowIndex, columnIndex);
			}
		case 1:
			switch (columnIndex) {
			case 0:
				this.e21 = value;
				return;
			case 1:
				this.e22 = value;
				return;
			case 2:
				this.e23 = value;
				return;
			default:
				throw createIndexOutOfBoundsException(rowIndex, columnIndex);
			}
		case 2:
			switch (columnIndex) {
			case 0:
				this.e31 = value;
				return;
			case 1:
				this.e32 = value;
				return;
			case 2:
				this.e33 = value;
				return;
			default:
				throw createIndexOutOfBoundsException(rowIndex, columnIndex);
			}
		default:
			throw createIndexOutOfBoundsException(rowIndex, columnIndex);
		}
	}

	@Override
	public Vector3 getColumn(int columnIndex, Vector3 result) {
		// Column j fills x, y and z from rows 0, 1 and 2, so column 1 gives (e12, e22, e32). The
		// passed vector is overwritten and returned. Indices outside 0..2 throw a plain
		// IndexOutOfBoundsException with no message.
		switch (columnIndex) {
		case 0:
			result.x = this.e11;
			result.y = this.e21;
			result.z = this.e31;
			return result;
		case 1:
			result.x = this.e12;
			result.y = this.e22;
			result.z = this.e32;
			return result;
		case 2:
			result.x = this.e13;
			result.y = this.e23;
			result.z = this.e33;
			return result;
		default:
			throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public void setColumn(int columnIndex, Vector3 column) {
		// Inverse of getColumn: x, y and z go into rows 0, 1 and 2 of the chosen column, and the
		// other columns are untouched. A bad index throws before any write.
		switch (columnIndex) {
		case 0:
			this.e11 = column.x;
			this.e21 = column.y;
			this.e31 = column.z;
			return;
		case 1:
			this.e12 = column.x;
			this.e22 = column.y;
			this.e32 = column.z;
			return;
		case 2:
			this.e13 = column.x;
			this.e23 = column.y;
			this.e33 = column.z;
			return;
		default:
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * この行列の各成分を成分ごとに配列に格納します。
	 *
	 * @param elements この行列の各成分を格納する配列
	 * @return この行列の各成分を格納した配列
	 * @throws NullPointerException elementsがnull
	 */
	@Override
	public double[] getElements(double[] elements) {
		// Uses the same row-major layout that setElements and the array constructor read, so
		// passing this array back reproduces the matrix. Only indices 0..8 are written: a longer
		// array keeps its remaining entries, and a shorter one throws partway through.
		elements[0] = this.e11;
		elements[1] = this.e12;
		elements[2] = this.e13;

		elements[3] = this.e21;
		elements[4] = this.e22;
		elements[5] = this.e23;

		elements[6] = this.e31;
		elements[7] = this.e32;
		elements[8] = this.e33;
		return elements;
	}

	/**
	 * この行列の各成分が成分ごとに格納された配列からこの行列の各成分を設定します。
	 *
	 * @param elements この行列の各成分が格納された配列
	 * @throws NullPointerException elementsがnull
	 * @throws IndexOutOfBoundsException elementsとgetNumberOfRows()×getNumberOfColumns()の値が合わない場合
	 */
	@Override
	public void setElements(double[] elements) {
		// Fields are set one at a time. An array of length 5 therefore sets e11 through e22 and
		// then throws at index 5, leaving e23 and the third row as they were.
		this.e11 = elements[0];
		this.e12 = elements[1];
		this.e13 = elements[2];

		this.e21 = elements[3];
		this.e22 = elements[4];
		this.e23 = elements[5];

		this.e31 = elements[6];
		this.e32 = elements[7];
		this.e33 = elements[8];
	}


	/**
	 * この行列とnumberの和をresultに格納します。
	 *
	 * @param number 加算する行列
	 * @return この行列とnumberの和
	 */
	@Override
	public Matrix3x3 add(Matrix3x3 number, Matrix3x3 result) {
		// Element-wise sum. Each entry of result depends only on the same entry of both inputs, so
		// result may be this or number without temporaries.
		result.e11 = this.e11 + number.e11;
		result.e12 = this.e12 + number.e12;
		result.e13 = this.e13 + number.e13;

		result.e21 = this.e21 + number.e21;
		result.e22 = this.e22 + number.e22;
		result.e23 = this.e23 + number.e23;

		result.e31 = this.e31 + number.e31;
		result.e32 = this.e32 + number.e32;
		result.e33 = this.e33 + number.e33;
		return result;
	}

	/**
	 * この行列とnumberの差をresultに格納します。
	 *
	 * @param number 減算する行列
	 * @return この行列とnumberの差
	 */
	@Override
	public Matrix3x3 subtract(Matrix3x3 number, Matrix3x3 result) {
		// Element-wise difference with the same per-entry independence, so result may alias either
		// input.
		result.e11 = this.e11 - number.e11;
		result.e12 = this.e12 - number.e12;
		result.e13 = this.e13 - number.e13;

		result.e21 = this.e21 - number.e21;
		result.e22 = this.e22 - number.e22;
		result.e23 = this.e23 - number.e23;

		result.e31 = this.e31 - number.e31;
		result.e32 = this.e32 - number.e32;
		result.e33 = this.e33 - number.e33;
		return result;
	}

	/**
	 * この行列のスカラー倍をresultに格納します。
	 *
	 * @param number かける数
	 * @return この行列のスカラー倍
	 */
	@Override
	public Matrix3x3 multiply(double number, Matrix3x3 result) {
		// Each entry is scaled on its own, so scaling in place with result == this is valid;
		// invertWithDeterminant depends on this.
		result.e11 = this.e11 * number;
		result.e12 = this.e12 * number;
		result.e13 = this.e13 * number;

		result.e21 = this.e21 * number;
		result.e22 = this.e22 * number;
		result.e23 = this.e23 * number;

		result.e31 = this.e31 * number;
		result.e32 = this.e32 * number;
		result.e33 = this.e33 * number;
		return result;
	}

	/**
	 * この行列とtimesの積をresultに格納します。
	 *
	 * @param times かける行列
	 * @return この行列とtimesの積
	 */
	@Override
	public Matrix3x3 multiply(Matrix3x3 times, Matrix3x3 result) {
		// Each product entry reads a whole row of this and a whole column of times. Writing into
		// result while it is one of them would corrupt later entries: after result.e11 changed,
		// the sum for e12 would use the new e11. This branch therefore computes all nine sums into
		// locals before any field of result changes.
		if (result == this || result == times) {
			double e11;
			double e12;
			double e13;
			double e21;
			double e22;
			double e23;
			double e31;
			double e32;
			double e33;
			double t11 = times.e11;
			double t12 = times.e12;
			double t13 = times.e13;
			double t21 = times.e21;
			double t22 = times.e22;
			double t23 = times.e23;
			double t31 = times.e31;
			double t32 = times.e32;
			double t33 = times.e33;
			e11 = this.e11 * t11 + this.e12 * t21 + this.e13 * t31;
			e12 = this.e11 * t12 + this.e12 * t22 + this.e13 * t32;
			e13 = this.e11 * t13 + this.e12 * t23 + this.e13 * t33;
			e21 = this.e21 * t11 + this.e22 * t21 + this.e23 * t31;
			e22 = this.e21 * t12 + this.e22 * t22 + this.e23 * t32;
			e23 = this.e21 * t13 + this.e22 * t23 + this.e23 * t33;
			e31 = this.e31 * t11 + this.e32 * t21 + this.e33 * t31;
			e32 = this.e31 * t12 + this.e32 * t22 + this.e33 * t32;
			e33 = this.e31 * t13 + this.e32 * t23 + this.e33 * t33;
			result.e11 = e11;
			result.e12 = e12;
			result.e13 = e13;
			result.e21 = e21;
			result.e22 = e22;
			result.e23 = e23;
			result.e31 = e31;
			result.e32 = e32;
			result.e33 = e33;
		} else {
			// With result distinct from both inputs, entry (i, j) is written directly as row i of
			// this dotted with column j of times. For example, e12 = e11·t12 + e12·t22 + e13·t32.
			result.e11 = this.e11 * times.e11 + this.e12 * times.e21 + this.e13 * times.e31;
			result.e12 = this.e11 * times.e12 + this.e12 * times.e22 + this.e13 * times.e32;
			result.e13 = this.e11 * times.e13 + this.e12 * times.e23 + this.e13 * times.e33;

			result.e21 = this.e21 * times.e11 + this.e22 * times.e21 + this.e23 * times.e31;
			result.e22 = this.e21 * times.e12 + this.e22 * times.e22 + this.e23 * times.e32;
			result.e23 = this.e21 * times.e13 + this.e22 * times.e23 + this.e23 * times.e33;

			result.e31 = this.e31 * times.e11 + this.e32 * times.e21 + this.e33 * times.e31;
			result.e32 = this.e31 * times.e12 + this.e32 * times.e22 + this.e33 * times.e32;
			result.e33 = this.e31 * times.e13 + this.e32 * times.e23 + this.e33 * times.e33;
		}
		return result;
	}

	/**
	 * Allocates a new Matrix3x4 holding this 3x3 matrix times the 3x4 matrix times.
	 */
	public Matrix3x4 multiply(Matrix3x4 times) {
		return multiply(times, new Matrix3x4());
	}

	public Matrix3x4 multiply(Matrix3x4 times, Matrix3x4 result) {
		// This matrix is read into locals. Since result is a Matrix3x4 it can never be this, so
		// only aliasing with times needs separate handling below.
		double e11 = this.e11;
		double e12 = this.e12;
		double e13 = this.e13;

		double e21 = this.e21;
		double e22 = this.e22;
		double e23 = this.e23;

		double e31 = this.e31;
		double e32 = this.e32;
		double e33 = this.e33;

		// When result is times, all twelve entries are computed first because each reads a full
		// column of times. The fourth column (e14, e24, e34) is multiplied by this matrix like the
		// other three, so a translation column is transformed along with the rest.
		if (result == times) {
			double resultE11 = e11 * times.e11 + e12 * times.e21 + e13 * times.e31;
			double resultE12 = e11 * times.e12 + e12 * times.e22 + e13 * times.e32;
			double resultE13 = e11 * times.e13 + e12 * times.e23 + e13 * times.e33;
			double resultE14 = e11 * times.e14 + e12 * times.e24 + e13 * times.e34;

			double resultE21 = e21 * times.e11 + e22 * times.e21 + e23 * times.e31;
			double resultE22 = e21 * times.e12 + e22 * times.e22 + e23 * times.e32;
			double resultE23 = e21 * times.e13 + e22 * times.e23 + e23 * times.e33;
			double resultE24 = e21 * times.e14 + e22 * times.e24 + e23 * times.e34;

			double resultE31 = e31 * times.e11 + e32 * times.e21 + e33 * times.e31;
			double resultE32 = e31 * times.e12 + e32 * times.e22 + e33 * times.e32;
			double resultE33 = e31 * times.e13 + e32 * times.e23 + e33 * times.e33;
			double resultE34 = e31 * times.e14 + e32 * times.e24 + e33 * times.e34;

			result.e11 = resultE11;
			result.e12 = resultE12;
			result.e13 = resultE13;
			result.e14 = resultE14;

			result.e21 = resultE21;
			result.e22 = resultE22;
			result.e23 = resultE23;
			result.e24 = resultE24;

			result.e31 = resultE31;
			result.e32 = resultE32;
			result.e33 = resultE33;
			result.e34 = resultE34;
		} else {
			result.e11 = this.e11 * times.e11 + this.e12 * times.e21 + this.e13 * times.e31;
			result.e12 = this.e11 * times.e12 + this.e12 * times.e22 + this.e13 * times.e32;
			result.e13 = this.e11 * times.e13 + this.e12 * times.e23 + this.e13 * times.e33;
			result.e14 = this.e11 * times.e14 + this.e12 * times.e24 + this.e13 * times.e34;

			result.e21 = this.e21 * times.e11 + this.e22 * times.e21 + this.e23 * times.e31;
			result.e22 = this.e21 * times.e12 + this.e22 * times.e22 + this.e23 * times.e32;
			result.e23 = this.e21 * times.e13 + this.e22 * times.e23 + this.e23 * times.e33;
			result.e24 = this.e21 * times.e14 + this.e22 * times.e24 + this.e23 * times.e34;

			result.e31 = this.e31 * times.e11 + this.e32 * times.e21 + this.e33 * times.e31;
			result.e32 = this.e31 * times.e12 + this.e32 * times.e22 + this.e33 * times.e32;
			result.e33 = this.e31 * times.e13 + this.e32 * times.e23 + this.e33 * times.e33;
			result.e34 = this.e31 * times.e14 + this.e32 * times.e24 + this.e33 * times.e34;
		}
		return result;
	}

	@Override
	public Vector3 multiply(Vector3 row, Vector3 result) {
		//ベクトルが行ベクトルの場合に右からかけると行ベクトルがこの行列の列ベクトルで内積され、
		//ベクトルが列ベクトルの場合に左からかけると列ベクトルがこの行列の行ベクトルで内積される
		//ドットしてドットされるのでこのメソッドの計算式は同じ

		if (result == row) {
			// When result is the input vector, all three components are computed from the old x, y
			// and z before any write. Writing result.x first would feed the new x into y and z.
			double x = this.e11 * row.x + this.e12 * row.y + this.e13 * row.z;
			double y = this.e21 * row.x + this.e22 * row.y + this.e23 * row.z;
			double z = this.e31 * row.x + this.e32 * row.y + this.e33 * row.z;
			result.x = x;
			result.y = y;
			result.z = z;
		} else {
			// Each output component is one row of the matrix dotted with the input, so the
			// identity returns the input unchanged.
			result.x = this.e11 * row.x + this.e12 * row.y + this.e13 * row.z;
			result.y = this.e21 * row.x + this.e22 * row.y + this.e23 * row.z;
			result.z = this.e31 * row.x + this.e32 * row.y + this.e33 * row.z;
		}
		return result;
	}


	/**
	 * Returns a matrix representing the difference of rotations.
	 */
	public static Matrix3x3 getRotationDifference(Matrix3x3 from, Matrix3x3 to) {
		return getRotationDifference(from, to, new Matrix3x3());
	}

	/**
	 * Returns a matrix representing the difference of rotations.
	 */
	public static Matrix3x3 getRotationDifference(Matrix3x3 from, Matrix3x3 to, Matrix3x3 result) {
		// Computes from · transpose(to). The transpose is stored into result first, then multiply
		// is called with result as its times argument, and its aliasing branch copies that
		// transpose into locals before overwriting result. For rotations the transpose is the
		// inverse, so left-multiplying to by this result gives from.
		return from.multiply(to.transpose(result), result);
	}

	/**
	 * Interpolates between two rotations.
	 */
	public static Matrix3x3 interpolateRotations(Matrix3x3 from, Matrix3x3 to, double t) {
		return interpolateRotations(from, to, t, new Matrix3x3());
	}

	/**
	 * Interpolates between two rotations.
	 */
	public static Matrix3x3 interpolateRotations(Matrix3x3 from, Matrix3x3 to, double t, Matrix3x3 result) {
		// Forwards with threshold 0.0 to the five-argument form.
		return interpolateRotations(from, to, t, 0.0, result);
	}

	/**
	 * Interpolates between two rotations.
	 */
	public static Matrix3x3 interpolateRotations(Matrix3x3 from, Matrix3x3 to, double t, double threshold) {
		return interpolateRotations(from, to, t, threshold, new Matrix3x3());
	}

	/**
	 * Interpolates between two rotations.
	 */
	public static Matrix3x3 interpolateRotations(Matrix3x3 from, Matrix3x3 to, double t, double threshold, Matrix3x3 result) {
		// Arguments are passed as (to, from), so difference = to · fromᵀ and difference · from =
		// to when from is a rotation. Scaling its angle by t and applying it to from moves from (t
		// = 0) toward to (t = 1).
		Matrix3x3 difference = getRotationDifference(to, from);
		// The angle comes from the trace and lies between 0 and π; the axis from the next step
		// supplies the direction.
		double angle = difference.getRotationAngle();

		Vector3 axis;
		try {
			// threshold is forwarded to the axis lookup. If that reports NoRotationException, the
			// catch copies to into result and returns it without using t.
			axis = difference.getRotationAxis(threshold);
			// The angle is scaled only after the axis lookup succeeds. For example, a 90-degree
			// difference with t = 0.25 becomes a 22.5-degree rotation about the same axis.
			angle *= t;
		} catch (NoRotationException e) {
			to.copy(result);
			return result;
		}

		try {
			// getRotation writes the partial rotation into result, and multiply with result as
			// this takes its aliasing path, leaving partial · from in result. getRotationAxis
			// yields a normalized vector, the candidate a or its negation, or (1, 0, 0), so the
			// zero-axis IllegalArgumentException is not expected here.
			return getRotation(angle, axis, result).multiply(from, result);
		} catch (IllegalArgumentException e) {
			// never happens
			throw new RuntimeException("Never happens.");
		}
	}

	/**
	 * Interpolates between two rotations and scalings.
	 */
	public static Matrix3x3 interpolateRotationScalings(Matrix3x3 from, Matrix3x3 to, double t) {
		return interpolateRotationScalings(from, to, t, new Matrix3x3());
	}

	/**
	 * Interpolates between two rotations and scalings.
	 */
	public static Matrix3x3 interpolateRotationScalings(Matrix3x3 from, Matrix3x3 to, double t, Matrix3x3 result) {
		// Forwards with threshold 0.0 to the five-argument form.
		return interpolateRotationScalings(from, to, t, 0.0, result);
	}

	/**
	 * Interpolates between two rotations and scalings.
	 */
	public static Matrix3x3 interpolateRotationScalings(Matrix3x3 from, Matrix3x3 to, double t, double threshold) {
		return interpolateRotationScalings(from, to, t, threshold, new Matrix3x3());
	}

	/**
	 * Interpolates between two rotations and scalings.
	 */
	public static Matrix3x3 interpolateRotationScalings(Matrix3x3 from, Matrix3x3 to, double t, double threshold, Matrix3x3 result) {
		// The cube root of the determinant is the uniform scale: s·R with R a rotation has
		// determinant s³, so diag(2, 2, 2) gives fromE = 2.
		double fromE = Math.pow(from.getDeterminant(), 1.0 / 3.0);
        double toE = Math.pow(to.getDeterminant(), 1.0 / 3.0);
        // The target scale is linear in the cube roots: fromE = 1, toE = 2 and t = 0.5 give nE =
        // 1.5.
        double nE = (1.0f - t) * fromE + t * toE;

        // A scale at or below threshold cannot be divided out. If both scales are below it, the result
        // is the zero matrix. If only one is, the other matrix is faded linearly, to by t or from
        // by 1 − t, with no rotation blending.
        if (fromE <= threshold) {
            if (toE <= threshold)
                return getZero(result);
            else
                return to.multiply(t, result);
        } else if (toE <= threshold) {
            return from.multiply(1.0f - t, result);
        }

        // Each input is divided by its own scale, giving determinant det / scale³ = 1. The
        // rotations are then interpolated into result, which is scaled in place by nE through the
        // per-entry scalar multiply.
        return interpolateRotations(from.multiply(1.0f / fromE), to.multiply(1.0f / toE), t, threshold, result).multiply(nE, result);
	}


	/**
	 * この行列が回転行列であるとみなして、その回転軸を求める。
	 *
	 * @return この行列の回転軸
	 */
	public Vector3 getRotationAxis() throws NoRotationException {
		return getRotationAxis(new Vector3());
	}

	/**
	 * この行列が回転行列であるとみなして、その回転軸を求める。
	 *
	 * @return この行列の回転軸
	 */
	public Vector3 getRotationAxis(Vector3 result) throws NoRotationException {
		return getRotationAxis(0.0, result);
	}

	/**
	 * この行列が回転行列であるとみなして、その回転軸を求める。
	 *
	 * @return この行列の回転軸
	 */
	public Vector3 getRotationAxis(double threshold) throws NoRotationException {
		return getRotationAxis(threshold, new Vector3());
	}

	/**
	 * この行列が回転行列であるとみなして、その回転軸を求める。
	 *
	 * @return この行列の回転軸
	 */
	public Vector3 getRotationAxis(double threshold, Vector3 result) throws NoRotationException {
		// For a rotation by θ about unit axis a, the antisymmetric part (e32 − e23, e13 − e31, e21
		// − e12) equals 2·sinθ·a. Normalizing it gives the axis, oriented so that θ is positive.
		double cx = this.e32 - this.e23;
		double cy = this.e13 - this.e31;
		double cz = this.e21 - this.e12;
		Vector3 v = new Vector3(cx, cy, cz);
		double r = v.getSquareLength();
		// A limit of 1.0e-4 on the squared length means |2·sinθ| above 0.01, that is sinθ above
		// 0.005. Near θ = 0 or θ = π this vector vanishes, and the direction is rebuilt from the
		// symmetric part instead.
		if (r > 1.0e-4) {
			return copyTo(v.multiply(1.0 / Math.sqrt(r)), result);
		}

		// 反対称成分が小さい場合は対角成分から軸の各成分の大きさと符号を求める
		double rCos = (this.e11 + this.e22 + this.e33 - 1.0) / 2.0;
		// With R = cosθ·I + (1 − cosθ)·a·aᵀ + sinθ·[a]×, each diagonal entry is cosθ + (1 −
		// cosθ)·ai². So rSin11, rSin22 and rSin33 estimate ax², ay² and az², while rCos12 and
		// rCos23 estimate ax·ay and ay·az. For θ = π about (0, 0, 1), rCos = −1, rSin33 = (1 +
		// 1)/2 = 1 and rSin11 = rSin22 = 0.
		double rSin11 = (this.e11 - rCos) / (1.0 - rCos);
		double rSin22 = (this.e22 - rCos) / (1.0 - rCos);
		double rSin33 = (this.e33 - rCos) / (1.0 - rCos);
		double rCos12 = (this.e12 + this.e21) / 2.0 / (1.0 - rCos);
		double rCos23 = (this.e23 + this.e32) / 2.0 / (1.0 - rCos);

		// Clamping removes small negative estimates caused by rounding before the square roots.
		double p11 = Math.max(rSin11, 0.0);
		double p22 = Math.max(rSin22, 0.0);
		double p33 = Math.max(rSin33, 0.0);

		// For a unit axis the squares sum to 1, so p is near 0; p² < 0.1 accepts sums from about
		// 0.684 to 1.316. For the identity, 1 − rCos is 0 and the ratios are NaN. Math.max keeps
		// NaN, so the test fails and (1, 0, 0) is returned.
		double p = (p11 + p22 + p33) - 1.0;
		if (p * p < 0.1) {
			double sin1 = Math.sqrt(p11);
			double sin2 = Math.sqrt(p22);
			double sin3 = Math.sqrt(p33);

			// The first component is kept non-negative, and the others take their signs from the
			// products. ax·ay < 0 makes ay negative; az is then positive when ay·az < 0 and
			// negative otherwise. If ax·ay ≥ 0, ay stays positive and az flips only when ay·az <
			// 0.
			if (rCos12 < 0) {
				if (rCos23 < 0) {
					sin2 = - sin2;
				} else {
					sin2 = - sin2;
					sin3 = - sin3;
				}
			} else {
				if (rCos23 < 0) {
					sin3 = - sin3;
				}
			}

			Vector3 a = new Vector3(sin1, sin2, sin3);
			Vector3 b = a.negate();
			// Both candidate directions are passed through this matrix and compared by the cosine
			// with their image. The one with the larger cosine is returned, and a tie picks b, the
			// negated vector.
			double cosA = a.getCosineOfAngleBetween(this.multiply(a));
			double cosB = b.getCosineOfAngleBetween(this.multiply(b));

			if (cosA > cosB) {
				return copyTo(a, result);
			} else {
				return copyTo(b, result);
			}
		} else {
			// Reached when the squared estimates do not sum to roughly 1, including the NaN case.
			return copyTo(new Vector3(1.0, 0.0, 0.0), result);
		}
	}

	/**
	 * Copies the components of a temporary into the caller's vector and returns that vector.
	 */
	private static Vector3 copyTo(Vector3 v, Vector3 result) {
		result.x = v.x;
		result.y = v.y;
		result.z = v.z;
		return result;
	}

	/**
	 * この回転行列の回転角度を取得します。
	 */
	public double getRotationAngle() {
		// cosθ = (trace − 1)/2 for a rotation. Clamping keeps acos within its domain when rounding
		// pushes the value past ±1: the identity (trace 3) gives 0, and a half turn (trace −1)
		// gives π.
		double cos = (this.e11 + this.e22 + this.e33 - 1.0) * 0.5;
		if (cos >= 1.0) return 0.0;
		if (cos <= -1.0) return Math.PI;
		return Math.acos(cos);
	}


	/**
	 * この行列のコピーを作成します。
	 */
	@Override
	public Matrix3x3 copy(Matrix3x3 result) {
		// Overwrites all nine fields of result; used by the copy constructor and by
		// interpolateRotations.
		result.e11 = this.e11;
		result.e12 = this.e12;
		result.e13 = this.e13;

		result.e21 = this.e21;
		result.e22 = this.e22;
		result.e23 = this.e23;

		result.e31 = this.e31;
		result.e32 = this.e32;
		result.e33 = this.e33;
		return result;
	}

	/**
	 * 自分とsourceが等しければtrueを返します。
	 */
	@Override
	public boolean equals(Object source) {
		// Another Matrix3x3 is compared field by field with !=. A NaN entry therefore makes a
		// matrix unequal even to itself, while 0.0 and −0.0 compare equal.
		if (source instanceof Matrix3x3) {
			Matrix3x3 matrix3x3 = (Matrix3x3)source;
			if (this.e11 != matrix3x3.e11) return false;
			if (this.e12 != matrix3x3.e12) return false;
			if (this.e13 != matrix3x3.e13) return false;
			if (this.e21 != matrix3x3.e21) return false;
			if (this.e22 != matrix3x3.e22) return false;
			if (this.e23 != matrix3x3.e23) return false;
			if (this.e31 != matrix3x3.e31) return false;
			if (this.e32 != matrix3x3.e32) return false;
			if (this.e33 != matrix3x3.e33) return false;
			return true;
		} else if (source instanceof SquareMatrix<?, ?>){
			SquareMatrix<?, ?> matrix = (SquareMatrix<?, ?>)source;
			if (getNumberOfRows() != matrix.getNumberOfRows()) return false;
			if (getNumberOfColumns() != matrix.getNumberOfColumns()) return false;
			if (this.e11 != matrix.get(0, 0)) return false;
			if (this.e12 != matrix.get(0, 1)) return false;
			if (this.e13 != matrix.get(0, 2)) return false;
			if (this.e21 != matrix.get(1, 0)) return false;
			if (this.e22 != matrix.get(1, 1)) return false;
			if (this.e23 != matrix.get(1, 2)) return false;
			if (this.e31 != matrix.get(2, 0)) return false;
			if (this.e32 != matrix.get(2, 1)) return false;
			if (this.e33 != matrix.get(2, 2)) return false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * この行列のハッシュコードを返します。
	 */
	@Override
	public int hashCode() {
		// The hash is the sum of per-entry hashes from Utils.hashCode, so transposing the matrix
		// or permuting its entries leaves it unchanged.
		return Utils.hashCode(this.e11) + Utils.hashCode(this.e12) + Utils.hashCode(this.e13)
				+ Utils.hashCode(this.e21) + Utils.hashCode(this.e22) + Utils.hashCode(this.e23)
				+ Utils.hashCode(this.e31) + Utils.hashCode(this.e32) + Utils.hashCode(this.e33);
	}

	/**
	 * 自分とnumberがおおよそ等しければtrueを返します。
	 */
	@Override
	public boolean nearlyEquals(Matrix3x3 number, double epsilon) {
		// Every entry is tested with the same epsilon, in row-major order, and the first failure
		// returns false.
		if (!Utils.nearlyEquals(this.e11, number.e11, epsilon)) return false;
		if (!Utils.nearlyEquals(this.e12, number.e12, epsilon)) return false;
		if (!Utils.nearlyEquals(this.e13, number.e13, epsilon)) return false;

		if (!Utils.nearlyEquals(this.e21, number.e21, epsilon)) return false;
		if (!Utils.nearlyEquals(this.e22, number.e22, epsilon)) return false;
		if (!Utils.nearlyEquals(this.e23, number.e23, epsilon)) return false;

		if (!Utils.nearlyEquals(this.e31, number.e31, epsilon)) return false;
		if (!Utils.nearlyEquals(this.e32, number.e32, epsilon)) return false;
		if (!Utils.nearlyEquals(this.e33, number.e33, epsilon)) return false;

		return true;
	}

	/**
	 * この行列の成分のどこかがNaNの場合はtrueを返します。
	 */
	@Override
	public boolean containsNaNElement() {
		// Stops at the first NaN in row-major order.
		if (Double.isNaN(this.e11)) return true;
		if (Double.isNaN(this.e12)) return true;
		if (Double.isNaN(this.e13)) return true;

		if (Double.isNaN(this.e21)) return true;
		if (Double.isNaN(this.e22)) return true;
		if (Double.isNaN(this.e23)) return true;

		if (Double.isNaN(this.e31)) return true;
		if (Double.isNaN(this.e32)) return true;
		if (Double.isNaN(this.e33)) return true;
		return false;
	}

	/**
	 * この行列の成分のどこかが無限の場合はtrueを返します。
	 */
	@Override
	public boolean containsInfiniteElement() {
		// Double.isInfinite is false for NaN, so a matrix holding only NaN entries returns false
		// here.
		if (Double.isInfinite(this.e11)) return true;
		if (Double.isInfinite(this.e12)) return true;
		if (Double.isInfinite(this.e13)) return true;

		if (Double.isInfinite(this.e21)) return true;
		if (Double.isInfinite(this.e22)) return true;
		if (Double.isInfinite(this.e23)) return true;

		if (Double.isInfinite(this.e31)) return true;
		if (Double.isInfinite(this.e32)) return true;
		if (Double.isInfinite(this.e33)) return true;
		return false;
	}


	/**
	 * この行列の転置行列をresultに格納します。
	 *
	 * @return この行列の転置行列
	 */
	@Override
	public Matrix3x3 transpose(Matrix3x3 result) {
		// In place, the diagonal stays put and each off-diagonal pair is swapped. The six
		// off-diagonal values are saved first, because writing e12 before reading e21 would lose
		// the old e12.
		if (result == this) {
			double e21 = this.e21;
			double e31 = this.e31;
			double e12 = this.e12;
			double e32 = this.e32;
			double e13 = this.e13;
			double e23 = this.e23;
			result.e12 = e21;
			result.e13 = e31;
			result.e21 = e12;
			result.e23 = e32;
			result.e31 = e13;
			result.e32 = e23;
		} else {
			// For a distinct result, all nine entries are written and the diagonal is copied
			// across.
			result.e11 = this.e11;
			result.e12 = this.e21;
			result.e13 = this.e31;
			result.e21 = this.e12;
			result.e22 = this.e22;
			result.e23 = this.e32;
			result.e31 = this.e13;
			result.e32 = this.e23;
			result.e33 = this.e33;
		}
		return result;
	}

	/**
	 * この行列の逆行列をresultにセットします。このメソッドは必ず成功しますが、結果が意味のないものになる場合もあります。
	 *
	 * @param result 結果を格納するインスタンス
	 * @return この行列の逆行列（失敗することもある）
	 */
	@Override
	protected Matrix3x3 invertWithDeterminant(double determinant, Matrix3x3 result) {
		// Builds the adjugate (the transposed cofactors) and divides it by the supplied
		// determinant, which is not recomputed here; a zero determinant makes 1.0 / determinant
		// infinite. For result == this, every input is first copied to a local, because each
		// adjugate entry reads entries that earlier writes would replace.
		if (result == this) {
			double e22 = this.e22;
			double e33 = this.e33;
			double e23 = this.e23;
			double e32 = this.e32;
			double e12 = this.e12;
			double e13 = this.e13;
			double e21 = this.e21;
			double e31 = this.e31;
			double e11 = this.e11;
			result.e11 = e22 * e33 - e23 * e32;
			result.e12 = -(e12 * e33 - e13 * e32);
			result.e13 = e12 * e23 - e13 * e22;

			result.e21 = -(e21 * e33 - e23 * e31);
			result.e22 = e33 * e11 - e13 * e31;
			result.e23 = -(e23 * e11 - e13 * e21);

			result.e31 = e21 * e32 - e22 * e31;
			result.e32 = -(e32 * e11 - e31 * e12);
			result.e33 = e11 * e22 - e12 * e21;
		} else {
			double e22 = this.e22;
			double e33 = this.e33;
			double e23 = this.e23;
			double e32 = this.e32;
			// Example: for diag(2, 4, 5), the adjugate is diag(20, 10, 8) and the determinant is
			// 40, so the inverse is diag(0.5, 0.25, 0.2).
			result.e11 = e22 * e33 - e23 * e32;
			result.e12 = -(this.e12 * e33 - this.e13 * e32);
			result.e13 = this.e12 * e23 - this.e13 * e22;
			result.e21 = -(this.e21 * e33 - e23 * this.e31);
			result.e22 = e33 * this.e11 - this.e13 * this.e31;
			result.e23 = -(e23 * this.e11 - this.e13 * this.e21);
			result.e31 = this.e21 * e32 - e22 * this.e31;
			result.e32 = -(e32 * this.e11 - this.e31 * this.e12);
			result.e33 = this.e11 * e22 - this.e12 * this.e21;
		}
		// Scales result in place, which is valid because the scalar multiply treats each entry on
		// its own.
		return result.multiply(1.0 / determinant, result);
	}

	/**
	 * この行列の行列式を返します。
	 *
	 * @return この行列の行列式
	 */
	@Override
	public double getDeterminant() {
		double e11 = this.e11;
		double e22 = this.e22;
		double e33 = this.e33;
		double e12 = this.e12;
		double e23 = this.e23;
		double e31 = this.e31;
		double e13 = this.e13;
		double e21 = this.e21;
		double e32 = this.e32;
		// Rule of Sarrus: three products along the down-right diagonals minus three along the
		// down-left ones. diag(2, 3, 4) gives 24, and any matrix with two equal rows gives 0.
		return e11 * e22 * e33	+ e12 * e23 * e31 + e13 * e21 * e32
			-  e11 * e23 * e32	- e12 * e21 * e33 - e13 * e22 * e31;
	}


	@Override
	public String toString() {
		// Produces three rows joined by Utils.LINE_SEPARATOR, each entry right-aligned in nine
		// characters with four decimals, formatted with the default locale.
		return String.format(
				"| %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR +
				"| %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR +
				"| %9.4f %9.4f %9.4f |",
				this.e11, this.e12, this.e13,
				this.e21, this.e22, this.e23,
				this.e31, this.e32, this.e33);
	}


	/**
	 * 単位行列を返します。
	 *
	 * @return 単位行列
	 */
	public static Matrix3x3 getIdentity() {
		return getIdentity(new Matrix3x3());
	}

	/**
	 * 単位行列を返します。
	 *
	 * @param result 結果を格納するインスタンス
	 * @return 単位行列
	 */
	public static Matrix3x3 getIdentity(Matrix3x3 result) {
		// Every field is assigned, so a reused result loses its earlier contents.
		result.e11 = 1.0;
		result.e12 = 0.0;
		result.e13 = 0.0;

		result.e21 = 0.0;
		result.e22 = 1.0;
		result.e23 = 0.0;

		result.e31 = 0.0;
		result.e32 = 0.0;
		result.e33 = 1.0;
		return result;
	}

	/**
	 * ゼロ行列を返します。
	 *
	 * @return ゼロ行列
	 */
	public static Matrix3x3 getZero() {
		return getZero(new Matrix3x3());
	}

	/**
	 * ゼロ行列を返します。
	 *
	 * @param result 結果を格納するインスタンス
	 * @return ゼロ行列
	 */
	public static Matrix3x3 getZero(Matrix3x3 result) {
		// Every field is set to 0.0, overwriting whatever result held.
		result.e11 = 0.0;
		result.e12 = 0.0;
		result.e13 = 0.0;

		result.e21 = 0.0;
		result.e22 = 0.0;
		result.e23 = 0.0;

		result.e31 = 0.0;
		result.e32 = 0.0;
		result.e33 = 0.0;
		return result;
	}

	/**
	 * 回転行列を作成します。
	 *
	 * @param angle ラジアンで表される回転角度
	 * @param axis この軸は単位ベクトル化されているので、正規化されている必要はない
	 * @return 回転行列
	 * @throws IllegalArgumentException axisがゼロベクトルの場合
	 */
	public static Matrix3x3 getRotation(double angle, Vector3 axis) throws IllegalArgumentException {
		return getRotation(angle, axis, new Matrix3x3());
	}

	/**
	 * 回転行列を作成します。
	 *
	 * @param angle ラジアンで表される回転角度
	 * @param axis この軸は単位ベクトル化されているので、正規化されている必要はない
	 * @param result 結果を格納するインスタンス
	 * @return 回転行列
	 * @throws IllegalArgumentException axisがゼロベクトルの場合
	 */
	public static Matrix3x3 getRotation(double angle, Vector3 axis, Matrix3x3 result) throws IllegalArgumentException {
		// Rodrigues form: cosθ·I + (1 − cosθ)·n·nᵀ + sinθ·[n]×. For angle π/2 about (0, 0, 1) it
		// gives e11 = e22 = 0, e12 = −1, e21 = 1 and e33 = 1, which turns (1, 0, 0) into (0, 1, 0)
		// through multiply(Vector3, Vector3).
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);

		double oneMinusCos = 1.0 - cos;

		Vector3 normalizedAxis;
		try {
			// Normalizing here lets callers pass an axis of any nonzero length. A zero axis raises
			// ZeroVectorException, which is rethrown as IllegalArgumentException before result is
			// touched.
			normalizedAxis = axis.normalize();
		} catch (ZeroVectorException e) {
			throw new IllegalArgumentException(e);
		}

		result.e11 = normalizedAxis.x * normalizedAxis.x * oneMinusCos + cos;
		result.e12 = normalizedAxis.x * normalizedAxis.y * oneMinusCos - normalizedAxis.z * sin;
		result.e13 = normalizedAxis.x * normalizedAxis.z * oneMinusCos + normalizedAxis.y * sin;

		result.e21 = normalizedAxis.y * normalizedAxis.x * oneMinusCos + normalizedAxis.z * sin;
		result.e22 = normalizedAxis.y * normalizedAxis.y * oneMinusCos + cos;
		result.e23 = normalizedAxis.y * normalizedAxis.z * oneMinusCos - normalizedAxis.x * sin;

		result.e31 = normalizedAxis.z * normalizedAxis.x * oneMinusCos - normalizedAxis.y * sin;
		result.e32 = normalizedAxis.z * normalizedAxis.y * oneMinusCos + normalizedAxis.x * sin;
		result.e33 = normalizedAxis.z * normalizedAxis.z * oneMinusCos + cos;
		return result;
	}

	/**
	 * 拡大縮小行列を作成します。
	 *
	 * @param scaling 拡大縮小率
	 * @return 拡大縮小行列
	 */
	public static Matrix3x3 getScaling(Vector3 scaling) {
		return getScaling(scaling, new Matrix3x3());
	}

	/**
	 * 拡大縮小行列を作成します。
	 *
	 * @param scaling 拡大縮小率
	 * @param result 結果を格納するインスタンス
	 * @return 拡大縮小行列
	 */
	public static Matrix3x3 getScaling(Vector3 scaling, Matrix3x3 result) {
		// Scale factors go on the diagonal and the six off-diagonal entries are cleared, so a
		// reused result keeps nothing from before.
		result.e11 = scaling.x;
		result.e12 = 0.0;
		result.e13 = 0.0;
		result.e21 = 0.0;
		result.e22 = scaling.y;
		result.e23 = 0.0;
		result.e31 = 0.0;
		result.e32 = 0.0;
		result.e33 = scaling.z;
		return result;
	}

	/**
	 * 平行移動行列を作成します。
	 *
	 * @param translation 平行移動量
	 * @return 平行移動行列
	 */
	public static Matrix3x3 getTranslation2(Vector2 translation) {
		return getTranslation2(translation, new Matrix3x3());
	}

	/**
	 * 平行移動行列を作成します。
	 *
	 * @param translation 平行移動量
	 * @param result 結果を格納するインスタンス
	 * @return 平行移動行列
	 */
    public static Matrix3x3 getTranslation2(Vector2 translation, Matrix3x3 result) {
        // Homogeneous 2D translation: multiplying (x, y, 1) gives (x + tx, y + ty, 1), and the
        // bottom row 0 0 1 keeps the third component at 1.
        result.e11 = 1.0;
        result.e12 = 0.0;
        result.e13 = translation.x;

        result.e21 = 0.0;
        result.e22 = 1.0;
        result.e23 = translation.y;

        result.e31 = 0.0;
        result.e32 = 0.0;
        result.e33 = 1.0;
        return result;
    }

    /**
     * 2次元平面上の回転行列を返します。
     *
     * @param angle 回転角度
     * @return 2次元平面上の回転行列
     */
    public static Matrix3x3 getRotation2(double angle) {
        return getRotation2(angle, new Matrix3x3());
    }

    /**
     * 2次元平面上の回転行列を返します。
     *
     * @param angle 回転角度
     * @return 2次元平面上の回転行列
     */
    public static Matrix3x3 getRotation2(double angle, Matrix3x3 result) {
        // Places the 2D rotation in the upper-left block, so π/2 turns (1, 0, 1) into (0, 1, 1)
        // and the homogeneous 1 is kept.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        result.e11 = cos;
        result.e12 = -sin;
        result.e13 = 0.0;

        result.e21 = sin;
        result.e22 = cos;
        result.e23 = 0.0;

        result.e31 = 0.0;
        result.e32 = 0.0;
        result.e33 = 1.0;
        return result;
    }

    public static Matrix3x3 getScaling2(Vector2 scaling) {
		return getScaling2(scaling, new Matrix3x3());
	}

	public static Matrix3x3 getScaling2(Vector2 scaling, Matrix3x3 result) {
		// Unlike getScaling, e33 is 1 rather than a z factor, so the homogeneous coordinate is
		// preserved.
		result.e11 = scaling.x;
		result.e12 = 0.0;
		result.e13 = 0.0;
		result.e21 = 0.0;
		result.e22 = scaling.y;
		result.e23 = 0.0;
		result.e31 = 0.0;
		result.e32 = 0.0;
		result.e33 = 1.0;
		return result;
	}


    public static Matrix3x3 getTransformation2(Matrix2x2 linear, Vector2 translation) {
    	return getTransformation2(linear, translation, new Matrix3x3());
    }

	public static Matrix3x3 getTransformation2(Matrix2x2 linear, Vector2 translation, Matrix3x3 result) {
		// Upper-left 2x2 block from linear plus a translation column, so (x, y, 1) maps to
		// linear·(x, y) + translation. This equals getTranslation2 times the linear part embedded
		// in a 3x3.
		result.e11 = linear.e11;
		result.e12 = linear.e12;
		result.e13 = translation.x;

		result.e21 = linear.e21;
		result.e22 = linear.e22;
		result.e23 = translation.y;

		result.e31 = 0.0;
		result.e32 = 0.0;
		result.e33 = 1.0;
		return result;
	}


	@Override
	public int getNumberOfColumns() {
		// Fixed at 3, matching the nine fields; equals uses these counts to compare against other
		// SquareMatrix types.
		return NUMBER_OF_COLUMNS;
	}

	@Override
	public int getNumberOfRows() {
		return NUMBER_OF_ROWS;
	}
}
