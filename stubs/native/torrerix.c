/*
 * Stand-in for libtorrerix, the native engine of the jp.torrerix library (another maker's, not to
 * be had here). It holds plain replacements for the native methods that the Java code calls:
 *  - License: keeps the identifier and decides nothing.
 *  - FeaturePointsEngine: a plain image matcher. A target is a binary greyscale PGM; track compares
 *    the frame's luma with each target stretched over the frame (normalized cross-correlation) and
 *    gives each matching target, up to the number of targets tracked, the pose that puts its plane
 *    in front of the camera, filling the frame.
 *  - RectEngine (CodedRectEngine, TexturedRectEngine): finds the largest region darker than the
 *    detection threshold, its four corners and a planar pose from them; CodedRectEngine classifies
 *    it through Java's callClassifyRect, TexturedRectEngine matches its targets as
 *    FeaturePointsEngine does.
 *  - CircleEngine: fits an ellipse to the largest dark region by its moments.
 *  - The engines' and targets' settings are kept and given back; the ones that this matcher has no
 *    use for (detection step and mode, curve ratio, tracking scale and threshold, counts, fitting
 *    threshold) change nothing here.
 *  - WebMPlayer: decodes with FFmpeg (libavformat, libavcodec, libswscale) and hands out the frame
 *    due at the player's clock.
 * Poses map target-local points (x right, y down as in the image, the plane at z = 0) into camera
 * coordinates (x right, y down, z forward); a target is as wide as its base size (1 unless set).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

#define GL_RGBA 0x1908
#define MATCH_THRESHOLD 0.8
#define DARK_THRESHOLD 128
#define SAMPLES_X 48
#define SAMPLES_Y 36

static void set_pointer(JNIEnv *env, jobject obj, const char *field, void *p) {
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, field, "J"), (jlong)(intptr_t)p);
}

static void *get_pointer(JNIEnv *env, jobject obj, const char *field) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (void *)(intptr_t)(*env)->GetLongField(env, obj, (*env)->GetFieldID(env, c, field, "J"));
}

static jobjectArray new_rows(JNIEnv *env, int count) {
    return (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[D"), NULL);
}

static void set_row(JNIEnv *env, jobjectArray rows, int index, const double *values, int length) {
    jdoubleArray row = (*env)->NewDoubleArray(env, length);
    (*env)->SetDoubleArrayRegion(env, row, 0, length, values);
    (*env)->SetObjectArrayElement(env, rows, index, row);
    (*env)->DeleteLocalRef(env, row);
}

/* The constant of an enum class (as "pkg/Outer$Enum") at an ordinal, and a constant's ordinal. */
static jobject enum_constant(JNIEnv *env, const char *name, int ordinal) {
    char signature[128];
    jclass c = (*env)->FindClass(env, name);
    snprintf(signature, sizeof(signature), "()[L%s;", name);
    jobjectArray values = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "values", signature));
    return (*env)->GetObjectArrayElement(env, values, ordinal);
}

static int enum_ordinal(JNIEnv *env, jobject constant) {
    if (!constant) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "No value.");
        return -1;
    }
    return (*env)->CallIntMethod(env, constant, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Enum"), "ordinal", "()I"));
}

/* getName and setName of the class whose JNI prefix is given, on a field of its native state. */
#define SETTING(prefix, name, type, state, field) \
    JNIEXPORT type JNICALL prefix##_get##name(JNIEnv *env, jobject obj) { \
        return (type)((state *)get_pointer(env, obj, "pointer"))->field; \
    } \
    JNIEXPORT void JNICALL prefix##_set##name(JNIEnv *env, jobject obj, type value) { \
        ((state *)get_pointer(env, obj, "pointer"))->field = value; \
    }

/* The same for a setting that Java gives as a constant of the enum class named, kept as its ordinal. */
#define ENUM_SETTING(prefix, name, enum_class, state, field) \
    JNIEXPORT jobject JNICALL prefix##_get##name(JNIEnv *env, jobject obj) { \
        return enum_constant(env, enum_class, ((state *)get_pointer(env, obj, "pointer"))->field); \
    } \
    JNIEXPORT void JNICALL prefix##_set##name(JNIEnv *env, jobject obj, jobject value) { \
        int ordinal = enum_ordinal(env, value); \
        if (ordinal >= 0) ((state *)get_pointer(env, obj, "pointer"))->field = ordinal; \
    }

/* ---------------------------------------------------------------- images */

typedef struct {
    int width, height;
    unsigned char *luma;
} Gray;

