/*
 * Holds a 3×4 matrix of doubles in twelve public fields and implements the generic matrix
 * operations on them. Most operations write into a result object that the caller supplies and then
 * return it, so storage can be reused instead of allocated. Multiplying by a 4×4 matrix keeps the
 * 3×4 shape, and multiplying by a four-component vector gives three components. The static
 * builders return projection matrices of this shape; multiplying one by a point (x, y, z, 1) gives
 * three components, and the first two are divided by the third.
 */
package jp.torrerix.math;

public class Matrix3x4 extends Matrix<Matrix3x4, Matrix4x4, Vector3, Vector4> {

    public static final int NUMBER_OF_ROWS = 3;

    public static final int NUMBER_OF_COLUMNS = 4;

    private static final long serialVersionUID = 1L;

    /**
     * Element eRC sits at row R and column C counted from one, while get, set and the column
     * methods take zero-based indexes, so get(1, 3) reads e24.
     */
    public double e11, e12, e13, e14;
    public double e21, e22, e23, e24;
    public double e31, e32, e33, e34;

    /**
     * All twelve elements keep the field default 0.0, so this gives the zero matrix, not an
     * identity-like one.
     */
    public Matrix3x4() {
    }

    /**
     * Arguments are in row-major order: the first four fill the top row.
     */
    public Matrix3x4(double e11, double e12, double e13, double e14, double e21, double e22, double e23, double e24, double e31, double e32, double e33, double e34) {
        this.e11 = e11;
        this.e12 = e12;
        this.e13 = e13;
        this.e14 = e14;
        this.e21 = e21;
        this.e22 = e22;
        this.e23 = e23;
        this.e24 = e24;
        this.e31 = e31;
        this.e32 = e32;
        this.e33 = e33;
        this.e34 = e34;
    }

    /**
     * Copies the given matrix's elements into the new one; a null argument throws
     * NullPointerException.
     */
    public Matrix3x4(Matrix3x4 matrix) {
        matrix.copy(this);
    }

    /**
     * Reads elements[0..11] in row-major order, the layout getElements writes; a shorter array
     * throws ArrayIndexOutOfBoundsException and extra entries are ignored.
     */
    public Matrix3x4(double[] elements) {
        setElements(elements);
    }

    @Override
    protected Matrix3x4 create() {
        return new Matrix3x4();
    }

    @Override
    protected Vector3 createVector() {
        return new Vector3();
    }

    @Override
    public int getNumberOfRows() {
        return 3;
    }

    @Override
    public int getNumberOfColumns() {
        return 4;
    }

    @Override
    public double get(int row, int column) throws IndexOutOfBoundsException {

        switch (row) {
        case 0:
            switch (column) {
            case 0:
                return e11;
            case 1:
                return e12;
            case 2:
                return e13;
            case 3:
                return e14;
            default:
                throw createIndexOutOfBoundsException(row, column);
            }
        case 1:
            switch (column) {
            case 0:
                return e21;
            case 1:
                return e22;
            case 2:
                return e23;
            case 3:
                return e24;
            default:
                throw createIndexOutOfBoundsException(row, column);
            }
        case 2:
            switch (column) {
            case 0:
                return e31;
            case 1:
                return e32;
            case 2:
                return e33;
            case 3:
                return e34;
            default:
                throw createIndexOutOfBoundsException(row, column);
            }
        default:
            throw createIndexOutOfBoundsException(row, column);
        }
    }

    @Override
    public void set(int row, int column, double value) throws IndexOutOfBoundsException {

        switch (row) {
        case 0:
            switch (column) {
            case 0:
                this.e11 = value;
                return;
            case 1:
                this.e12 = value;
                return;
            case 2:
                this.e13 = value;
                return;
            case 3:
                this.e14 = value;
                return;
            default:
                throw createIndexOutOfBoundsException(row, column);
            }
        case 1:
            switch (column) {
            case 0:
                this.e21 = value;
                return;
            case 1:
                this.e22 = value;
                return;
            case 2:
                this.e23 = value;
                return;
            case 3:
                this.e24 = value;
                return;
            default:
                throw createIndexOutOfBoundsException(row, column);
            }
        case 2:
            switch (column) {
            case 0:
                this.e31 = value;
                return;
            case 1:
                this.e32 = value;
                return;
            case 2:
                this.e33 = value;
                return;
            case 3:
                this.e34 = value;
                return;
            default:
                throw createIndexOutOfBoundsException(row, column);
            }
        default:
            throw createIndexOutOfBoundsException(row, column);
        }
    }

