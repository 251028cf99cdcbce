/*
 * Static math helpers built on the jp.torrerix.math types: scalar interpolation and easing curves,
 * conversions to and from float arrays and PointF, vector moves and projections, matrix
 * composition, and text formatting. Nothing is shared between calls. The functional matrix methods
 * return a result and leave their matrix arguments as they are. The Ref methods overwrite their
 * first matrix with m times the new factor through setElements, so each appended transform acts on
 * a point before the transforms already in m. Several library exceptions that callers are not
 * expected to handle are rethrown as unchecked Errors.
 */
package com.pelnetia.connect.tbk;

import android.graphics.PointF;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix3x4;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.NoRotationException;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.Vector4;
import jp.torrerix.math.ZeroVectorException;

public class Maths {

    /**
     * The tolerance is an absolute 1e-5, so it suits values near unit scale: 0.00001 counts as
     * zero and 0.00002 does not.
     */
    public static boolean nearlyZero(float value) {
        return Math.abs(value) <= 1e-5;
    }

    public static float clamp(float value, float minValue, float maxValue) {
        // The upper bound is applied first and the lower bound last, so if minValue exceeds
        // maxValue the result is always minValue.
        return Math.max(minValue, Math.min(value, maxValue));
    }

    public static float clampRate(float value) {
        return clamp(value, 0.0f, 1.0f);
    }

    public static float rateBlend(float a, float b, float rate) {
        // Linear interpolation that does not clamp rate: rate 0 gives a, rate 1 gives b, and rate
        // 1.5 with a = 0 and b = 10 gives 15.
        return a + (b - a) * rate;
    }

    public static float radian(float degree) {
        return (float)(degree * Math.PI / 180.0);
    }

    public static float degree(float radian) {
        return (float)(radian * 180.0 / Math.PI);
    }

    /**
     * 浮動小数点型を一定量動かす。
     * @param value 動かす対象
     * @param destination 動かす先
     * @param maxDistancePerSec 一回の動く幅
     * @return 動かした後のvalue
     */
    public static float floatMove(float value, float destination, float maxDistancePerSec) {

        // Moves by a fixed step toward destination and snaps onto it when the remaining gap is
        // within one step, so repeated calls never overshoot. With value 0, destination 10 and
        // step 3 the result is 3, while value 9 gives exactly 10.
        float distance = destination - value;
        if (Math.abs(distance) <= maxDistancePerSec) {
            return destination;
        }
        else {
            return value + (distance < 0.0f ? -maxDistancePerSec : maxDistancePerSec);
        }
    }

    public static float rateEaseIn(float rate, float power) {
        // Maps e^(rate·power) from the range [1, e^power] onto [0, 1], so rate 0 gives 0 and rate
        // 1 gives 1. With power 2 and rate 0.5 the result is (e − 1)/(e² − 1) ≈ 0.269, a slow
        // start.
        float v1 = (float)Math.exp(rate * power);
        float a = (float)Math.exp(power);
        return rangeRate(v1, 1.0f, a);
    }

    public static float rateEaseOut(float rate, float power) {
        // Mirrors the ease-in curve on both axes, which gives a fast start; with power 2 and rate
        // 0.5 the result is 1 − 0.269 = 0.731.
        return 1.0f - rateEaseIn(1.0f - rate, power);
    }

    public static float rateEaseInOut(float rate, float power) {
        // Each half fits a full curve into half the range. At rate 0.5 the ease-in half tends to
        // 0.5 and the ease-out half gives exactly 0.5, so the curve has no jump.
        if (rate < 0.5f) {
            return rateEaseIn(rate * 2.0f, power) * 0.5f;
        }
        else {
            return rateEaseOut((rate - 0.5f) * 2.0f, power) * 0.5f + 0.5f;
        }
    }

    public static float rateWave(float rate, float power, float frequency) {
        // A cosine oscillation whose amplitude is 1 minus ease-out. At rate 0 the amplitude is 1
        // and −cos 0 + 1 gives 0. At rate 1 the amplitude is 0, so the result settles at exactly
        // 1. frequency counts full cycles over the 0 to 1 range.
        return (1.0f - rateEaseOut(rate, power)) * -(float)Math.cos(frequency * Math.PI * 2.0 * rate) + 1.0f;
    }

    public static RateFilter rateFilterMakeNone() {
        // Identity filter: getValue returns the rate unchanged, for places where no easing is
        // wanted.
        return new RateFilter() {
            @Override
            public float getValue(float rate) {
                return rate;
            }
        };
    }

    public static RateFilter rateFilterMakeEaseIn(final float power) {
        // The anonymous filter captures power, so each call builds a new filter fixed to that
        // curve strength; the other factories below follow the same pattern.
        return new RateFilter() {
            @Override
            public float getValue(float rate) {
                return rateEaseIn(rate, power);
            }
        };
    }

    public static RateFilter rateFilterMakeEaseOut(final float power) {
        return new RateFilter() {
            @Override
            public float getValue(float rate) {
                return rateEaseOut(rate, power);
            }
        };
    }

