/*
 * Static geometry helpers for layout and camera mapping. Fit helpers scale a size to lie inside a
 * target, keeping its aspect ratio; fill helpers scale it to cover the target. The rect variants
 * also place the scaled size inside a target rect using fractional alignment. Further helpers
 * build rects from centres or corners and map screen orientations to angles. The camera helpers
 * chain those angles into transforms between view coordinates, the camera's image plane and its GL
 * projection.
 */
package com.pelnetia.connect.tbk;

import android.graphics.PointF;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;
import jp.torrerix.math.ZeroVectorException;

public class Layouts {
    public static boolean sizeIsAspectRatioHigher(Vector2 size, Vector2 to) {
        // Cross-multiplies to compare size.x/size.y with to.x/to.y without dividing; e.g. 16x9
        // against 4x3 gives 48 >= 36, so true. Equal ratios also give true.
        return size.x * to.y >= to.x * size.y;
    }

    public static Vector2 sizeWidthFit(Vector2 size, float x) {
        double dx = x;
        // Keeps the aspect ratio while setting the width, e.g. 1920x1080 at width 960 gives
        // 960x540.
        double dy = dx * size.y / size.x;
        return new Vector2(dx, dy);
    }

    public static Vector2 sizeHeightFit(Vector2 size, float y) {
        double dy = y;
        double dx = dy * size.x / size.y;
        return new Vector2(dx, dy);
    }

    public static Vector2 sizeFit(Vector2 size, Vector2 to) {
        // A relatively wider size is fitted by width, e.g. 16x9 into 4x3 gives 4x2.25, inside the
        // target.
        return sizeIsAspectRatioHigher(size, to) ? sizeWidthFit(size, (float)to.x) : sizeHeightFit(size, (float)to.y);
    }

    public static Vector2 sizeFill(Vector2 size, Vector2 to) {
        // Uses the opposite axis from sizeFit, e.g. 16x9 filling 4x3 gives about 5.33x3,
        // overflowing horizontally.
        return sizeIsAspectRatioHigher(size, to) ? sizeHeightFit(size, (float)to.y) : sizeWidthFit(size, (float)to.x);
    }

    public static Rect2 sizeWidthFitRect(Vector2 size, Rect2 to, float y) {
        float dx = (float)to.getSize().x;
        float dy = (float)(dx * size.y / size.x);

        // y aligns vertically: 0 puts the result at minY, 0.5 centres it, 1 aligns it to the top
        // edge. E.g. a target of height 100 with dy 60 and y 0.5 starts at minY + 20. When
        // filling, dy exceeds the height, so the offset goes negative.
        return new Rect2(new Vector2(to.getMinX(), to.getMinY() + (to.getSize().y - dy) * y), new Vector2(dx, dy));
    }

    public static Rect2 sizeHeightFitRect(Vector2 size, Rect2 to, float x) {
        float dy = (float)to.getSize().y;
        float dx = (float)(dy * size.x / size.y);

        return new Rect2(new Vector2(to.getMinX() + (to.getSize().x - dx) * x, to.getMinY()), new Vector2(dx, dy));
    }

    public static Rect2 sizeFitRect(Vector2 size, Rect2 to, float x, float y) {
        // Only y matters when fitting by width and only x when fitting by height.
        return sizeIsAspectRatioHigher(size, to.getSize()) ? sizeWidthFitRect(size, to, y) : sizeHeightFitRect(size, to, x);
    }

    public static Rect2 sizeFillRect(Vector2 size, Rect2 to, float x, float y) {
        return sizeIsAspectRatioHigher(size, to.getSize()) ? sizeHeightFitRect(size, to, x) : sizeWidthFitRect(size, to, y);
    }

    public static Rect2 sizeFitRectCenter(Vector2 size, Rect2 to) {
        return sizeFitRect(size, to, 0.5f, 0.5f);
    }

