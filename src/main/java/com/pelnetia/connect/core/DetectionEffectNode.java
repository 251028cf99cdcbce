/*
 * A scene-graph node that draws one randomly chosen image on a quad at a screen point, fading it
 * in and then out over animationDuration seconds. The caller places it with
 * updatePositionWithPoint. The caller also polls shouldDisappear each frame, which sets the quad's
 * alpha from the time elapsed since construction and reports when the fade has ended.
 */
package com.pelnetia.connect.core;

import com.pelnetia.connect.tbk.Layouts;
import com.pelnetia.connect.tbk.Orientation;

import java.util.Date;
import java.util.List;

import jp.torrerix.ar.ARView;
import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.cg.Color;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.Quad;
import jp.torrerix.cg.Texture;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

public class DetectionEffectNode extends Node {

    private ARView<List<FeaturePointsEngine.Result>> arView;
    private Quad quad;
    private float size;
    private Date createdDate;
    private float animationDuration;
    private float rate;
    private boolean shouldDisappear;

    public DetectionEffectNode(ARView<List<FeaturePointsEngine.Result>> arView, float size, List<Image> images, float animationDuration) {
        this.arView = arView;
        // The quad starts fully transparent and only becomes visible once shouldDisappear has been
        // called.
        quad = createEffectQuad(getRandomImage(images));
        addElement(quad);
        shouldDisappear = false;
        this.size = size;
        createdDate = new Date();
        this.animationDuration = animationDuration;
        this.rate = 0;
    }

    public Image getRandomImage(List<Image> images) {
        if (images.size() == 0) return null;
        // Math.random() is in [0, 1), so the index is in [0, size - 1]; with three images and 0.9
        // it is floor(2.7) = 2.
        int index = (int) Math.floor(Math.random() * images.size());
        return images.get(index);
    }

    public void updatePositionWithPoint(Vector2 point) {
        setTransformation(getEffectNodeMatrix(point));
    }

    public Quad createEffectQuad(Image image) {
        Quad quad = new Quad(getColorWithAlpha(0));
        quad.setTexture(new Texture(image));
        return quad;
    }

    public Color getColorWithAlpha(float alpha) {
        // Alpha from 0 to 1 is scaled to 0-255 and truncated, so 0.5 gives 127.
        return new Color(255, 255, 255, (int) (alpha * 255));
    }

    public Matrix4x4 getEffectNodeMatrix(Vector2 point) {
        Matrix4x4 cameraFrustum = Layouts.uiViewToCameraFrustum(
                new Vector2(arView.getWidth(), arView.getHeight()),
                Orientation.getOrientation(ApplicationManager.getDefaultManager().getContext()),
                new Vector2(arView.getVideoStream().getCameraProperty().getWidth(), arView.getVideoStream().getCameraProperty().getHeight()),
                (float) arView.getVideoStream().getCameraProperty().getFovY(),
                100);
        // Read right to left for vertices: scale uniformly by size, move to the point, then apply
        // the view-to-frustum matrix built from view size, orientation, camera resolution and
        // vertical field of view.
        return Matrix4x4.getIdentity()
                .multiply(cameraFrustum)
                .multiply(Matrix4x4.getTranslation3(new Vector3(point.x, point.y, 0)))
                .multiply(Matrix4x4.getScaling3(new Vector3(size, size, size)));
    }

    public float getRate() {
        Date now = new Date();
        long duration = now.getTime() - createdDate.getTime();
        // Elapsed milliseconds to seconds over the duration, capped at 1: 1500 ms with a duration
        // of 3 gives 0.5.
        float r = ((float)duration) / 1000 / animationDuration;
        return (r >= 1) ? 1 : r;
    }

    public boolean shouldDisappear() {
        rate = getRate();
        // Alpha rises as rate * 2, then falls as (1 - rate) * 2, peaking at 1 when rate is 0.5;
        // rates 0.25 and 0.75 both give 0.5.
        if (rate < 0.5) {
            quad.setColor(getColorWithAlpha(rate * 2));
        } else {
            quad.setColor(getColorWithAlpha((1 - rate) * 2));
        }
        return rate >= 1;
    }

}