    public static RateFilter rateFilterMakeEaseInOut(final float power) {
        return new RateFilter() {
            @Override
            public float getValue(float rate) {
                return rateEaseInOut(rate, power);
            }
        };
    }

    public static RateFilter rateFilterMakeWave(final float power, final float freq) {
        return new RateFilter() {
            @Override
            public float getValue(float rate) {
                return rateWave(rate, power, freq);
            }
        };
    }

    /**
     * Callback that edits a matrix in place; matrix4x4Gen and matrix4x4Modify pass it the matrix
     * and return that same object once modify returns.
     */
    public interface Modifier {
        void modify(Matrix4x4 out);
    }

    public static String vector3ToString(Vector3 v, String format) {
        // format is applied to each component. It must accept a floating value, and the results
        // are joined with commas.
        String xp = String.format(format, v.x);
        String yp = String.format(format, v.y);
        String zp = String.format(format, v.z);
        return String.format("%s,%s,%s", xp, yp, zp);
    }

    public static String vector4ToString(Vector4 v, String format) {
        // Uses the same per-component formatting as vector3ToString, with w added as a fourth
        // comma-separated field.
        String xp = String.format(format, v.x);
        String yp = String.format(format, v.y);
        String zp = String.format(format, v.z);
        String wp = String.format(format, v.w);
        return String.format("%s,%s,%s,%s", xp, yp, zp, wp);
    }

    public static String matrix3x3ToString(Matrix3x3 m, String format) {

        // Writes e11 to e33 in row order, one row per line, with the second and third rows
        // indented by a space to line up under the opening bracket.
        return String.format("[%s,%s,%s\n %s,%s,%s\n %s,%s,%s]",
                String.format(format, m.e11),
                String.format(format, m.e12),
                String.format(format, m.e13),
                String.format(format, m.e21),
                String.format(format, m.e22),
                String.format(format, m.e23),
                String.format(format, m.e31),
                String.format(format, m.e32),
                String.format(format, m.e33)
        );
    }

    public static String matrix4x4ToString(Matrix4x4 m, String format) {

        // Uses the matrix3x3ToString layout extended to four rows of four, e11 through e44.
        return String.format("[%s,%s,%s,%s\n %s,%s,%s,%s\n %s,%s,%s,%s\n %s,%s,%s,%s]",
                String.format(format, m.e11),
                String.format(format, m.e12),
                String.format(format, m.e13),
                String.format(format, m.e14),
                String.format(format, m.e21),
                String.format(format, m.e22),
                String.format(format, m.e23),
                String.format(format, m.e24),
                String.format(format, m.e31),
                String.format(format, m.e32),
                String.format(format, m.e33),
                String.format(format, m.e34),
                String.format(format, m.e41),
                String.format(format, m.e42),
                String.format(format, m.e43),
                String.format(format, m.e44)
        );
    }

    public static float floatMod(float v, float d) {
        // Java's % keeps the sign of v, so a negative remainder is shifted up by d to land in [0,
        // d) for positive d. For example, −30 with d = 360 gives −30 from %, then 330.
        v = v % d;
        if (v < 0) {
            v += d;
        }
        return v;
    }

    public static float rangeRate(float value, float minValue, float maxValue) {
        // The inverse of rateBlend, without clamping: it gives 0 at minValue and 1 at maxValue,
        // and value 15 between 10 and 20 gives 0.5.
        return (value - minValue) / (maxValue - minValue);
    }

    public static float[] vector2ToGLFloats(Vector2 v, float[] output) {

        // Narrows the components to float for OpenGL use. output must hold at least two elements
        // and is returned so the call can be nested.
        output[0] = (float)v.x;
        output[1] = (float)v.y;

        return output;
    }

    public static Vector2 vector2FromGLFloats(float[] values) {

        // Reads only the first two elements, so a longer array is also accepted.
        return new Vector2(values[0], values[1]);
    }

    public static float[] vector3ToGLFloats(Vector3 v, float[] output) {

        // Same pattern as vector2ToGLFloats; output needs at least three elements.
        output[0] = (float)v.x;
        output[1] = (float)v.y;
        output[2] = (float)v.z;

        return output;
    }

    public static Vector3 vector3FromGLFloats(float[] values) {

        return new Vector3(values[0], values[1], values[2]);
    }

    public static float[] vector4ToGLFloats(Vector4 v, float[] output) {

        // Same pattern again; output needs at least four elements.
        output[0] = (float)v.x;
        output[1] = (float)v.y;
        output[2] = (float)v.z;
        output[3] = (float)v.w;

        return output;
    }

    public static Vector4 vector4FromGLFloats(float[] values) {

        return new Vector4(values[0], values[1], values[2], values[3]);
    }

    public static Vector3 vector3FromPointF(PointF point, float z) {
        // PointF supplies x and y, and the caller supplies z separately.
        return new Vector3(point.x, point.y, z);
    }

