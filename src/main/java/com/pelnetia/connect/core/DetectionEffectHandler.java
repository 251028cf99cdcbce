/*
 * Runs a feature-point detector on the AR view's latest rendered frame and draws short animated
 * effect nodes at a random sample of the points it finds. handleEffect creates the detector, the
 * keypoint buffer and the node list on its first call, fills the buffer with the detected points,
 * and then calls renderEffect. renderEffect removes the nodes that have finished, adds new nodes
 * under a shared root node, sets up the OpenGL matrices and draws. renderEffect depends on the
 * state created by handleEffect, and shutdown clears the detector so that the next handleEffect
 * builds everything again.
 */
package com.pelnetia.connect.core;

import android.opengl.GLES10;

import java.util.ArrayList;
import java.util.List;

import jp.co.torrerix.qxlib.Detector;
import jp.torrerix.ar.ARView;
import jp.torrerix.ar.FeaturePointsEngine;
import jp.torrerix.ar.PixelFormat;
import jp.torrerix.cg.Image;
import jp.torrerix.cg.Node;
import jp.torrerix.cg.RenderUnit;
import jp.torrerix.math.Rect2;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

public class DetectionEffectHandler
{
    /**
     * Roughly how many new effect nodes shouldApply lets through on each frame, whatever the
     * number of detected points.
     */
    private static final int MAX_NUM_OF_FEATUREPOINTS_TO_SHOW = 5;
    /**
     * This size and the following duration are passed to every DetectionEffectNode that is
     * created.
     */
    private static final float EFFECT_SIZE = 40.0f;
    private static final float EFFECT_ANIMATION_DURATION = 0.25f;

    private ARView<List<FeaturePointsEngine.Result>> arView;
    private Detector detector;
    /**
     * Holds x and y pairs next to each other, so point i is at indexes 2i and 2i+1. Its length is
     * twice keypointCapacity.
     */
    private float[] keypointBuffer;
    private int keypointCapacity;
    /**
     * Number of valid pairs from the last detection. renderEffect reads only this many and ignores
     * older data further along the buffer.
     */
    private int keypointCount;
    private List<DetectionEffectNode> detectionEffectNodesArray;
    private Node rootNode;
    private List<Image> textureImages;

    public DetectionEffectHandler(ARView<List<FeaturePointsEngine.Result>> arView, List<Image> textureImages)
    {
        this.arView = arView;
        this.textureImages = textureImages;

        rootNode = new Node();
    }

    public void handleEffect()
    {
        // Created lazily on the first frame and again after shutdown.
        if(detector == null)
        {
            detector = new Detector();
            keypointCapacity = 1024;
            keypointBuffer = new float[keypointCapacity * 2];

            detectionEffectNodesArray = new ArrayList<DetectionEffectNode>(50);
        }

        if (detector != null)
        {
            // On low-spec devices the method returns before renderEffect, so no detection runs, no
            // nodes are added or removed, and nothing is drawn.
            if(Util.isLowSpecDevice())
            {
                return;
            }

            jp.torrerix.ar.Image renderedImage = arView.getRenderedImage();

            // With no rendered frame, the method returns and nothing is drawn on this call.
            if(renderedImage == null)
            {
                return;
            }

            // With a scale of 1.0 the new image has the rendered image's own size and reuses its
            // pixel bytes.
            float scale = 1.0f;
            float width = renderedImage.getWidth() * scale;
            float height = renderedImage.getHeight() * scale;
            PixelFormat format = renderedImage.getFormat();
            byte[] bytes = renderedImage.getBytes();
            jp.torrerix.ar.Image arImage = new jp.torrerix.ar.Image((int)width, (int)height, format, bytes);

            Rect2 detectionRect = new Rect2(new Vector2(0.5 * width, 0.5 * height), new Vector2(width, height));
            detector.detect(arImage, 30, 4, detectionRect);

            List<Vector2> keypoints = detector.getKeypoints();

            float[] buffer = keypointBuffer;
            keypointCount = 0;
            // Stops at whichever is smaller, the detector's count or the capacity. For example,
            // 1500 detected points store 1024 pairs, and keypointCount ends at 1024.
            for (int i = 0, j = 0; i < detector.getNumKeypoints() && i < keypointCapacity; i++, keypointCount++, j += 2)
            {
                Vector2 keypoint = keypoints.get(i);
                float x = (float)keypoint.x, y = (float)keypoint.y;

                buffer[j+0] = x;
                buffer[j+1] = y;
            }
        }

        renderEffect();
    }

    public void renderEffect()
    {
        float[] buffer = keypointBuffer;

        //Disappear nodes
        List<DetectionEffectNode> disappearingNodes = new ArrayList<DetectionEffectNode>();

        // Finished nodes are first collected and then removed with removeAll, because removing
        // them from the list inside this loop would throw a ConcurrentModificationException.
        for(DetectionEffectNode node : detectionEffectNodesArray)
        {
            if(node.shouldDisappear())
            {
                disappearingNodes.add(node);
                node.removeFromParent();
            }
        }

        detectionEffectNodesArray.removeAll(disappearingNodes);

        for (int i = 0, j = 0; i < keypointCount; i++,j+= 2)
        {
            // Each point gets its own random draw, so the number of nodes added varies from frame
            // to frame.
            if(this.shouldApply(keypointCount))
            {
                // The third component of 1 makes the point homogeneous, so the image-to-view
                // transform can map it into view coordinates.
                Vector3 vector = new Vector3(buffer[j+0], buffer[j+1], 1.0);

                vector = arView.getImageCoordsToViewCoords().multiply(vector);

                DetectionEffectNode effectNode = new DetectionEffectNode(arView, EFFECT_SIZE, textureImages, EFFECT_ANIMATION_DURATION);

                effectNode.updatePositionWithPoint(new Vector2(vector.x, vector.y));

                detectionEffectNodesArray.add(effectNode);

                rootNode.addChild(effectNode);
            }
        }

        // The AR view's projection and an identity modelview are loaded before every render unit
        // is drawn.
        float[] floats = arView.getGLProjection();
        GLES10.glMatrixMode(GLES10.GL_PROJECTION);
        GLES10.glLoadMatrixf(floats, 0);
        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        GLES10.glLoadIdentity();

        for (RenderUnit u : rootNode.createRenderUnits())
        {
            u.render();
        }
    }

    // Return true if the feature point should render
    // MAX_NUM_OF_FEATUREPOINTS_TO_SHOW is the approximate number of
    // feature points that should be shown on screen at one time
    public boolean shouldApply(int totalNumber)
    {
        // With n points, the value is (1 - 5/n) * 100, and the draw is a whole number from 1 to
        // 100. For n = 50 the value is 90, so only draws of 91 to 100 pass, which is 10% or about
        // 5 points. For n of 5 or less the value clamps to 0, and every point passes.
        float probability = 1.0f - (float)MAX_NUM_OF_FEATUREPOINTS_TO_SHOW / (float)totalNumber;
        probability = probability < 0.0f ? 0.0f : probability;
        probability *= 100.0f;

        return Math.floor(Math.random() * 100.0 + 1.0) > probability;
    }

    public void shutdown()
    {
        if(detector != null)
        {
            detector = null;
            // The next handleEffect starts a new node list, so the nodes still shown are detached.
            for (DetectionEffectNode node : detectionEffectNodesArray) node.removeFromParent();
        }
    }
}