    public static Rect2 sizeFillRectCenter(Vector2 size, Rect2 to) {
        return sizeFillRect(size, to, 0.5f, 0.5f);
    }

    public static Rect2 rectMakeCenter(Vector2 size, PointF center) {
        return new Rect2(new Vector2(center.x - size.x / 2.0, center.y - size.y / 2.0), size);
    }

    public static Rect2 rectMakeCenterZero(Vector2 size) {
        return new Rect2(new Vector2(-size.x / 2.0, -size.y / 2.0), size);
    }

    public static Rect2 rectSquareMakeCenter(float size, PointF center) {
        double dsize = size;
        return new Rect2(new Vector2(center.x - dsize / 2.0, center.y - dsize / 2.0), new Vector2(dsize, dsize));
    }

    public static Rect2 rectSquareMakeCenterZero(float size) {
        double dsize = size;
        return new Rect2(new Vector2(-dsize / 2.0, -dsize / 2.0), new Vector2(dsize, dsize));
    }

    /**
     * Corners may come in any order and the size is never negative, e.g. (5,1) and (2,4) give
     * origin (2,1), size (3,3).
     */
    public static Rect2 rectMakeCornerPoints(float x0, float y0, float x1, float y1) {
        float minx = Math.min(x0, x1);
        float miny = Math.min(y0, y1);
        float maxx = Math.max(x0, x1);
        float maxy = Math.max(y0, y1);

        return new Rect2(new Vector2(minx, miny), new Vector2(maxx - minx, maxy - miny));
    }

    public static Vector2 sizeMultiply(Vector2 s, float m) {
        return new Vector2(s.x * m, s.y * m);
    }

    public static float sizeGetDiagonalLength(Vector2 size) {
        return (float)Math.sqrt(size.x * size.x + size.y * size.y);
    }

    public static float sizeGetShortEdgeLength(Vector2 size) {
        return (float)Math.min(size.x, size.y);
    }

    public static float sizeGetLongEdgeLength(Vector2 size) {
        return (float)Math.max(size.x, size.y);
    }

    public static float orientationAngle(Orientation.ScreenOrientation o) {
        // Portrait 0, LandscapeRight π/2, PortraitUpsideDown π, LandscapeLeft 3π/2; any other
        // value falls through to 0.
        switch (o) {
            case Portrait:
                return 0;
            case LandscapeRight:
                return (float)Math.PI * 0.5f;
            case LandscapeLeft:
                return (float)Math.PI * 1.5f;
            case PortraitUpsideDown:
                return (float)Math.PI;
        }
        return 0;
    }

    public static Vector2 sizeAspectSwap(Vector2 size) {
        return new Vector2(size.y, size.x);
    }

    public static Vector2 landscapeSize(Vector2 size, Orientation.ScreenOrientation o) {
        // Landscape sizes are returned unchanged and portrait ones swapped, e.g. 1080x1920 in
        // Portrait gives 1920x1080.
        switch (o) {
            case LandscapeLeft:
            case LandscapeRight:
                return size;
            case PortraitUpsideDown:
            case Portrait:
                return sizeAspectSwap(size);
        }
        return sizeAspectSwap(size);
    }

    public static float uiViewOrientationToCameraAngle(Orientation.ScreenOrientation vo) {
        // Measured from LandscapeRight: LandscapeRight 0, Portrait −π/2, PortraitUpsideDown π/2,
        // LandscapeLeft π.
        return orientationAngle(vo) - orientationAngle(Orientation.ScreenOrientation.LandscapeRight);
    }

    public static Matrix3x3 uiViewOrientationToCamera(Orientation.ScreenOrientation vo) {
        try {
            return Matrix3x3.getRotation(uiViewOrientationToCameraAngle(vo), new Vector3(0, 0, 1));
        } catch (jp.torrerix.math.IllegalArgumentException e) {
            // The rotation axis is the fixed z axis, so the library's checked exception is turned
            // into an Error instead of being passed on.
            throw new Error(e);
        }
    }