    public static boolean vector3IsZero(Vector3 a) {
        // Uses exact comparison through vector3Is rather than the nearlyZero tolerance, so a
        // component of 1e-9 makes the vector non-zero. Negative zero still compares equal to zero.
        return vector3Is(a, new Vector3(0.0f, 0.0f, 0.0f));
    }

    public static boolean vector3Is(Vector3 a, Vector3 b) {
        return a.x == b.x && a.y == b.y && a.z == b.z;
    }

    public static Vector3 vector3Mult(float x, float y, float z, float rate) {
        // Takes raw components, so a scaled vector can be built without creating a Vector3 first.
        return new Vector3(x * rate, y * rate, z * rate);
    }

    public static Vector3 vector3MultAdd(Vector3 base, float rate, Vector3 added) {

        // Note the argument order: the result is added + base · rate, with base being the vector
        // that is scaled. vector3Move passes a unit direction as base and the start point as
        // added.
        return new Vector3(added.x + base.x * rate, added.y + base.y * rate, added.z + base.z * rate);
    }

    public static Vector3 vector3Blend(Vector3 a, Vector3 b, float rate) {
        // rate 0 gives a and rate 1 gives b, computed in double. With a = (0,0,0), b = (10,0,0)
        // and rate 0.25 the result is (2.5,0,0).
        double ra = 1.0 - rate;
        return new Vector3(a.x * ra + b.x * rate, a.y * ra + b.y * rate, a.z * ra + b.z * rate);
    }

    public static Vector3 vector3SetLength(Vector3 vector, float length) {
        // Multiplies each component by length divided by the current length, which keeps the
        // direction: (3,4,0) with length 10 gives (6,8,0).
        float l = (float)vector.getLength();
        return new Vector3(vector.x * length / l, vector.y * length / l, vector.z * length / l);
    }

    /**
     * Vector3を動かす
     * @param v 移動元(破壊的に変更されるわけでは無い)
     * @param d 移動先
     * @param maxDistancePerSec 移動量
     * @return 移動後のVector3
     */
    public static Vector3 vector3Move(Vector3 v, Vector3 d, float maxDistancePerSec) {

        // Applies the snap rule of floatMove to straight-line distance in 3D.
        Vector3 dis = d.subtract(v);
        float length = (float) dis.getLength();
        // When the target is farther than one step, the unit direction to d times
        // maxDistancePerSec is added to v. From (0,0,0) toward (3,4,0) with step 1, the result is
        // (0.6,0.8,0).
        if (length <= maxDistancePerSec) {

            // 目的地までの距離が動ける距離以下なら到達したことにする。
            return d;
        }
        else {

            // 移動。
            return vector3MultAdd(dis.multiply(1.0 / length), maxDistancePerSec, v);
        }
    }

    /**
     * axisベクトルを単位ベクトルとみなして正射影したベクトルを求める
     * @param target 投影元ベクトル
     * @param axis 単位ベクトル
     * @return 投影結果
     */
    public static Vector3 vector3ProjectToAxis(Vector3 target, Vector3 axis) {
        // The dot product is not divided by the axis length, so the result is the true projection
        // only for a unit axis. With axis (0,0,1) and target (1,2,3) it is (0,0,3).
        return axis.multiply(target.getDotProduct(axis));
    }

    /**
     * target(spaceと同じ原点を持つとする)から、spaceに対して正射影した平面の法線とみなし、その平面に対して正射影したベクトルを求める。
     * @param target 投影元ベクトル(から原点)
     * @param normalFromOrigin spaceに対して正射影している平面の法線とみなすベクトル(から原点）
     * @return 投影結果(のposition)
     */
    public static Vector3 vector3ProjectToPlane(Vector3 target, Vector3 normalFromOrigin) {
        Vector3 proj = vector3ProjectToAxis(target, normalFromOrigin);
        // Removes the component along the normal and keeps the part lying in the plane through the
        // origin: target (1,2,3) with unit normal (0,0,1) gives (1,2,0).
        return target.subtract(proj);
    }

