/*
 * Contract for objects with a current transformation and a save stack. transform multiplies a
 * matrix onto the left of the current one, pushTransformation saves the current matrix and
 * popTransformation restores it, and each mutator returns the object so calls can be chained.
 */
package jp.torrerix.cg;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * 変換行列のスタックをもつもののインターフェースです。transform(M) は現在の変換の左から M をかけます。
 */
public interface Transformation {

	Matrix4x4 getTransformation();

	void setTransformation(Matrix4x4 transformation);

	Matrix4x4 getBaseTransformation();

	Transformation clearTransformation();

	/**
	 * Because transform multiplies on the left, calling transform(A) and then transform(B) on
	 * current M leaves B·A·M, so A acts on points first.
	 */
	Transformation transform(Matrix4x4 transformation);

	Transformation pushTransformation();

	Transformation popTransformation();

	Transformation translate(Vector3 p);

	Transformation translate(double x, double y, double z);

	Transformation scale(double f);

	Transformation scale(Vector3 scale);

	Transformation scale(double f, Vector3 c);

	Transformation scale(Vector3 scale, Vector3 c);

	Transformation scale(double x, double y, double z);

	Transformation scale(double f, double x, double y, double z);

	Transformation scale(double sx, double sy, double sz, double cx, double cy, double cz);

	Transformation rotate(double angle, Vector3 axis) throws IllegalDirectionVectorException;

	Transformation rotate(double angle, Vector3 axis, Vector3 c) throws IllegalDirectionVectorException;

	Transformation rotate(double angle, double x, double y, double z) throws IllegalDirectionVectorException;

	Transformation rotate(double angle, double x, double y, double z, double cx, double cy, double cz) throws IllegalDirectionVectorException;

	Transformation rotateInDegrees(double angle, Vector3 axis) throws IllegalDirectionVectorException;

	Transformation rotateInDegrees(double angle, Vector3 axis, Vector3 c) throws IllegalDirectionVectorException;

	Transformation rotateInDegrees(double angle, double x, double y, double z) throws IllegalDirectionVectorException;

	Transformation rotateInDegrees(double angle, double x, double y, double z, double cx, double cy, double cz) throws IllegalDirectionVectorException;
}