    public static Matrix4x4 uiViewToCameraPlane(Vector2 vs, Orientation.ScreenOrientation vo) {
        // Combines the orientation rotation about z with a translation by minus half the view
        // size.
        Matrix4x4 model = Matrix4x4.getTransformation3(uiViewOrientationToCamera(vo), new Vector3(0, 0, 0));
        Maths.matrix4x4RefTranslate(model, new Vector3(-vs.x / 2.0, -vs.y / 2.0, 0));
        return model;
    }

    public static Matrix4x4 uiViewToCameraFrustum(Vector2 vs, Orientation.ScreenOrientation vo, Vector2 cf, float cp, float cz) {
        // csize is the camera frame scaled to cover the view in landscape terms. csize_height is
        // the image-plane height at distance cz for field angle cp, i.e. 2·cz·tan(half angle), so
        // a 45-degree half angle gives 2·cz. Their ratio scales view units into plane units.
        Vector2 csize = sizeFill(cf, landscapeSize(vs, vo));
        float csize_height = cz * 2 * (float)Math.tan(Maths.radian(cp) / 2);
        Matrix4x4 model = Matrix4x4.getTranslation3(new Vector3(0, 0, cz));
        Maths.matrix4x4RefScale(model, (float)(csize_height / csize.y));
        Maths.matrix4x4RefMultiply(model, uiViewToCameraPlane(vs, vo));
        return model;
    }

    public static Vector3 uiViewPointToEyeDirection(PointF p, Vector2 vs, Orientation.ScreenOrientation vo, Vector2 cf, float cz) {
        // This method's fifth parameter is passed as the field angle, with the plane placed at
        // distance 1; the mapped point is then normalised into a unit direction.
        Matrix4x4 model = uiViewToCameraFrustum(vs, vo, cf, cz, 1);
        Vector3 eye = Maths.matrix4x4TransformVector3(model, new Vector3(p.x, p.y, 0));
        try {
            return eye.normalize();
        } catch (ZeroVectorException e) {
            throw new Error(e);
        }
    }

    public static Matrix4x4 cameraGLProjection(Vector2 vs, float cp, Vector2 cf, Orientation.ScreenOrientation vo, float near, float far) {
        // cy is the frame height at unit distance and cx follows the view's aspect ratio. Portrait
        // orientations swap them into the camera's landscape axes before the camera frame is
        // fitted inside.
        double cy = 2 * (float)Math.tan(Maths.radian(cp) / 2);
        double cx = cy * vs.x / vs.y;
        Vector2 csize = new Vector2(cx, cy);
        if (vo == Orientation.ScreenOrientation.Portrait || vo == Orientation.ScreenOrientation.PortraitUpsideDown) {
            csize = sizeAspectSwap(csize);
        }
        Vector2 fsize = sizeFit(cf, csize);

        Matrix4x4 model = Maths.matrix4x4MakeProjectionWithFrameSize(fsize, 1.0f, near, far);
        // Rotating by the negative view-to-camera angle undoes the screen orientation applied on
        // the camera side.
        Maths.matrix4x4RefRotate(model, -uiViewOrientationToCameraAngle(vo), new Vector3(0, 0, 1));
        return model;
    }

    public static Matrix4x4 cameraFrustumToUIView(Vector2 vs, float cp, Vector2 cf, Orientation.ScreenOrientation vo, float n, float f) {
        // Combines a translation and scale by half the camera frame size with the projection,
        // bringing normalised coordinates onto the 0..cf frame range.
        Matrix4x4 model = Matrix4x4.getTranslation3(new Vector3(cf.x / 2.0, cf.y / 2.0, 0));
        Maths.matrix4x4RefScale(model, new Vector3(cf.x / 2.0, cf.y / 2.0, 1));
        Maths.matrix4x4RefMultiply(model, cameraGLProjection(vs, cp, cf, vo, n, f));
        return model;
    }
}