    /**
     * 2つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param child 子
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix3x3 matrix3x3Multiply(Matrix3x3 parent, Matrix3x3 child) {
        // The parent is the left operand, so when the product multiplies a vector, the child's
        // transform acts on it first.
        return parent.multiply(child);
    }

    /**
     * 3つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param sibling1 兄弟1
     * @param sibling2 兄弟2
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix3x3 matrix3x3Multiply3(Matrix3x3 parent, Matrix3x3 sibling1, Matrix3x3 sibling2) {
        // Multiplies left to right as ((parent · sibling1) · sibling2), so the last sibling acts
        // first on a transformed vector.
        return matrix3x3Multiply(parent, sibling1).multiply(sibling2);
    }

    /**
     * 4つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param sibling1 兄弟1
     * @param sibling2 兄弟2
     * @param sibling3 兄弟3
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix3x3 matrix3x3Multiply4(Matrix3x3 parent, Matrix3x3 sibling1, Matrix3x3 sibling2, Matrix3x3 sibling3) {
        // Adds one more right-hand factor to matrix3x3Multiply3, keeping the same order.
        return matrix3x3Multiply3(parent, sibling1, sibling2).multiply(sibling3);
    }

    /**
     * 5つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param sibling1 兄弟1
     * @param sibling2 兄弟2
     * @param sibling3 兄弟3
     * @param sibling4 兄弟4
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix3x3 matrix3x3Multiply5(Matrix3x3 parent, Matrix3x3 sibling1, Matrix3x3 sibling2, Matrix3x3 sibling3, Matrix3x3 sibling4) {
        return matrix3x3Multiply4(parent, sibling1, sibling2, sibling3).multiply(sibling4);
    }

    /**
     * 2つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param child 子
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix4x4 matrix4x4Multiply(Matrix4x4 parent, Matrix4x4 child) {
        // Follows the same ordering rule as matrix3x3Multiply, for 4x4 matrices; the 3-, 4- and
        // 5-factor versions below chain it left to right.
        return parent.multiply(child);
    }

    /**
     * 3つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param sibling1 兄弟1
     * @param sibling2 兄弟2
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix4x4 matrix4x4Multiply3(Matrix4x4 parent, Matrix4x4 sibling1, Matrix4x4 sibling2) {
        return matrix4x4Multiply(parent, sibling1).multiply(sibling2);
    }

    /**
     * 4つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param sibling1 兄弟1
     * @param sibling2 兄弟2
     * @param sibling3 兄弟3
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix4x4 matrix4x4Multiply4(Matrix4x4 parent, Matrix4x4 sibling1, Matrix4x4 sibling2, Matrix4x4 sibling3) {
        return matrix4x4Multiply3(parent, sibling1, sibling2).multiply(sibling3);
    }

    /**
     * 5つの行列から、親子関係を表す掛け合わせを行った行列を作成する。
     * @param parent 親
     * @param sibling1 兄弟1
     * @param sibling2 兄弟2
     * @param sibling3 兄弟3
     * @param sibling4 兄弟4
     * @return 親子関係を表す掛け合わせを行った行列
     */
    public static Matrix4x4 matrix4x4Multiply5(Matrix4x4 parent, Matrix4x4 sibling1, Matrix4x4 sibling2, Matrix4x4 sibling3, Matrix4x4 sibling4) {
        return matrix4x4Multiply4(parent, sibling1, sibling2, sibling3).multiply(sibling4);
    }

    /**
     * 法線変換等に使う逆転置行列を作成する。
     * @param m 変換元
     * @return 逆転置行列
     */
    public static Matrix3x3 matrix3x3InverseTranspose(Matrix3x3 m) {
        // For a pure rotation the inverse equals the transpose, so the result equals m; it differs
        // only when m scales or shears.
        return m.invert().transpose();
    }

    /**
     * 行列式の立方根から、拡縮のスケール値を取り出す。
     * @param m 値を取り出す元の行列
     * @return スケール値
     */
    public static float matrix3x3GetScale(Matrix3x3 m) {
        // A uniform scale s has determinant s³, so the cube root recovers s: a matrix scaling by 2
        // has determinant 8 and gives 2.
        double determ = m.getDeterminant();
        float scale = (float)Math.pow(determ, 1.0f / 3.0f);
        return scale;
    }

    public static Matrix3x3 matrix3x3SetScale(Matrix3x3 m, float s) {
        // Rebuilds the matrix as a rotation about m's axis and angle times a uniform scale s, so
        // any earlier scale, including a non-uniform one, is replaced.
        Vector3 n = matrix3x3GetRotationAxis(m);
        try {
            float rad = (float)m.getRotationAngle();
            return Matrix3x3.getRotation(rad, n).multiply(Matrix3x3.getScaling(new Vector3(s, s, s)));
        }
        catch (jp.torrerix.math.IllegalArgumentException e) {
            // The library's IllegalArgumentException is rethrown as an unchecked Error, so callers
            // need no handler.
            throw new Error(e);
        }
    }

    public static float matrix4x4GetScale(Matrix4x4 m) {
        // Reads the scale from the upper-left 3x3 only, so translation does not affect it.
        return matrix3x3GetScale(m.extract3x3());
    }

    public static Matrix4x4 matrix4x4SetScale(Matrix4x4 m, float s) {
        // Replaces the 3x3 part and then puts back the original translation, so the position is
        // kept.
        Matrix3x3 neo = matrix3x3SetScale(m.extract3x3(), s);
        Vector3 p = m.extractTranslation3();
        return Matrix4x4.getTransformation3(neo, p);
    }

    /**
     * 回転成分を表す軸を取り出す。
     * @param m 対象
     * @return 回転を表す軸
     */
    public static Vector3 matrix3x3GetRotationAxis(Matrix3x3 m) {
        try {
            // The zero check uses exact equality, so only an axis that is exactly zero is replaced
            // by (1,0,0). A NoRotationException becomes an Error.
            Vector3 axis = m.getRotationAxis();

            // 単位行列などのために取り出した軸が実質0である場合はあり得ないベクトルが入っているので、ちゃんとした方向ベクトルを返す。
            axis = (vector3IsZero(axis)) ? new Vector3(1.0f, 0.0f, 0.0f) : axis;

            return axis;
        }
        catch (NoRotationException e) {
            throw new Error(e);
        }
    }