    @Override
    public boolean containsNaNElement() {
        return Double.isNaN(this.e11) || Double.isNaN(this.e12) || Double.isNaN(this.e13) || Double.isNaN(this.e14) || Double.isNaN(this.e21) || Double.isNaN(this.e22) || Double.isNaN(this.e23) || Double.isNaN(this.e24) || Double.isNaN(this.e31) || Double.isNaN(this.e32)
                || Double.isNaN(this.e33) || Double.isNaN(this.e34);
    }

    @Override
    public boolean containsInfiniteElement() {
        return Double.isInfinite(this.e11) || Double.isInfinite(this.e12) || Double.isInfinite(this.e13) || Double.isInfinite(this.e14) || Double.isInfinite(this.e21) || Double.isInfinite(this.e22) || Double.isInfinite(this.e23) || Double.isInfinite(this.e24)
                || Double.isInfinite(this.e31) || Double.isInfinite(this.e32) || Double.isInfinite(this.e33) || Double.isInfinite(this.e34);
    }

    @Override
    public Vector3 getColumn(int column, Vector3 result) {

        switch (column) {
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
        case 3:
            result.x = this.e14;
            result.y = this.e24;
            result.z = this.e34;
            return result;
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public void setColumn(int column, Vector3 column1) {

        switch (column) {
        case 0:
            this.e11 = column1.x;
            this.e21 = column1.y;
            this.e31 = column1.z;
            return;
        case 1:
            this.e12 = column1.x;
            this.e22 = column1.y;
            this.e32 = column1.z;
            return;
        case 2:
            this.e13 = column1.x;
            this.e23 = column1.y;
            this.e33 = column1.z;
            return;
        case 3:
            this.e14 = column1.x;
            this.e24 = column1.y;
            this.e34 = column1.z;
            return;
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public double[] getElements(double[] result) {

        result[0] = this.e11;
        result[1] = this.e12;
        result[2] = this.e13;
        result[3] = this.e14;
        result[4] = this.e21;
        result[5] = this.e22;
        result[6] = this.e23;
        result[7] = this.e24;
        result[8] = this.e31;
        result[9] = this.e32;
        result[10] = this.e33;
        result[11] = this.e34;

        return result;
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
    }

    @Override
    public Matrix3x4 add(Matrix3x4 rhs, Matrix3x4 result) {

        result.e11 = this.e11 + rhs.e11;
        result.e12 = this.e12 + rhs.e12;
        result.e13 = this.e13 + rhs.e13;
        result.e14 = this.e14 + rhs.e14;
        result.e21 = this.e21 + rhs.e21;
        result.e22 = this.e22 + rhs.e22;
        result.e23 = this.e23 + rhs.e23;
        result.e24 = this.e24 + rhs.e24;
        result.e31 = this.e31 + rhs.e31;
        result.e32 = this.e32 + rhs.e32;
        result.e33 = this.e33 + rhs.e33;
        result.e34 = this.e34 + rhs.e34;

        return result;
    }

    @Override
    public Matrix3x4 subtract(Matrix3x4 rhs, Matrix3x4 result) {

        result.e11 = this.e11 - rhs.e11;
        result.e12 = this.e12 - rhs.e12;
        result.e13 = this.e13 - rhs.e13;
        result.e14 = this.e14 - rhs.e14;
        result.e21 = this.e21 - rhs.e21;
        result.e22 = this.e22 - rhs.e22;
        result.e23 = this.e23 - rhs.e23;
        result.e24 = this.e24 - rhs.e24;
        result.e31 = this.e31 - rhs.e31;
        result.e32 = this.e32 - rhs.e32;
        result.e33 = this.e33 - rhs.e33;
        result.e34 = this.e34 - rhs.e34;

        return result;
    }

    @Override
    public Matrix3x4 multiply(double value, Matrix3x4 result) {

        result.e11 = this.e11 * value;
        result.e12 = this.e12 * value;
        result.e13 = this.e13 * value;
        result.e14 = this.e14 * value;
        result.e21 = this.e21 * value;
        result.e22 = this.e22 * value;
        result.e23 = this.e23 * value;
        result.e24 = this.e24 * value;
        result.e31 = this.e31 * value;
        result.e32 = this.e32 * value;
        result.e33 = this.e33 * value;
        result.e34 = this.e34 * value;

        return result;
    }

    @Override
    public Matrix3x4 multiply(Matrix4x4 rhs, Matrix3x4 result) {

        // When result is this, all twelve values are computed from the old elements before any is
        // stored; writing e11 at once would change the e11 still needed for r12, r13 and r14.
        if (result == this) {
            double r11 = this.e11 * rhs.e11 + this.e12 * rhs.e21 + this.e13 * rhs.e31 + this.e14 * rhs.e41;
            double r12 = this.e11 * rhs.e12 + this.e12 * rhs.e22 + this.e13 * rhs.e32 + this.e14 * rhs.e42;
            double r13 = this.e11 * rhs.e13 + this.e12 * rhs.e23 + this.e13 * rhs.e33 + this.e14 * rhs.e43;
            double r14 = this.e11 * rhs.e14 + this.e12 * rhs.e24 + this.e13 * rhs.e34 + this.e14 * rhs.e44;
            double r21 = this.e21 * rhs.e11 + this.e22 * rhs.e21 + this.e23 * rhs.e31 + this.e24 * rhs.e41;
            double r22 = this.e21 * rhs.e12 + this.e22 * rhs.e22 + this.e23 * rhs.e32 + this.e24 * rhs.e42;
            double r23 = this.e21 * rhs.e13 + this.e22 * rhs.e23 + this.e23 * rhs.e33 + this.e24 * rhs.e43;
            double r24 = this.e21 * rhs.e14 + this.e22 * rhs.e24 + this.e23 * rhs.e34 + this.e24 * rhs.e44;
            double r31 = this.e31 * rhs.e11 + this.e32 * rhs.e21 + this.e33 * rhs.e31 + this.e34 * rhs.e41;
            double r32 = this.e31 * rhs.e12 + this.e32 * rhs.e22 + this.e33 * rhs.e32 + this.e34 * rhs.e42;
            double r33 = this.e31 * rhs.e13 + this.e32 * rhs.e23 + this.e33 * rhs.e33 + this.e34 * rhs.e43;
            double r34 = this.e31 * rhs.e14 + this.e32 * rhs.e24 + this.e33 * rhs.e34 + this.e34 * rhs.e44;

            result.e11 = r11;
            result.e12 = r12;
            result.e13 = r13;
            result.e14 = r14;
            result.e21 = r21;
            result.e22 = r22;
            result.e23 = r23;
            result.e24 = r24;
            result.e31 = r31;
            result.e32 = r32;
            result.e33 = r33;
            result.e34 = r34;
        } else {
            result.e11 = this.e11 * rhs.e11 + this.e12 * rhs.e21 + this.e13 * rhs.e31 + this.e14 * rhs.e41;
            result.e12 = this.e11 * rhs.e12 + this.e12 * rhs.e22 + this.e13 * rhs.e32 + this.e14 * rhs.e42;
            result.e13 = this.e11 * rhs.e13 + this.e12 * rhs.e23 + this.e13 * rhs.e33 + this.e14 * rhs.e43;
            result.e14 = this.e11 * rhs.e14 + this.e12 * rhs.e24 + this.e13 * rhs.e34 + this.e14 * rhs.e44;
            result.e21 = this.e21 * rhs.e11 + this.e22 * rhs.e21 + this.e23 * rhs.e31 + this.e24 * rhs.e41;
            result.e22 = this.e21 * rhs.e12 + this.e22 * rhs.e22 + this.e23 * rhs.e32 + this.e24 * rhs.e42;
            result.e23 = this.e21 * rhs.e13 + this.e22 * rhs.e23 + this.e23 * rhs.e33 + this.e24 * rhs.e43;
            result.e24 = this.e21 * rhs.e14 + this.e22 * rhs.e24 + this.e23 * rhs.e34 + this.e24 * rhs.e44;
            result.e31 = this.e31 * rhs.e11 + this.e32 * rhs.e21 + this.e33 * rhs.e31 + this.e34 * rhs.e41;
            result.e32 = this.e31 * rhs.e12 + this.e32 * rhs.e22 + this.e33 * rhs.e32 + this.e34 * rhs.e42;
            result.e33 = this.e31 * rhs.e13 + this.e32 * rhs.e23 + this.e33 * rhs.e33 + this.e34 * rhs.e43;
            result.e34 = this.e31 * rhs.e14 + this.e32 * rhs.e24 + this.e33 * rhs.e34 + this.e34 * rhs.e44;
        }
        return result;
    }

    @Override
    public Vector3 multiply(Vector4 column1, Vector3 result) {

        result.x = this.e11 * column1.x + this.e12 * column1.y + this.e13 * column1.z + this.e14 * column1.w;
        result.y = this.e21 * column1.x + this.e22 * column1.y + this.e23 * column1.z + this.e24 * column1.w;
        result.z = this.e31 * column1.x + this.e32 * column1.y + this.e33 * column1.z + this.e34 * column1.w;

        return result;
    }

    /**
     * Overload that allocates the result.
     */
    public static Matrix3x4 getProjection(double fieldOfView, double aspect) {
        return getProjection(fieldOfView, aspect, new Matrix3x4());
    }

    /**
     * fieldOfView is the full angle in degrees, and the scale is the cotangent of its half: for 90
     * degrees tan(45°) = 1, so aspect 2 gives e11 = 0.5 and e22 = -1. With e33 = 1 the third
     * output equals the input z, and the zero fourth column means the input w has no effect. A
     * fieldOfView of 0 makes the cotangent infinite.
     */
    public static Matrix3x4 getProjection(double fieldOfView, double aspect, Matrix3x4 result) {
        double cotangent = 1.0 / Math.tan(fieldOfView / 180.0 * Math.PI / 2.0);

        result.e11 = cotangent / aspect;
        result.e12 = 0.0;
        result.e13 = 0.0;
        result.e14 = 0.0;
        result.e21 = 0.0;
        // The negated scale flips the sign of y: at 90 degrees, input y = 1 gives output -1.
        result.e22 = -cotangent; // ******** NEGATIVE ********
        result.e23 = 0.0;
        result.e24 = 0.0;
        result.e31 = 0.0;
        result.e32 = 0.0;
        result.e33 = 1.0;
        result.e34 = 0.0;

        return result;
    }

    public static Matrix3x4 getCameraProjection(double fieldOfView, double width, double height) {
        return getCameraProjection(fieldOfView, width, height, new Matrix3x4());
    }

    /**
     * Builds a pinhole matrix with focal = height / (2·tan(fieldOfView/2)), where fieldOfView is
     * the vertical angle in degrees; 90 degrees and height 480 give focal 240. The third column
     * adds half the width and height times z, so for (X, Y, Z, 1), dividing the first two outputs
     * by the third gives (240·X/Z + width/2, 240·Y/Z + height/2), which puts the axis at the image
     * centre. Both axes use the same focal, so width only shifts x.
     */
    public static Matrix3x4 getCameraProjection(double fieldOfView, double width, double height, Matrix3x4 result) {
        // The chained assignment also stores focal into e11, and the next statement writes the
        // same value there again.
        double focal = result.e11 = height / (Math.tan(fieldOfView / 180.0 * Math.PI / 2.0) * 2.0);

        result.e11 = focal;
        result.e12 = 0.0;
        result.e13 = width / 2.0;
        result.e14 = 0.0;
        result.e21 = 0.0;
        result.e22 = focal;
        result.e23 = height / 2.0;
        result.e24 = 0.0;
        result.e31 = 0.0;
        result.e32 = 0.0;
        result.e33 = 1.0;
        result.e34 = 0.0;

        return result;
    }

    @Override
    public Matrix3x4 copy(Matrix3x4 target) {
        target.e11 = this.e11;
        target.e12 = this.e12;
        target.e13 = this.e13;
        target.e14 = this.e14;
        target.e21 = this.e21;
        target.e22 = this.e22;
        target.e23 = this.e23;
        target.e24 = this.e24;
        target.e31 = this.e31;
        target.e32 = this.e32;
        target.e33 = this.e33;
        target.e34 = this.e34;

        return target;
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs instanceof Matrix3x4) {
            final Matrix3x4 other = (Matrix3x4) rhs;
            return this.e11 == other.e11 && this.e12 == other.e12 && this.e13 == other.e13 && this.e14 == other.e14 && this.e21 == other.e21 && this.e22 == other.e22 && this.e23 == other.e23 && this.e24 == other.e24 && this.e31 == other.e31 && this.e32 == other.e32
                    && this.e33 == other.e33 && this.e34 == other.e34;
        } else if (rhs instanceof SquareMatrix) {
            final SquareMatrix matrix = (SquareMatrix) rhs;
            if (getNumberOfRows() != matrix.getNumberOfRows() || getNumberOfColumns() != matrix.getNumberOfColumns()) {
                return false;
            }

            return this.e11 == matrix.get(0, 0) && this.e12 == matrix.get(0, 1) && this.e13 == matrix.get(0, 2) && this.e14 == matrix.get(0, 3) && this.e21 == matrix.get(1, 0) && this.e22 == matrix.get(1, 1) && this.e23 == matrix.get(1, 2) && this.e24 == matrix.get(1, 3)
                    && this.e31 == matrix.get(2, 0) && this.e32 == matrix.get(2, 1) && this.e33 == matrix.get(2, 2) && this.e34 == matrix.get(2, 3);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Utils.hashCode(this.e11) + Utils.hashCode(this.e12) + Utils.hashCode(this.e13) + Utils.hashCode(this.e14) + Utils.hashCode(this.e21) + Utils.hashCode(this.e22) + Utils.hashCode(this.e23) + Utils.hashCode(this.e24) + Utils.hashCode(this.e31) + Utils.hashCode(this.e32)
                + Utils.hashCode(this.e33) + Utils.hashCode(this.e34);
    }

    @Override
    public boolean nearlyEquals(Matrix3x4 rhs, double epsilon) {
        return Utils.nearlyEquals(this.e11, rhs.e11, epsilon) && Utils.nearlyEquals(this.e12, rhs.e12, epsilon) && Utils.nearlyEquals(this.e13, rhs.e13, epsilon) && Utils.nearlyEquals(this.e14, rhs.e14, epsilon) && Utils.nearlyEquals(this.e21, rhs.e21, epsilon)
                && Utils.nearlyEquals(this.e22, rhs.e22, epsilon) && Utils.nearlyEquals(this.e23, rhs.e23, epsilon) && Utils.nearlyEquals(this.e24, rhs.e24, epsilon) && Utils.nearlyEquals(this.e31, rhs.e31, epsilon) && Utils.nearlyEquals(this.e32, rhs.e32, epsilon)
                && Utils.nearlyEquals(this.e33, rhs.e33, epsilon) && Utils.nearlyEquals(this.e34, rhs.e34, epsilon);
    }

    @Override
    public String toString() {
        return String.format("| %9.4f %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR + "| %9.4f %9.4f %9.4f %9.4f |" + Utils.LINE_SEPARATOR + "| %9.4f %9.4f %9.4f %9.4f |", this.e11, this.e12, this.e13, this.e14, this.e21, this.e22, this.e23, this.e24, this.e31, this.e32, this.e33,
                this.e34);
    }

}
