/*
 * Holds one CG object entry: resource ids for the model and its sound, auto-download date strings,
 * two transform matrices and playback settings. The validity dates go to the superclass
 * constructor, while everything else is kept as given and read through getters, with no checks or
 * parsing done here.
 */
package com.pelnetia.connect.config.parser;

import jp.torrerix.math.Matrix4x4;

/**
 * Object entry for CG content. It extends the package's own Object type, which receives the valid
 * start and end dates, not java.lang.Object. All fields are set once in the constructor.
 */
public class CG extends Object {

    /**
     * Id that Application.getObjectResource and getObjectResources look up among the configured
     * resources for this entry.
     */
    private String resourceId;

    /**
     * Id of the sound resource, which Application.getObjectResourceFromQmd resolves in the same
     * way as resourceId.
     */
    private String soundResourceId;

    /**
     * The auto-download window is kept as raw strings, and this class does no date interpretation
     * on them.
     */
    private String autoDlStartDate;

    private String autoDlEndDate;

    private Matrix4x4 matrix;

    private Matrix4x4 screenMatrix;

    private boolean takePictureEnabled;

    private int animationIndex;

    /**
     * Flag kept beside animationIndex, because an int cannot itself mark the index as absent.
     */
    private boolean isAnimationIndexSpecified;

    /**
     * Number of CG loops
     */
    private int cgLoopTime;

    /**
     * Specifies if sound is synchronized with CG
     */
    private boolean isSoundSynchronized;

    /**
     * Number of sound loops
     */
    private int soundLoopTime;

    /**
     * Argument order matters: validStartDate and validEndDate sit between the auto-download dates
     * and the matrices, and all six leading parameters are Strings, so swapped arguments still
     * compile.
     */
    public CG(String resourceId, String soundResourceId, String autoDlStartDate, String autoDlEndDate, String validStartDate, String validEndDate,
            Matrix4x4 matrix, Matrix4x4 screenMatrix, boolean takePictureEnabled, int animationIndex,
            boolean isAnimationIndexSpecified, int cgLoopTime, boolean isSoundSynchronized, int soundLoopTime) {
        super(validStartDate, validEndDate);
        this.resourceId = resourceId;
        this.soundResourceId = soundResourceId;
        this.autoDlStartDate = autoDlStartDate;
        this.autoDlEndDate = autoDlEndDate;
        this.matrix = matrix;
        this.screenMatrix = screenMatrix;
        this.takePictureEnabled = takePictureEnabled;
        this.animationIndex = animationIndex;
        this.isAnimationIndexSpecified = isAnimationIndexSpecified;
        this.cgLoopTime = cgLoopTime;
        this.isSoundSynchronized = isSoundSynchronized;
        this.soundLoopTime = soundLoopTime;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getSoundResourceId() {
        return soundResourceId;
    }

    public String getAutoDlStartDate() {
        return autoDlStartDate;
    }

    public String getAutoDlEndDate() {
        return autoDlEndDate;
    }


    public Matrix4x4 getMatrix() {
        return matrix;
    }

    public Matrix4x4 getScreenMatrix() {
        return screenMatrix;
    }

    public boolean isTakePictureEnabled() {
        return takePictureEnabled;
    }

    public int getAnimationIndex() {
        return animationIndex;
    }

    public boolean isAnimationIndexSpecified() {
        return isAnimationIndexSpecified;
    }

    public int getCgLoopTime() {
        return cgLoopTime;
    }

    public boolean isSoundSynchronized() {
        return isSoundSynchronized;
    }

    public int getSoundLoopTime() {
        return soundLoopTime;
    }
}