    /**
     * 目標の行列と現在の行列とで差分の回転を算出し、
     * その回転を指定値まで制限したものを算出する。
     * @param m 変換元
     * @param target 到達目標
     * @param maxRadian 最大値
     * @return 補間後の行列
     */
    public static Matrix3x3 matrix3x3RotationMove(Matrix3x3 m, Matrix3x3 target, float maxRadian) {

        // diff holds the library's rotation difference between target and m. The sign of its angle
        // picks the direction of the limited step below.
        Matrix3x3 diff = Matrix3x3.getRotationDifference(target, m);

        float rad = (float)diff.getRotationAngle();

        // Snapping to target when the gap fits in one step lets repeated calls converge without
        // overshoot. With a 1.0 rad gap and maxRadian 0.25, the fourth call returns target.
        if (Math.abs(rad) <= maxRadian) {

            // 差分の角度が最大値以内であれば、目標に到達したとみなす。
            return target;
        }
        else {

            // 差分の角度が最大値を超えている場合は、調整を行う必要がある。
            try {

                Vector3 axis = diff.getRotationAxis();

                // 差分の軸で最大角度だけ回転させる。
                try {
                    double limitRad = (rad < 0.0f) ? -(double)maxRadian : (double)maxRadian;
                    // The limited rotation is the left factor, so it is applied after m rather
                    // than in m's local frame.
                    return Matrix3x3.getRotation(limitRad, axis).multiply(m);
                }
                catch (jp.torrerix.math.IllegalArgumentException e) {

                    // ここには到達しない。
                    throw new Error(e);
                }
            }
            catch (NoRotationException e) {

                // ここには到達しない。
                throw new Error(e);
            }
        }
    }

    /**
     * ある点を中心に、x,y,z軸に対して拡縮させる行列を作成。
     * @param scaleVec 軸に対しての拡縮変換 <a>Vector3</> インスタンス
     * @param pt 基準点 <a>Vector3</> インスタンス
     * @return 行列 <a>Matrix4x4</> インスタンス
     */
    public static Matrix4x4 matrix4x4PivotScalingMake(Vector3 scaleVec, Vector3 pt) {

        // Composes T(pt) · S · T(−pt): a point is shifted so pt sits at the origin, scaled, then
        // shifted back, which leaves pt fixed. With pt (1,0,0) and scale 2, the point (2,0,0) maps
        // to (3,0,0).
        Matrix4x4 centralizingMat = Matrix4x4.getTranslation3(pt);
        Matrix4x4 scalingMat = Matrix4x4.getScaling3(scaleVec);
        Matrix4x4 decentralizingMat = Matrix4x4.getTranslation3(pt.negate());

        return matrix4x4Multiply3(centralizingMat, scalingMat, decentralizingMat);
    }

    /**
     * ある点を中心に回転させる行列を作成。
     * @param rot 回転量
     * @param axis 回転軸
     * @param pt 基準点 <a>Vector3</> インスタンス
     * @return 行列 <a>Matrix4x4</> インスタンス
     */
    public static Matrix4x4 matrix4x4PivotRotationMake(float rot, Vector3 axis, Vector3 pt) {

        try {
            // Uses the same pivot sandwich as matrix4x4PivotScalingMake, with a rotation in place
            // of the scaling. An IllegalDirectionVectorException from the axis becomes an Error.
            Matrix4x4 centralizingMat = Matrix4x4.getTranslation3(pt);
            Matrix4x4 rotationMat = Matrix4x4.getRotation3(rot, axis);
            Matrix4x4 decentralizingMat = Matrix4x4.getTranslation3(pt.negate());

            return matrix4x4Multiply3(centralizingMat, rotationMat, decentralizingMat);

        } catch (IllegalDirectionVectorException e) {
            throw new Error(e);
        }
    }

    /**
     * Matrix4x4から位置の値を取り出す。
     * @param m 変換元
     * @return 位置
     */
    public static Vector3 matrix4x4GetPosition(Matrix4x4 m) {
        return m.extractTranslation3();
    }

    public static Matrix4x4 matrix4x4SetPosition(Matrix4x4 m, Vector3 p) {
        // The code reads getElements as row-major: indices 0–2, 4–6 and 8–10 are the rows of the
        // upper-left 3x3, and p goes into the last column. The bottom row is reset to 0,0,0,1
        // whatever m held there.
        double[] e = m.getElements();
        return new Matrix4x4(
                e[0], e[1], e[2], p.x,
                e[4], e[5], e[6], p.y,
                e[8], e[9], e[10], p.z,
                0, 0, 0, 1
        );
    }

