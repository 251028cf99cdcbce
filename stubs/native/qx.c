/*
 * Stand-in for libqx, the native keypoint detector behind jp.co.torrerix.qxlib.Detector (another
 * maker's, not to be had here). detect finds points of strong local contrast in the luma (channel 0
 * of one or two channels; of RGB, or of RGBA for four, weighted as torrerix.c's frame_luma does):
 * at each point of a 4-pixel grid, the largest difference to the pixels 3 away up, down, left and
 * right; points above the threshold, the strongest in each 8x8 cell, at most maxKeypoints of them,
 * strongest first. getKeypoints hands them out as x,y pairs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    float x, y, strength;
} Keypoint;

typedef struct {
    Keypoint *keypoints;
    int count;
} Detector;

static jfieldID pointer_field(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "nativePointer", "J");
}

static Detector *detector(JNIEnv *env, jobject obj) {
    return (Detector *)(intptr_t)(*env)->GetLongField(env, obj, pointer_field(env, obj));
}

JNIEXPORT void JNICALL Java_jp_co_torrerix_qxlib_Detector_detectorConstruct(JNIEnv *env, jobject obj) {
    (*env)->SetLongField(env, obj, pointer_field(env, obj), (jlong)(intptr_t)calloc(1, sizeof(Detector)));
}

JNIEXPORT void JNICALL Java_jp_co_torrerix_qxlib_Detector_detectorDestruct(JNIEnv *env, jobject obj) {
    Detector *d = detector(env, obj);
    if (!d) return;
    free(d->keypoints);
    free(d);
    (*env)->SetLongField(env, obj, pointer_field(env, obj), 0);
}

static int stronger(const void *a, const void *b) {
    float d = ((const Keypoint *)b)->strength - ((const Keypoint *)a)->strength;
    return (d > 0) - (d < 0);
}

JNIEXPORT jint JNICALL Java_jp_co_torrerix_qxlib_Detector_detect(JNIEnv *env, jobject obj, jbyteArray data, jint width, jint height,
        jint channels, jint maxKeypoints, jint threshold) {
    Detector *d = detector(env, obj);
    unsigned char *bytes = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *luma = malloc((size_t)width * height);
    for (int i = 0; i < width * height; i++) {
        const unsigned char *p = bytes + (size_t)i * channels;
        luma[i] = channels >= 3 ? (unsigned char)((p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000) : p[0];
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)bytes, JNI_ABORT);
    int cellsX = (width + 7) / 8, cellsY = (height + 7) / 8;
    Keypoint *cells = calloc((size_t)cellsX * cellsY, sizeof(Keypoint));
#define LUMA(x, y) ((int)luma[(y) * width + (x)])
    for (int y = 3; y < height - 3; y += 4) {
        for (int x = 3; x < width - 3; x += 4) {
            int c = LUMA(x, y), best = 0;
            int around[4] = { LUMA(x - 3, y), LUMA(x + 3, y), LUMA(x, y - 3), LUMA(x, y + 3) };
            for (int k = 0; k < 4; k++) {
                int diff = abs(around[k] - c);
                if (diff > best) best = diff;
            }
            Keypoint *cell = &cells[(y / 8) * cellsX + x / 8];
            if (best > threshold && best > cell->strength) {
                cell->x = x;
                cell->y = y;
                cell->strength = best;
            }
        }
    }
#undef LUMA
    free(luma);
    int count = 0;
    for (int i = 0; i < cellsX * cellsY; i++) {
        if (cells[i].strength > 0) cells[count++] = cells[i];
    }
    qsort(cells, count, sizeof(Keypoint), stronger);
    if (count > maxKeypoints) count = maxKeypoints;
    free(d->keypoints);
    d->keypoints = cells;
    d->count = count;
    return count;
}

JNIEXPORT jint JNICALL Java_jp_co_torrerix_qxlib_Detector_getKeypoints(JNIEnv *env, jobject obj, jfloatArray buffer) {
    Detector *d = detector(env, obj);
    int n = (*env)->GetArrayLength(env, buffer) / 2;
    if (n > d->count) n = d->count;
    for (int i = 0; i < n; i++) {
        jfloat xy[2] = { d->keypoints[i].x, d->keypoints[i].y };
        (*env)->SetFloatArrayRegion(env, buffer, i * 2, 2, xy);
    }
    return n;
}