/* Luma of a frame in the engines' format codes: 1 YUV420/LUMINANCE, 2 YUV422, 3 RGB, 4 BGRA, 20 RGBA. */
static Gray frame_luma(const unsigned char *bytes, int width, int height, int format) {
    Gray g = { width, height, malloc((size_t)width * height) };
    int n = width * height;
    for (int i = 0; i < n; i++) {
        switch (format) {
        case 2: g.luma[i] = bytes[i * 2]; break;
        case 3: g.luma[i] = (unsigned char)((bytes[i * 3] * 299 + bytes[i * 3 + 1] * 587 + bytes[i * 3 + 2] * 114) / 1000); break;
        case 4: g.luma[i] = (unsigned char)((bytes[i * 4 + 2] * 299 + bytes[i * 4 + 1] * 587 + bytes[i * 4] * 114) / 1000); break;
        case 20: g.luma[i] = (unsigned char)((bytes[i * 4] * 299 + bytes[i * 4 + 1] * 587 + bytes[i * 4 + 2] * 114) / 1000); break;
        default: g.luma[i] = bytes[i]; break;
        }
    }
    return g;
}

/* A binary PGM (P5, 8 bit); width 0 when the bytes are not one. */
static Gray parse_pgm(const unsigned char *bytes, int length) {
    Gray g = { 0, 0, NULL };
    int values[3], count = 0, i = 2;
    if (length < 2 || bytes[0] != 'P' || bytes[1] != '5') return g;
    while (count < 3 && i < length) {
        if (bytes[i] == '#') {
            while (i < length && bytes[i] != '\n') i++;
        } else if (bytes[i] >= '0' && bytes[i] <= '9') {
            int v = 0;
            while (i < length && bytes[i] >= '0' && bytes[i] <= '9') v = v * 10 + (bytes[i++] - '0');
            values[count++] = v;
            continue;
        }
        i++;
    }
    i++; /* the one whitespace byte after the maxval */
    if (count < 3 || values[2] != 255 || values[0] <= 0 || values[1] <= 0 || length - i < values[0] * values[1]) return g;
    g.width = values[0];
    g.height = values[1];
    g.luma = malloc((size_t)g.width * g.height);
    memcpy(g.luma, bytes + i, (size_t)g.width * g.height);
    return g;
}

/* Luma at (u, v) in 0..1 of the quad q (x0,y0 .. x3,y3, corners in order 0 1 / 3 2), bilinearly. */
static double sample_quad(const Gray *g, const double *q, double u, double v) {
    double x = (1 - v) * ((1 - u) * q[0] + u * q[2]) + v * ((1 - u) * q[6] + u * q[4]);
    double y = (1 - v) * ((1 - u) * q[1] + u * q[3]) + v * ((1 - u) * q[7] + u * q[5]);
    int ix = (int)x, iy = (int)y;
    if (ix < 0) ix = 0;
    if (iy < 0) iy = 0;
    if (ix >= g->width) ix = g->width - 1;
    if (iy >= g->height) iy = g->height - 1;
    return g->luma[iy * g->width + ix];
}

/* Normalized cross-correlation of the target with the frame region q; -1 when either is flat. */
static double match(const Gray *frame, const double *q, const Gray *target) {
    double whole[8] = { 0, 0, target->width, 0, target->width, target->height, 0, target->height };
    double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
    int n = SAMPLES_X * SAMPLES_Y;
    for (int j = 0; j < SAMPLES_Y; j++) {
        for (int i = 0; i < SAMPLES_X; i++) {
            double u = (i + 0.5) / SAMPLES_X, v = (j + 0.5) / SAMPLES_Y;
            double a = sample_quad(frame, q, u, v), b = sample_quad(target, whole, u, v);
            sa += a; sb += b; saa += a * a; sbb += b * b; sab += a * b;
        }
    }
    double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
    if (va < 1e-6 * n || vb < 1e-6 * n) return -1;
    return (sab - sa * sb / n) / sqrt(va * vb);
}

/* The largest 4-connected region darker than threshold, or than the middle of the frame's range
 * when threshold is negative; its pixel count. */
static int largest_dark_region(const Gray *g, unsigned char *mask, int threshold) {
    int n = g->width * g->height, lo = 255, hi = 0, best = 0, label = 1;
    for (int i = 0; i < n; i++) {
        if (g->luma[i] < lo) lo = g->luma[i];
        if (g->luma[i] > hi) hi = g->luma[i];
    }
    memset(mask, 0, n);
    if (hi - lo < 40) return 0;
    if (threshold < 0) threshold = (lo + hi) / 2;
    int *labels = calloc(n, sizeof(int)), *stack = malloc(sizeof(int) * n);
    for (int s = 0; s < n; s++) {
        if (labels[s] || g->luma[s] >= threshold) continue;
        int top = 0, size = 0;
        labels[s] = label;
        stack[top++] = s;
        while (top) {
            int p = stack[--top], x = p % g->width, y = p / g->width;
            int next[4] = { x > 0 ? p - 1 : -1, x < g->width - 1 ? p + 1 : -1, y > 0 ? p - g->width : -1, y < g->height - 1 ? p + g->width : -1 };
            size++;
            for (int k = 0; k < 4; k++) {
                int q = next[k];
                if (q >= 0 && !labels[q] && g->luma[q] < threshold) {
                    labels[q] = label;
                    stack[top++] = q;
                }
            }
        }
        if (size > best) {
            best = size;
            for (int i = 0; i < n; i++) mask[i] = labels[i] == label;
        }
        label++;
    }
    free(labels);
    free(stack);
    return best;
}