    /**
     * 変更したい軸方向のみの回転にする。axisの符号が反転する場合は、最終的に反転処理が加わる。
     * @param m 制限を掛けたい行列 <a>Matrix3x3</> インスタンス
     * @param axis 制限したい回転軸 <a>Vector3</> インスタンス
     * @param oppositeRotation null でない場合は、元行列と制限後の行列との回転差分を算出する。
     * @return axis軸方向への回転に制限された行列 <a>Matrix3x3</> インスタンス
     */
    public static Matrix3x3 matrix3x3RotationConstrainWithAxis(Matrix3x3 m, Vector3 axis, Matrix3x3 oppositeRotation) {

        Matrix3x3 mat;

        //現在の回転成分の軸と角度を取得
        Vector3 nowAxis = matrix3x3GetRotationAxis(m);
        // When m has no rotation, the axis helper returns (1,0,0), so the dot product below still
        // has a direction to work with.
        float nowRad = (float)m.getRotationAngle();

        // 制限したい回転軸（axis）と現在の回転軸との内積から角度を得る。
        float rad = nowRad * (float)nowAxis.getDotProduct(axis);

        //現在の向きにベクトルを適用し、その回転軸が変更したい回転軸と平行なことを利用して、変更したい回転軸を回転軸とした回転行列を作成し、範囲内の角度分まで回転を加える。
        try {
            // The angle is the current angle times the dot product of the axes, which is the
            // cosine between them when both are unit length. A 1.0 rad turn about (0.6,0.8,0)
            // keeps 0.6 rad about the X axis and 0 about Z, and an opposite axis gives a negative
            // angle.
            mat = Matrix3x3.getRotation(rad, axis);
        }
        catch (jp.torrerix.math.IllegalArgumentException e) {
            throw new Error(e);
        }

        // The three-argument getRotationDifference is called only when oppositeRotation is
        // non-null, with that matrix as its last argument. Its return value is discarded, and mat
        // is returned in both cases.
        if (oppositeRotation != null) {

            // 逆回転を得る。
            Matrix3x3.getRotationDifference(m, mat, oppositeRotation);
        }

        return mat;
    }

    /**
     * Matrix4x4を用いて Vector3 の変換を行う。
     * @param m 変換に使う行列
     * @param v 変換対象のVector3
     * @return 変換後のVector3
     */
    public static Vector3 matrix4x4TransformVector3(Matrix4x4 m, Vector3 v) {

        // 4次元ベクトルへ変換。
        Vector4 target = Vector4.getFrom3(v);

        // 変換。
        target = m.multiply(target);

        // 3次元に戻す。
        return target.extract3().multiply(1.0 / target.w);
    }

    /**
     * Vector3形式の方向ベクトルにMatrix4x4の回転要素を適用する。移動などは適用しない。
     * @param m 変換に使う行列
     * @param v 変換対象のベクトル(結果は正規化されることに注意)
     * @return 変換後のVector3
     */
    public static Vector3 matrix4x4TransformDirectionVector3(Matrix4x4 m, Vector3 v) {

        // 回転成分だけ変換に回す。
        Matrix3x3 target = m.extract3x3();

        // Only the upper-left 3x3 is used, so translation has no effect, and any scale in m is
        // removed by the normalization that follows.
        Vector3 result = target.multiply(v);

        try {
            // If normalize throws ZeroVectorException, as a zero v would lead to, it is rethrown
            // as an unchecked Error.
            return result.normalize();
        }
        catch (ZeroVectorException e) {
            // あり得ない
            throw new Error(e);
        }
    }


    /**
     * 3x4行列に4行目の成分を足して4x4行列にする
     * @param m 変換元の3x4行列
     * @param p 4行目の成分
     * @return 変換後のMatrix4x4
     */
    public static Matrix4x4 matrix4x4From3x4(Matrix3x4 m, Vector4 p) {

        // p becomes the bottom row, so passing (0,0,0,1) gives an ordinary affine matrix.
        return new Matrix4x4(
                m.e11, m.e12, m.e13, m.e14,
                m.e21, m.e22, m.e23, m.e24,
                m.e31, m.e32, m.e33, m.e34,
                p.x, p.y, p.z, p.w
        );
    }

    /**
     * 画面の大きさを指定して射影投影変換行列(perspective)を作成する。
     * @param frameSize 画面の大きさ
     * @param focusLength 焦点距離
     * @param near ZのNear値
     * @param far ZのFar値
     * @return 射影投影変換行列
     */
    public static Matrix4x4 matrix4x4MakeProjectionWithFrameSize(Vector2 frameSize, float focusLength, float near, float far) {

        // 焦点距離を画面の半分の大きさで割った倍率。Y軸は向きを反転する。
        float hr_l = 2.0f * focusLength / (float)frameSize.x;
        // For example, an 800x600 frame with focusLength 400 gives 1.0 horizontally and about
        // 1.333 vertically, which is then negated.
        float vr_l = focusLength * 2.0f / (float)frameSize.y;

        // The bottom row (0,0,1,0) sets w to z, so after the divide by w, depth maps near to −1
        // and far to 1. With near 1 and far 3 the depth row is (2, −3): z = 1 gives (2 − 3)/1 =
        // −1, and z = 3 gives (6 − 3)/3 = 1.
        float distance = far - near;
        return new Matrix4x4(
                hr_l,   0.0f,       0.0f,           0.0f,
                0.0f,   -vr_l,      0.0f,           0.0f,
                0.0f,   0.0f,       (far+near)/distance,    -2*far*near/distance,
                0.0f,   0.0f,       1.0f,           0.0f
        );
    }

