/*
 * Stand-in for the native player (libLivePlayer), for LivePlayer and NodePlayer. It decodes and
 * draws nothing: it reports the play events that the Java side waits for, and the buffer length
 * is the time the play has run (pauses held), capped at the buffer time.
 */
#include "stand_in.h"
#include <time.h>

#define EVENT_PLAY_STARTED 1001
#define EVENT_PLAY_STOPPED 1004
#define CAPTURE_WIDTH 320
#define CAPTURE_HEIGHT 240
#define MAX_NODE_PLAYERS 64

static int buffer_time = 1000, max_buffer_time;
static volatile int playing, paused;
static long long started_ms, paused_ms;
static jboolean speaker[MAX_NODE_PLAYERS];

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Events go back through the object each call comes on, on the calling thread: nothing to keep. */
JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniInit(JNIEnv *env, jobject thiz, jobject context) {
    return 0;
}

/* Nothing is drawn, so the view is not kept. */
JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniSetUIVIew(JNIEnv *env, jobject thiz, jobject view) {
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniSetBufferTime(JNIEnv *env, jobject thiz, jint ms) {
    buffer_time = ms;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniSetMaxBufferTime(JNIEnv *env, jobject thiz, jint ms) {
    max_buffer_time = ms;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniStartPlay(JNIEnv *env, jobject thiz, jstring url, jstring page_url, jstring swf_url) {
    started_ms = now_ms();
    paused = 0;
    playing = 1;
    report_event(env, thiz, EVENT_PLAY_STARTED, url);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniStopPlay(JNIEnv *env, jobject thiz) {
    if (!playing) return -1;
    playing = 0;
    report_event(env, thiz, EVENT_PLAY_STOPPED, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniGetBufferLength(JNIEnv *env, jobject thiz) {
    if (!playing) return 0;
    long long run = (paused ? paused_ms : now_ms()) - started_ms;
    return run < buffer_time ? (jint) run : buffer_time;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniPause(JNIEnv *env, jobject thiz) {
    if (!playing || paused) return -1;
    paused_ms = now_ms();
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_soldafen_LivePlayer_jniResume(JNIEnv *env, jobject thiz) {
    if (!paused) return -1;
    started_ms += now_ms() - paused_ms;
    paused = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_cn_soldafen_LivePlayer_jniCapturePicture(JNIEnv *env, jobject thiz, jstring path) {
    if (!playing) return JNI_FALSE;
    return write_picture(env, path, CAPTURE_WIDTH, CAPTURE_HEIGHT);
}

JNIEXPORT jint JNICALL Java_cn_soldafen_NodePlayer_jniSetSpkEnable(JNIEnv *env, jobject thiz, jint id, jboolean enable) {
    if (id < 0 || id >= MAX_NODE_PLAYERS) return -1;
    speaker[id] = enable;
    return 0;
}