/* A region's tracking id, kept while the region is seen again near where it was in the last frame. */
typedef struct {
    int id, next_id, seen;
    double x, y, reach;
} RegionTrack;

/* The tracking id of the region found with its centre at (x, y) and its half size reach; it is
 * the last one when that centre lies within the last region's reach. */
static int track_region(RegionTrack *r, int found, double x, double y, double reach) {
    if (!found) return r->seen = 0;
    if (!r->seen || hypot(x - r->x, y - r->y) > r->reach) r->id = ++r->next_id;
    r->seen = 1;
    r->x = x;
    r->y = y;
    r->reach = reach;
    return r->id;
}

/* Corners of a region in the order 0 1 / 3 2 (top-left, top-right, bottom-right, bottom-left). */
static void region_corners(const Gray *g, const unsigned char *mask, double *q) {
    double best[4] = { 1e18, -1e18, -1e18, 1e18 };
    for (int y = 0; y < g->height; y++) {
        for (int x = 0; x < g->width; x++) {
            if (!mask[y * g->width + x]) continue;
            double s = x + y, d = x - y;
            if (s < best[0]) { best[0] = s; q[0] = x; q[1] = y; }
            if (d > best[1]) { best[1] = d; q[2] = x + 1; q[3] = y; }
            if (s > best[2]) { best[2] = s; q[4] = x + 1; q[5] = y + 1; }
            if (d < best[3]) { best[3] = d; q[6] = x; q[7] = y + 1; }
        }
    }
}

/*
 * The pose (3x4, row by row, into out) that maps the local vertices (x, y pairs on the plane z = 0)
 * onto the image corners q through the camera of the given focal length, taking the plane as
 * facing the camera: a similarity fitted by least squares gives the in-plane angle and the depth.
 */
static void planar_pose(const double *local, const double *q, int width, int height, double fovy, double *out) {
    double f = height / (2 * tan(fovy * M_PI / 360.0));
    double lx = 0, ly = 0, cx = 0, cy = 0, dot = 0, cross = 0, norm = 0;
    for (int i = 0; i < 4; i++) {
        lx += local[i * 2] / 4; ly += local[i * 2 + 1] / 4;
        cx += q[i * 2] / 4; cy += q[i * 2 + 1] / 4;
    }
    for (int i = 0; i < 4; i++) {
        double ax = local[i * 2] - lx, ay = local[i * 2 + 1] - ly, bx = q[i * 2] - cx, by = q[i * 2 + 1] - cy;
        dot += ax * bx + ay * by;
        cross += ax * by - ay * bx;
        norm += ax * ax + ay * ay;
    }
    double scale = sqrt(dot * dot + cross * cross) / norm, angle = atan2(cross, dot);
    double z = f / scale, c = cos(angle), s = sin(angle);
    double tx = (cx - width / 2.0) * z / f - (c * lx - s * ly), ty = (cy - height / 2.0) * z / f - (s * lx + c * ly);
    double pose[12] = { c, -s, 0, tx, s, c, 0, ty, 0, 0, 1, z };
    memcpy(out, pose, sizeof(pose));
}

/* ---------------------------------------------------------------- License */

static char *license_identifier;

JNIEXPORT void JNICALL Java_jp_torrerix_ar_License_setIdentifier(JNIEnv *env, jclass c, jbyteArray identifier) {
    jsize n = (*env)->GetArrayLength(env, identifier);
    free(license_identifier);
    license_identifier = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, identifier, 0, n, (jbyte *)license_identifier);
    license_identifier[n] = 0;
}

/* ---------------------------------------------------------------- targets */

typedef struct {
    Gray image;
    int id;
    int tracking_id; /* 0 while not tracked */
    double matching_threshold, base_size, tracking_threshold, curve_ratio;
    int multi_detection, tracking_scale, min_detection_count, error_count_limit;
} Target;

typedef struct {
    int width, height, format;
    double fovy;
    Target **targets;
    int count;
    int next_tracking_id;
    int detection_step, max_trackable_targets, detection_threshold; /* FeaturePointsEngine's */
} Matcher;

static int next_target_id = 1;

static void init_matcher(Matcher *m, int width, int height, int format, double fovy) {
    m->width = width;
    m->height = height;
    m->format = format;
    m->fovy = fovy;
    m->detection_step = 2; /* FULL: every target is compared over the whole frame */
    m->max_trackable_targets = 1;
}