    /**
     * 変形前から変形後への差分の行列を算出する。（変形前の逆行列に変形後の行列を掛ける。)
     * @param m 変形後の値
     * @param from 変形前の値
     * @return 差分用の行列
     */
    public static Matrix4x4 matrix4x4MakeDelta(Matrix4x4 m, Matrix4x4 from) {
        Matrix4x4 invTf = from.invert();
        // Because from · (from⁻¹ · m) = m, appending the delta to from reproduces m.
        return invTf.multiply(m);
    }

    /**
     * 行列を処理で生成する。
     * @param ctrl 行列を操作するアクション。
     * @return 行列
     */
    public static Matrix4x4 matrix4x4Gen(Modifier ctrl) {

        // Starts from a new identity matrix, so the modifier builds on a neutral transform.
        return matrix4x4Modify(Matrix4x4.getIdentity(), ctrl);
    }

    /**
     * 行列を処理変更する。
     * @param m 変更元の行列
     * @param ctrl 行列を操作するアクション。
     * @return 変更後の行列
     */
    public static Matrix4x4 matrix4x4Modify(Matrix4x4 m, Modifier ctrl) {
        // The modifier edits m itself and the same instance is returned, so the caller's matrix
        // changes too.
        ctrl.modify(m);
        return m;
    }

    /**
     * 行列を参照渡し形式で掛け合わせる。
     * @param m 掛け合わせる元の行列
     * @param other パラメータとして指定する行列
     */
    public static void matrix4x4RefMultiply(Matrix4x4 m, Matrix4x4 other) {

        // The full product is computed before setElements writes into m, so m can be both operand
        // and destination. The new m is m · other.
        m.setElements(m.multiply(other).getElements());
    }

    /**
     * 行列を参照渡し形式で掛け合わせる。
     * @param m 掛け合わせる元の行列
     * @param other1 パラメータとして指定する行列1
     * @param other2 パラメータとして指定する行列2
     */
    public static void matrix4x4RefMultiply3(Matrix4x4 m, Matrix4x4 other1, Matrix4x4 other2) {

        // Applies the factors in order, giving m · other1 · other2, so other2 acts first on a
        // transformed vector.
        matrix4x4RefMultiply(m, other1);
        matrix4x4RefMultiply(m, other2);
    }

    /**
     * 行列を参照渡し形式で掛け合わせる。
     * @param m 掛け合わせる元の行列
     * @param other1 パラメータとして指定する行列1
     * @param other2 パラメータとして指定する行列2
     * @param other3 パラメータとして指定する行列3
     */
    public static void matrix4x4RefMultiply4(Matrix4x4 m, Matrix4x4 other1, Matrix4x4 other2, Matrix4x4 other3) {

        // Uses the same chaining as matrix4x4RefMultiply3, giving m · other1 · other2 · other3.
        matrix4x4RefMultiply(m, other1);
        matrix4x4RefMultiply(m, other2);
        matrix4x4RefMultiply(m, other3);
    }

    /**
     * 行列を参照渡し形式で掛け合わせる。
     * @param m 掛け合わせる元の行列
     * @param other1 パラメータとして指定する行列1
     * @param other2 パラメータとして指定する行列2
     * @param other3 パラメータとして指定する行列3
     * @param other4 パラメータとして指定する行列4
     */
    public static void matrix4x4RefMultiply5(Matrix4x4 m, Matrix4x4 other1, Matrix4x4 other2, Matrix4x4 other3, Matrix4x4 other4) {

        // Uses the same chaining with four factors.
        matrix4x4RefMultiply(m, other1);
        matrix4x4RefMultiply(m, other2);
        matrix4x4RefMultiply(m, other3);
        matrix4x4RefMultiply(m, other4);
    }

    /**
     * 引数の平行移動を参照渡し形式で追加する
     * @param m 適用先の行列
     * @param p 平行移動の中身
     */
    public static void matrix4x4RefTranslate(Matrix4x4 m, Vector3 p) {

        // Right multiplication puts the translation in m's local frame, so it moves a point before
        // m's existing transforms act on it.
        Matrix4x4 t = Matrix4x4.getTranslation3(p);
        matrix4x4RefMultiply(m, t);
    }

    /**
     * 引数の拡縮を参照渡し形式で追加する
     * @param m 適用先の行列
     * @param s スケール値
     */
    public static void matrix4x4RefScale(Matrix4x4 m, Vector3 s) {

        Matrix4x4 sc = Matrix4x4.getScaling3(s);
        matrix4x4RefMultiply(m, sc);
    }

