/*
 * Stand-in for the native streaming core (libLiveEncoder), for LiveEncoder and LivePublisher.
 * It keeps the parameters it is given and reports the publish events that the Java side waits
 * for; it encodes, sends and stores nothing.
 */
#include "stand_in.h"

#define EVENT_PUBLISH_STARTED 2001
#define EVENT_PUBLISH_STOPPED 2004

static volatile int publishing;
static int camera_parm[4], video_parm[4], audio_parm[4];
static int video_profile, denoise, video_orientation;
static int egl_width, egl_height;

static jint keep4(int *dst, jint a, jint b, jint c, jint d) {
    dst[0] = a; dst[1] = b; dst[2] = c; dst[3] = d;
    return 0;
}

/* Events go back through the object each call comes on, on the calling thread: nothing to keep. */
JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniInit(JNIEnv *env, jobject thiz, jobject context) {
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniSetCameraParm(JNIEnv *env, jobject thiz, jint width, jint height, jint fps, jint cam_id) {
    return keep4(camera_parm, width, height, fps, cam_id);
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniSetVideoParm(JNIEnv *env, jobject thiz, jint width, jint height, jint bitrate, jint orientation) {
    return keep4(video_parm, width, height, bitrate, orientation);
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniSetAudioParm(JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jint frame_size, jint bitrate) {
    return keep4(audio_parm, sample_rate, channels, frame_size, bitrate);
}

/* The bytes taken while a publish runs, -1 while none does. */
JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniPutVideoData(JNIEnv *env, jobject thiz, jbyteArray data, jint size) {
    return publishing ? size : -1;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniPutAudioData(JNIEnv *env, jobject thiz, jbyteArray data, jint size) {
    return publishing ? size : -1;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniStartPublish(JNIEnv *env, jobject thiz, jstring url, jstring page_url, jstring swf_url) {
    publishing = 1;
    report_event(env, thiz, EVENT_PUBLISH_STARTED, url);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LiveEncoder_jniStopPublish(JNIEnv *env, jobject thiz) {
    if (!publishing) return -1;
    publishing = 0;
    report_event(env, thiz, EVENT_PUBLISH_STOPPED, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePublisher_jniSetVideoProfile(JNIEnv *env, jclass cls, jint profile) {
    video_profile = profile;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePublisher_setDenoiseEnable(JNIEnv *env, jclass cls, jboolean enable) {
    denoise = enable;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePublisher_setVideoOrientation(JNIEnv *env, jclass cls, jint orientation) {
    video_orientation = orientation;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePublisher_jniInitEGL(JNIEnv *env, jclass cls, jint width, jint height) {
    egl_width = width;
    egl_height = height;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePublisher_jniDestoryEGL(JNIEnv *env, jclass cls) {
    egl_width = egl_height = 0;
    return 0;
}

/* A picture of the EGL size; false before jniInitEGL or after jniDestoryEGL. */
JNIEXPORT jboolean JNICALL Java_cn_soldafen_LivePublisher_capturePicture(JNIEnv *env, jclass cls, jstring path) {
    if (egl_width <= 0 || egl_height <= 0) return JNI_FALSE;
    return write_picture(env, path, egl_width, egl_height);
}