static Target *new_target(Gray image) {
    Target *t = calloc(1, sizeof(Target));
    t->image = image;
    t->id = next_target_id++;
    t->matching_threshold = t->tracking_threshold = MATCH_THRESHOLD;
    t->base_size = 1;
    t->tracking_scale = t->min_detection_count = 1;
    return t;
}

static void free_target(Target *t) {
    if (!t) return;
    free(t->image.luma);
    free(t);
}

static void matcher_add(Matcher *m, Target *t) {
    m->targets = realloc(m->targets, sizeof(Target *) * (m->count + 1));
    m->targets[m->count++] = t;
}

static jboolean matcher_remove(Matcher *m, Target *t) {
    for (int i = 0; i < m->count; i++) {
        if (m->targets[i] == t) {
            memmove(m->targets + i, m->targets + i + 1, sizeof(Target *) * (m->count - i - 1));
            m->count--;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

/* The targets that match over the region q above their matching threshold, best first, at most max
 * of them, into seen (room for all targets); their number. Their tracking ids are kept while they
 * are seen frame after frame, a new one once they were lost. */
static int matching_targets(Matcher *m, const Gray *frame, const double *q, Target **seen, int max) {
    double *scores = malloc(sizeof(double) * (m->count + 1));
    int n = 0;
    for (int i = 0; i < m->count; i++) {
        Target *t = m->targets[i];
        double s = match(frame, q, &t->image);
        if (s <= t->matching_threshold) continue;
        int k = n++;
        for (; k > 0 && scores[k - 1] < s; k--) {
            scores[k] = scores[k - 1];
            seen[k] = seen[k - 1];
        }
        scores[k] = s;
        seen[k] = t;
    }
    free(scores);
    if (n > max) n = max;
    for (int i = 0; i < m->count; i++) {
        Target *t = m->targets[i];
        int found = 0;
        for (int k = 0; k < n; k++) found |= seen[k] == t;
        if (!found) t->tracking_id = 0;
        else if (!t->tracking_id) t->tracking_id = ++m->next_tracking_id;
    }
    return n;
}

/* A target's corners on its plane, in the order 0 1 / 3 2, centred, base size wide. */
static void target_corners(const Target *t, double *local) {
    double w = 0.5 * t->base_size, h = w * t->image.height / t->image.width;
    double l[8] = { -w, -h, w, -h, w, h, -w, h };
    memcpy(local, l, sizeof(l));
}

/* ---------------------------------------------------------------- FeaturePointsEngine */

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_create(JNIEnv *env, jobject obj, jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    Gray image = parse_pgm((unsigned char *)data, n);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    if (!image.width) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Not a marker file.");
        return;
    }
    set_pointer(env, obj, "pointer", new_target(image));
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_destroy(JNIEnv *env, jobject obj) {
    free_target(get_pointer(env, obj, "pointer"));
    set_pointer(env, obj, "pointer", NULL);
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_getTargetId(JNIEnv *env, jobject obj) {
    return ((Target *)get_pointer(env, obj, "pointer"))->id;
}

JNIEXPORT jboolean JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_isMultiDetectionAllowed(JNIEnv *env, jobject obj) {
    return ((Target *)get_pointer(env, obj, "pointer"))->multi_detection;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_setMultiDetectionAllowed(JNIEnv *env, jobject obj, jboolean allowed) {
    ((Target *)get_pointer(env, obj, "pointer"))->multi_detection = allowed;
}

SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, BaseSize, jfloat, Target, base_size)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, TrackingScale, jint, Target, tracking_scale)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, CurveRatio, jfloat, Target, curve_ratio)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, MatchingThreshold, jfloat, Target, matching_threshold)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, TrackingThreshold, jfloat, Target, tracking_threshold)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, MinDetectionCount, jint, Target, min_detection_count)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine_00024Target, ErrorCountLimit, jint, Target, error_count_limit)

/* The target's size on its plane: base size wide, in the image's proportions. */
JNIEXPORT jfloat JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_getWidth(JNIEnv *env, jobject obj) {
    return ((Target *)get_pointer(env, obj, "pointer"))->base_size;
}

