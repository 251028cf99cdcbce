package jp.torrerix.ar;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * Smooths transformations with separate half-life times for rotation around z-axis, rotation around x and y
 * axes, and translation. The z rotation half-life is adjusted by the viewing direction.
 */
public class ViewDependentFilter extends HistoryingFilter {
    /**
     * Half-lives are in the same time unit as elapsedTime; larger values smooth more and follow
     * changes more slowly.
     */
    private double zRotationHalfLife = 0.02f;
    private double xyRotationHalfLife = 0.005f;
    private double translationHalfLife = 0.01f;
    /**
     * Seconds, since it is compared against wall-clock seconds.
     */
    private double maxEstimationTime = 0.2;

    /**
     * The half-life time for rotation around z-axis. Used as a parameter for data smoothing.
     */
    public double getZRotationHalfLife() {
        return zRotationHalfLife;
    }

    /**
     * The half-life time for rotation around z-axis. Used as a parameter for data smoothing.
     */
    public void setZRotationHalfLife(double zRotationHalfLife) {
        this.zRotationHalfLife = zRotationHalfLife;
    }

    /**
     * The half-life time for rotation around x and y axes. Used as a parameter for data smoothing.
     */
    public double getXyRotationHalfLife() {
        return xyRotationHalfLife;
    }

    /**
     * The half-life time for rotation around x and y axes. Used as a parameter for data smoothing.
     */
    public void setXyRotationHalfLife(double xyRotationHalfLife) {
        this.xyRotationHalfLife = xyRotationHalfLife;
    }

    /**
     * The half-life time for translation. Used as a parameter for data smoothing.
     */
    public double getTranslationHalfLife() {
        return translationHalfLife;
    }

    /**
     * The half-life time for translation. Used as a parameter for data smoothing.
     */
    public void setTranslationHalfLife(double translationHalfLife) {
        this.translationHalfLife = translationHalfLife;
    }

    /**
     * The maximum time for doing estimation. This property controls behavior of the filter when given data is
     * invalid. If an invalid data follows after a set of valid data, estimated data is used as a current filtered
     * data for {@code maxEstimationTime} seconds. After that, the filter gives up estimation and tells it's
     * inappropriate to display content.
     */
    public double getMaxEstimationTime() {
        return maxEstimationTime;
    }

    /**
     * The maximum time for doing estimation. This property controls behavior of the filter when given data is
     * invalid. If an invalid data follows after a set of valid data, estimated data is used as a current filtered
     * data for {@code maxEstimationTime} seconds. After that, the filter gives up estimation and tells it's
     * inappropriate to display content.
     */
    public void setMaxEstimationTime(double maxEstimationTime) {
        this.maxEstimationTime = maxEstimationTime;
    }

    @Override
    protected int getHistoryQueueSize() {
        // Only the previous result is needed, because each output is blended from it and the new
        // input.
        return 1;
    }

    @Override
    protected Result createFilterResult(boolean valid, Matrix4x4 transformation, double elapsedTime) {
        History previousHistory = getHistoryQueue().peekLast();

        // With no valid previous result there is nothing to blend or estimate from, so the input
        // passes through unfiltered.
        if (previousHistory == null || !previousHistory.getResult().isValid()) {
            return new Result(valid, false, 0, transformation);
        }

        if (!valid) {
            // The estimation window runs from the last valid input on the wall clock. Inside it,
            // the previous transformation is repeated and marked as estimated. Once the window has
            // passed, the result is invalid with a null transformation.
            if (System.currentTimeMillis() / 1000.0 < previousHistory.getLastValidTime() + getMaxEstimationTime()) {
                return new Result(true, true, previousHistory.getTime() + elapsedTime - previousHistory.getLastValidTime(), previousHistory.getResult().getTransformation());
            } else {
                return new Result(false, false, 0, null);
            }
        }

        Matrix3x3 rotation = transformation.extract3x3();
        Vector3 translation = transformation.extractTranslation3();
        Matrix3x3 previousRotation = previousHistory.getResult().getTransformation().extract3x3();
        Vector3 previousTranslation = previousHistory.getResult().getTransformation().extractTranslation3();

        // This is the z component of the viewing direction in the object's frame, averaged over
        // the current and previous rotations. Its range is -1 to 1.
        double viewDependency = (new Vector3(0, 0, 1).getDotProduct(rotation.invert().multiply(new Vector3(0, 0, -1 /* because pointing opposite to the OpenGL's viewing */))) + new Vector3(0, 0, 1).getDotProduct(previousRotation.invert().multiply(new Vector3(0, 0, -1 /* because pointing opposite to the OpenGL's viewing */)))) / 2;
        // 1/sin of the viewing angle. At 0 it gives 1; at 0.8 it gives about 1.67. At ±1 it is
        // infinite, which makes factorToCurrentZ 0.
        double vdfix = 1 / Math.sqrt(1 - viewDependency * viewDependency);

        // This is the fraction of the way to move toward the new value. With elapsedTime equal to
        // one half-life it is 0.5; with two half-lives it is 0.75.
        double factorToCurrentZ = 1 - Math.pow(0.5, elapsedTime / (getZRotationHalfLife() * vdfix));
        double factorToCurrentXY = 1 - Math.pow(0.5, elapsedTime / getXyRotationHalfLife());
        double factorToCurrentT = 1 - Math.pow(0.5, elapsedTime / getTranslationHalfLife());


        // This is the part of the change that turns the previous z-axis onto the current one.
        // xyRotation is what getRotationDifference leaves after it.
        Matrix3x3 zRotation = computeZRotation(previousRotation, rotation);
        Matrix3x3 xyRotation = Matrix3x3.getRotationDifference(Matrix3x3.getRotationDifference(rotation, previousRotation), zRotation);

        Matrix3x3 identity = Matrix3x3.getIdentity();
        // Interpolating from identity takes only the given fraction of each part of the change.
        Matrix3x3 newRotationForZ = Matrix3x3.interpolateRotations(identity, zRotation, factorToCurrentZ);
        Matrix3x3 newRotationForXY = Matrix3x3.interpolateRotations(identity, xyRotation, factorToCurrentXY);

        // zRotation is applied first, then xyRotation, on top of previousRotation. Translation is
        // a linear blend, prev*(1-f)+cur*f.
        Matrix4x4 newTransformation = Matrix4x4.getTransformation3(newRotationForXY.multiply(newRotationForZ).multiply(previousRotation), previousTranslation.multiply(1 - factorToCurrentT).add(translation.multiply(factorToCurrentT)));

        return new Result(true, false, 0, newTransformation);
    }

    /*
     * Computes the rotation that turns the z-axis of |fromRotation| into the z-axis of |toRotation|.
     */
    private static Matrix3x3 computeZRotation(Matrix3x3 fromRotation, Matrix3x3 toRotation) {
        Vector3 z = new Vector3(0, 0, 1);

        Vector3 fromDirection = fromRotation.multiply(z);
        Vector3 toDirection = toRotation.multiply(z);
        Vector3 axis = fromDirection.getCrossProduct(toDirection);

        // Non-finite input rotations yield no usable axis, so no z-axis change is applied.
        if (!axis.isFinite()) {
            return Matrix3x3.getIdentity();
        }

        try {
            // Any IllegalArgumentException here also means no z-axis change this frame.
            return Matrix3x3.getRotation(fromDirection.getAngleBetween(toDirection), axis);
        } catch (jp.torrerix.math.IllegalArgumentException e) {
            // To suppress unexpected exception for unobvious reason.
            return Matrix3x3.getIdentity();
        }
    }
}