    /**
     * 引数の拡縮を参照渡し形式で追加する
     * @param m 適用先の行列
     * @param s スケール値
     */
    public static void matrix4x4RefScale(Matrix4x4 m, float s) {

        // Applies a uniform scale s on all three axes.
        matrix4x4RefScale(m, new Vector3(s, s, s));
    }

    /**
     * 引数の方向への回転を参照渡し形式で追加する
     * @param m 適用先の行列
     * @param angle 回転の角度
     * @param axis 回転する軸
     */
    public static void matrix4x4RefRotate(Matrix4x4 m, float angle, Vector3 axis) {

        try {
            // Appends the rotation on the right, like the other Ref methods. An
            // IllegalDirectionVectorException from the axis is rethrown as an Error.
            Matrix4x4 t = Matrix4x4.getRotation3(angle, axis);
            matrix4x4RefMultiply(m, t);
        }
        catch (IllegalDirectionVectorException e) {
            throw new Error(e);
        }
    }

    public static void matrix4x4RefPivotRotate(Matrix4x4 m, float angle, Vector3 axis, Vector3 pivot) {

        // Appends a rotation about pivot rather than about the origin.
        Matrix4x4 mat = matrix4x4PivotRotationMake(angle, axis, pivot);
        matrix4x4RefMultiply(m, mat);
    }

    /**
     * 3x3行列を追加する。位置の値は無視される。
     * @param m 適用先の行列
     * @param t 3x3行列
     */
    public static void matrix4x4RefTransform3x3(Matrix4x4 m, Matrix3x3 t) {
        // A zero translation means only the 3x3 part is appended.
        matrix4x4RefTransform(m, t, new Vector3(0.0, 0.0, 0.0));
    }

    /**
     * 3x3行列と位置を行列に追加する。
     * @param m 適用先の行列
     * @param t 3x3行列
     * @param p 位置
     */
    public static void matrix4x4RefTransform(Matrix4x4 m, Matrix3x3 t, Vector3 p) {
        // Builds one affine matrix from t and p and appends it on the right, the same way
        // matrix4x4RefMultiply does.
        Matrix4x4 mat = Matrix4x4.getTransformation3(t, p);
        mat = m.multiply(mat);
        m.setElements(mat.getElements());
    }

    public static void matrix4x4RefProjectionWithFrameSize(Matrix4x4 m, Vector2 frameSize, float focusLength, float near, float far) {

        // Appends the projection on the right, so it acts on points before anything already in m.
        matrix4x4RefMultiply(m, matrix4x4MakeProjectionWithFrameSize(frameSize, focusLength, near, far));
    }

    /**
     * 矩形からほかの矩形に変換するための行列成分を参照渡し形式で表す行列に追加する。
     * @param m 基準となる行列
     * @param src 移動元の矩形
     * @param dst　移動先の矩形
     * @param isReverseX X方向の値の向きが逆の場合は反転する。
     * @param isReverseY Y方向の値の向きが逆の場合は反転する。
     */
    public static void matrix4x4RefRectTransform(Matrix4x4 m, Rect2 src, Rect2 dst, boolean isReverseX, boolean isReverseY) {

        // 位置を移動して寄せる。
        Vector2 dMin = new Vector2(dst.getMinX(), dst.getMinY());
        // The three appends form m · T(dMin) · S · T(−sMin), so a point is shifted by −sMin,
        // scaled, then shifted by dMin. A src at (0,0) of size 100x50 mapped onto a dst at (−1,−1)
        // of size 2x2 sends (50,25) to (0,0).
        matrix4x4RefTranslate(m, new Vector3(dMin.x, dMin.y, 0.0));

        // 倍率。
        // サイズが負の値でも、向きを明示的に指定する。
        float xs = (float)((isReverseX ? -1 : 1) * dst.getSize().x / src.getSize().x);
        // The flags only flip the sign of the scale, which mirrors about the dst minimum corner:
        // with isReverseY, the y scale 2/50 = 0.04 becomes −0.04.
        float ys = (float)((isReverseY ? -1 : 1) * dst.getSize().y / src.getSize().y);

        matrix4x4RefScale(m, new Vector3(xs, ys, 1.0));

        // 矩形に寄せる。
        Vector2 sMin = new Vector2(src.getMinX(), src.getMinY());
        matrix4x4RefTranslate(m, new Vector3(-sMin.x, -sMin.y, 0.0));
    }

    /**
     * インチからミリメートルに変換する
     * @param inch インチの値
     * @return ミリメートルの値
     */
    public static float inchToMillimeter(float inch) {
        // One inch is defined as exactly 25.4 mm, so 2 inches gives 50.8 mm.
        return inch * 25.4f;
    }

    /**
     * ミリメートルからインチに変換する
     * @param mm ミリメートルの値
     * @return インチの値
     */
    public static float millimeterToInch(float mm) {
        // The inverse of inchToMillimeter: 50.8 mm gives 2 inches, within float rounding.
        return mm / 25.4f;
    }
}