JNIEXPORT jfloat JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_00024Target_getHeight(JNIEnv *env, jobject obj) {
    Target *t = get_pointer(env, obj, "pointer");
    return t->base_size * t->image.height / t->image.width;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_create(JNIEnv *env, jobject obj, jint width, jint height, jint format, jdouble fovy) {
    Matcher *m = calloc(1, sizeof(Matcher));
    init_matcher(m, width, height, format, fovy);
    set_pointer(env, obj, "pointer", m);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_destroy(JNIEnv *env, jobject obj) {
    Matcher *m = get_pointer(env, obj, "pointer");
    if (!m) return;
    free(m->targets);
    free(m);
    set_pointer(env, obj, "pointer", NULL);
}

SETTING(Java_jp_torrerix_ar_FeaturePointsEngine, MaxTrackableTargets, jint, Matcher, max_trackable_targets)
SETTING(Java_jp_torrerix_ar_FeaturePointsEngine, DetectionThreshold, jint, Matcher, detection_threshold)
ENUM_SETTING(Java_jp_torrerix_ar_FeaturePointsEngine, DetectionStep, "jp/torrerix/ar/FeaturePointsEngine$DetectionStep", Matcher, detection_step)

JNIEXPORT void JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_addTarget(JNIEnv *env, jobject obj, jlong target) {
    matcher_add(get_pointer(env, obj, "pointer"), (Target *)(intptr_t)target);
}

JNIEXPORT jboolean JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_removeTarget(JNIEnv *env, jobject obj, jlong target) {
    return matcher_remove(get_pointer(env, obj, "pointer"), (Target *)(intptr_t)target);
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_getNumberOfTargets(JNIEnv *env, jobject obj) {
    return ((Matcher *)get_pointer(env, obj, "pointer"))->count;
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_getTargetId(JNIEnv *env, jobject obj, jint index) {
    return ((Matcher *)get_pointer(env, obj, "pointer"))->targets[index]->id;
}

JNIEXPORT jobjectArray JNICALL Java_jp_torrerix_ar_FeaturePointsEngine_track(JNIEnv *env, jobject obj, jbyteArray bytes) {
    Matcher *m = get_pointer(env, obj, "pointer");
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    Gray frame = frame_luma((unsigned char *)data, m->width, m->height, m->format);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    double whole[8] = { 0, 0, m->width, 0, m->width, m->height, 0, m->height };
    Target **seen = malloc(sizeof(Target *) * (m->count + 1));
    int n = matching_targets(m, &frame, whole, seen, m->max_trackable_targets);
    free(frame.luma);
    jobjectArray rows = new_rows(env, n);
    for (int i = 0; i < n; i++) {
        double local[8], row[14] = { seen[i]->id, seen[i]->tracking_id };
        target_corners(seen[i], local);
        planar_pose(local, whole, m->width, m->height, m->fovy, row + 2);
        set_row(env, rows, i, row, 14);
    }
    free(seen);
    return rows;
}

/* ---------------------------------------------------------------- RectEngine */

typedef struct {
    Matcher matcher; /* TexturedRectEngine's targets */
    int detection_mode, detection_threshold;
    RegionTrack track; /* CodedRectEngine's rect */
} RectState;

JNIEXPORT void JNICALL Java_jp_torrerix_ar_RectEngine_create(JNIEnv *env, jobject obj, jint width, jint height, jint format, jdouble fovy) {
    RectState *r = calloc(1, sizeof(RectState));
    init_matcher(&r->matcher, width, height, format, fovy);
    r->detection_threshold = DARK_THRESHOLD;
    set_pointer(env, obj, "pointer", r);
}

SETTING(Java_jp_torrerix_ar_RectEngine, DetectionThreshold, jint, RectState, detection_threshold)
ENUM_SETTING(Java_jp_torrerix_ar_RectEngine, DetectionMode, "jp/torrerix/ar/RectEngine$DetectionMode", RectState, detection_mode)

JNIEXPORT void JNICALL Java_jp_torrerix_ar_RectEngine_destroy(JNIEnv *env, jobject obj) {
    RectState *r = get_pointer(env, obj, "pointer");
    if (!r) return;
    free(r->matcher.targets);
    free(r);
    set_pointer(env, obj, "pointer", NULL);
}

JNIEXPORT jobjectArray JNICALL Java_jp_torrerix_ar_RectEngine_track(JNIEnv *env, jobject obj, jobject image) {
    RectState *r = get_pointer(env, obj, "pointer");
    Matcher *m = &r->matcher;
    jclass imageClass = (*env)->GetObjectClass(env, image);
    jbyteArray bytes = (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, imageClass, "getBytes", "()[B"));
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    Gray frame = frame_luma((unsigned char *)data, m->width, m->height, m->format);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);

    unsigned char *mask = malloc((size_t)m->width * m->height);
    int area = largest_dark_region(&frame, mask, r->detection_threshold);
    double q[8] = { 0 }, row[22] = { -1, 0 };
    int found = 0, textured = (*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "jp/torrerix/ar/TexturedRectEngine"));
    if (area > m->width * m->height / 100) {
        region_corners(&frame, mask, q);
        double local[8] = { -0.5, -0.5, 0.5, -0.5, 0.5, 0.5, -0.5, 0.5 };
        if (textured) {
            Target **seen = malloc(sizeof(Target *) * (m->count + 1));
            if (matching_targets(m, &frame, q, seen, 1)) {
                target_corners(seen[0], local);
                row[0] = seen[0]->id;
                row[1] = seen[0]->tracking_id;
                found = 1;
            }
            free(seen);
        } else {
            jmethodID classify = (*env)->GetMethodID(env, (*env)->FindClass(env, "jp/torrerix/ar/RectEngine"), "callClassifyRect", "(Ljp/torrerix/ar/Image;DDDDDDDD)[D");
            jdoubleArray result = (*env)->CallObjectMethod(env, obj, classify, image, q[0], q[1], q[2], q[3], q[4], q[5], q[6], q[7]);
            if (!(*env)->ExceptionCheck(env)) {
                double c[15];
                (*env)->GetDoubleArrayRegion(env, result, 0, 15, c);
                if (c[0] >= 0) {
                    /* The class was read with the pattern turned c[2] quarter turns. */
                    int turns = (int)c[2];
                    for (int k = 0; k < 4; k++) {
                        local[((k + turns) % 4) * 2] = c[3 + k * 3];
                        local[((k + turns) % 4) * 2 + 1] = c[4 + k * 3];
                    }
                    row[0] = c[0];
                    found = 1;
                }
            }
        }
        if (found) {
            planar_pose(local, q, m->width, m->height, m->fovy, row + 2);
            memcpy(row + 14, q, sizeof(q));
        }
    }
    if (!textured) {
        double x = (q[0] + q[2] + q[4] + q[6]) / 4, y = (q[1] + q[3] + q[5] + q[7]) / 4;
        row[1] = track_region(&r->track, found, x, y, 0.5 * hypot(q[4] - q[0], q[5] - q[1]));
    }
    free(mask);
    free(frame.luma);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobjectArray rows = new_rows(env, found);
    if (found) set_row(env, rows, 0, row, 22);
    return rows;
}

/* ---------------------------------------------------------------- TexturedRectEngine */

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_addTarget(JNIEnv *env, jobject obj, jlong target) {
    matcher_add(&((RectState *)get_pointer(env, obj, "pointer"))->matcher, (Target *)(intptr_t)target);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_removeTarget(JNIEnv *env, jobject obj, jlong target) {
    matcher_remove(&((RectState *)get_pointer(env, obj, "pointer"))->matcher, (Target *)(intptr_t)target);
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_create(JNIEnv *env, jobject obj, jint width, jint height, jint channels, jbyteArray bytes) {
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    Gray image = frame_luma((unsigned char *)data, width, height, channels == 1 ? 1 : channels == 3 ? 3 : 20);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    set_pointer(env, obj, "pointer", new_target(image));
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_destroy(JNIEnv *env, jobject obj) {
    free_target(get_pointer(env, obj, "pointer"));
    set_pointer(env, obj, "pointer", NULL);
}

JNIEXPORT jint JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_getCoreId(JNIEnv *env, jobject obj) {
    return ((Target *)get_pointer(env, obj, "pointer"))->id;
}

JNIEXPORT jboolean JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_isMultiDetectionAllowed(JNIEnv *env, jobject obj) {
    return ((Target *)get_pointer(env, obj, "pointer"))->multi_detection;
}

JNIEXPORT void JNICALL Java_jp_torrerix_ar_TexturedRectEngine_00024Target_setMultiDetectionAllowed(JNIEnv *env, jobject obj, jboolean allowed) {
    ((Target *)get_pointer(env, obj, "pointer"))->multi_detection = allowed;
}

SETTING(Java_jp_torrerix_ar_TexturedRectEngine_00024Target, MatchingThreshold, jdouble, Target, matching_threshold)

/* ---------------------------------------------------------------- CircleEngine */

typedef struct {
    int width, height;
    RegionTrack track;
    float fitting_threshold;
} CircleState;

JNIEXPORT jlong JNICALL Java_jp_torrerix_ar_CircleEngine_create(JNIEnv *env, jobject obj, jint width, jint height) {
    CircleState *c = calloc(1, sizeof(CircleState));
    c->width = width;
    c->height = height;
    return (jlong)(intptr_t)c;
}

JNIEXPORT jfloat JNICALL Java_jp_torrerix_ar_CircleEngine_getFittingThreshold(JNIEnv *env, jobject obj) {
    return ((CircleState *)get_pointer(env, obj, "pointer"))->fitting_threshold;
}

/* Gives back the threshold that was in force. */
JNIEXPORT jfloat JNICALL Java_jp_torrerix_ar_CircleEngine_setFittingThreshold(JNIEnv *env, jobject obj, jfloat threshold) {
    CircleState *c = get_pointer(env, obj, "pointer");
    jfloat last = c->fitting_threshold;
    c->fitting_threshold = threshold;
    return last;
}

JNIEXPORT jlong JNICALL Java_jp_torrerix_ar_CircleEngine_destroy(JNIEnv *env, jobject obj) {
    free(get_pointer(env, obj, "pointer"));
    return 0;
}

/* Rows [tracking id, x, y, width, height, angle]: the centre, the full axes and the angle that the
 * Java side turns into the major axis' orientation (orientation = pi/2 - angle), which it reads
 * with the image's y axis up. */
JNIEXPORT jobjectArray JNICALL Java_jp_torrerix_ar_CircleEngine_detect(JNIEnv *env, jobject obj, jbyteArray bytes) {
    CircleState *c = get_pointer(env, obj, "pointer");
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    Gray frame = frame_luma((unsigned char *)data, c->width, c->height, 1);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    unsigned char *mask = malloc((size_t)c->width * c->height);
    int area = largest_dark_region(&frame, mask, -1);
    jobjectArray rows;
    if (area > c->width * c->height / 200) {
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int y = 0; y < c->height; y++) {
            for (int x = 0; x < c->width; x++) {
                if (!mask[y * c->width + x]) continue;
                sx += x + 0.5; sy += y + 0.5;
                sxx += (x + 0.5) * (x + 0.5); syy += (y + 0.5) * (y + 0.5); sxy += (x + 0.5) * (y + 0.5);
            }
        }
        double mx = sx / area, my = sy / area;
        double a = sxx / area - mx * mx, b = sxy / area - mx * my, d = syy / area - my * my;
        double root = sqrt((a - d) * (a - d) / 4 + b * b);
        double major = (a + d) / 2 + root, minor = (a + d) / 2 - root;
        double orientation = -0.5 * atan2(2 * b, a - d); /* the moments' angle is with y down */
        double id = track_region(&c->track, 1, mx, my, 2 * sqrt(major));
        double row[6] = { id, mx, my, 4 * sqrt(major), 4 * sqrt(minor > 0 ? minor : 0), M_PI / 2 - orientation };
        rows = new_rows(env, 1);
        set_row(env, rows, 0, row, 6);
    } else {
        track_region(&c->track, 0, 0, 0, 0);
        rows = new_rows(env, 0);
    }
    free(mask);
    free(frame.luma);
    return rows;
}

/* ---------------------------------------------------------------- WebMPlayer */

typedef struct {
    pthread_mutex_t lock;
    AVFormatContext *format;
    AVCodecContext *codec;
    struct SwsContext *scaler;
    AVPacket *packet;
    AVFrame *next;
    int stream, width, height;
    double time_base, duration;
    unsigned char *rgba;   /* the frame on show */
    int has_next, input_ended, new_frame, end_reported, ended, playing, supporting_alpha;
    double base;           /* the clock while paused, or when play started */
    double started;        /* monotonic seconds when play started */
} Player;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double player_clock(Player *p) {
    double t = p->playing ? p->base + now_seconds() - p->started : p->base;
    return t < p->duration ? t : p->duration;
}

/* Decodes the next frame of the stream into p->next; 0 at the end of the stream. */
static int decode_next(Player *p) {
    for (;;) {
        int r = avcodec_receive_frame(p->codec, p->next);
        if (r == 0) return 1;
        if (r == AVERROR_EOF || p->input_ended) return 0;
        if (av_read_frame(p->format, p->packet) < 0) {
            avcodec_send_packet(p->codec, NULL);
            p->input_ended = 1;
            continue;
        }
        if (p->packet->stream_index == p->stream) avcodec_send_packet(p->codec, p->packet);
        av_packet_unref(p->packet);
    }
}

static double next_time(Player *p) {
    int64_t pts = p->next->best_effort_timestamp;
    return pts == AV_NOPTS_VALUE ? 0 : pts * p->time_base;
}

static void show_next(Player *p) {
    uint8_t *dst[1] = { p->rgba };
    int stride[1] = { p->width * 4 };
    sws_scale(p->scaler, (const uint8_t *const *)p->next->data, p->next->linesize, 0, p->height, dst, stride);
    p->has_next = 0;
    p->new_frame = 1;
}

/* Shows the last frame due at time t; with first set, the first frame even if it is due later. */
static void advance(Player *p, double t, int first) {
    for (;;) {
        if (!p->has_next) {
            if (!decode_next(p)) return;
            p->has_next = 1;
        }
        if (next_time(p) > t && !first) return;
        show_next(p);
        first = 0;
    }
}

static void seek(Player *p, double t) {
    if (t < 0) t = 0;
    if (t > p->duration) t = p->duration;
    av_seek_frame(p->format, -1, (int64_t)(t * AV_TIME_BASE), AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(p->codec);
    p->input_ended = p->has_next = p->ended = p->end_reported = 0;
    advance(p, t, 1);
    p->base = t;
    p->started = now_seconds();
    p->new_frame = 1;
}

static Player *player(JNIEnv *env, jobject obj) {
    return get_pointer(env, obj, "pointer");
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_create(JNIEnv *env, jobject obj, jstring path, jboolean supportingAlpha) {
    Player *p = calloc(1, sizeof(Player));
    pthread_mutex_init(&p->lock, NULL);
    p->supporting_alpha = supportingAlpha;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    const AVCodec *decoder = NULL;
    if (avformat_open_input(&p->format, file, NULL, NULL) == 0 && avformat_find_stream_info(p->format, NULL) >= 0
            && (p->stream = av_find_best_stream(p->format, AVMEDIA_TYPE_VIDEO, -1, -1, &decoder, 0)) >= 0) {
        AVStream *s = p->format->streams[p->stream];
        p->codec = avcodec_alloc_context3(decoder);
        avcodec_parameters_to_context(p->codec, s->codecpar);
        if (avcodec_open2(p->codec, decoder, NULL) == 0) {
            p->width = p->codec->width;
            p->height = p->codec->height;
            p->time_base = av_q2d(s->time_base);
            p->duration = p->format->duration != AV_NOPTS_VALUE ? p->format->duration / (double)AV_TIME_BASE : s->duration * p->time_base;
            p->scaler = sws_getContext(p->width, p->height, p->codec->pix_fmt, p->width, p->height, AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
            p->packet = av_packet_alloc();
            p->next = av_frame_alloc();
            p->rgba = calloc((size_t)p->width * p->height, 4);
            seek(p, 0);
        }
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (!p->rgba) p->width = p->height = 0;
    set_pointer(env, obj, "pointer", p);
}

JNIEXPORT jboolean JNICALL Java_jp_torrerix_cg_WebMPlayer_isPrepared(JNIEnv *env, jobject obj) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_destroy(JNIEnv *env, jobject obj) {
    Player *p = player(env, obj);
    if (!p) return;
    sws_freeContext(p->scaler);
    av_frame_free(&p->next);
    av_packet_free(&p->packet);
    avcodec_free_context(&p->codec);
    avformat_close_input(&p->format);
    free(p->rgba);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativePlay(JNIEnv *env, jobject obj) {
    Player *p = player(env, obj);
    pthread_mutex_lock(&p->lock);
    if (!p->playing && !p->ended && p->rgba) {
        p->playing = 1;
        p->started = now_seconds();
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativePause(JNIEnv *env, jobject obj) {
    Player *p = player(env, obj);
    pthread_mutex_lock(&p->lock);
    p->base = player_clock(p);
    p->playing = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeRewind(JNIEnv *env, jobject obj) {
    Player *p = player(env, obj);
    pthread_mutex_lock(&p->lock);
    p->playing = 0;
    if (p->rgba) seek(p, 0);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeSeek(JNIEnv *env, jobject obj, jdouble time) {
    Player *p = player(env, obj);
    pthread_mutex_lock(&p->lock);
    if (p->rgba) seek(p, time);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetDuration(JNIEnv *env, jobject obj) {
    return player(env, obj)->duration;
}

JNIEXPORT jdouble JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetCurrentTime(JNIEnv *env, jobject obj) {
    Player *p = player(env, obj);
    pthread_mutex_lock(&p->lock);
    double t = p->ended ? p->duration : player_clock(p);
    pthread_mutex_unlock(&p->lock);
    return t;
}

JNIEXPORT jint JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetWidth(JNIEnv *env, jobject obj) {
    return player(env, obj)->width;
}

JNIEXPORT jint JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeGetHeight(JNIEnv *env, jobject obj) {
    return player(env, obj)->height;
}

JNIEXPORT void JNICALL Java_jp_torrerix_cg_WebMPlayer_nativeSetSupportingAlpha(JNIEnv *env, jobject obj, jboolean supportingAlpha) {
    player(env, obj)->supporting_alpha = supportingAlpha;
}

/* [new frame written, end of a pass reached (once per end), GL format]. */
JNIEXPORT jintArray JNICALL Java_jp_torrerix_cg_WebMPlayer_synchronizeTextureImage(JNIEnv *env, jobject obj, jbyteArray buffer) {
    Player *p = player(env, obj);
    jint info[3] = { 0, 0, GL_RGBA };
    pthread_mutex_lock(&p->lock);
    if (p->rgba) {
        double t = player_clock(p);
        advance(p, t, 0);
        if (p->playing && p->input_ended && !p->has_next && t >= p->duration) {
            p->playing = 0;
            p->ended = 1;
            p->base = p->duration;
            p->new_frame = 1;
        }
        if (p->new_frame && (*env)->GetArrayLength(env, buffer) >= p->width * p->height * 4) {
            (*env)->SetByteArrayRegion(env, buffer, 0, p->width * p->height * 4, (jbyte *)p->rgba);
            info[0] = 1;
            info[1] = p->ended && !p->end_reported;
            if (info[1]) p->end_reported = 1;
            p->new_frame = 0;
        }
    }
    pthread_mutex_unlock(&p->lock);
    jintArray result = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, result, 0, 3, info);
    return result;
}
