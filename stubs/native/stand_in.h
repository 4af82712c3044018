/*
 * Shared by the native stand-ins (LiveEncoder.c, LivePlayer.c): the event callback into Java and
 * the plain picture that a capture writes.
 */
#include <jni.h>
#include <stdio.h>

/* Calls the Java object's private onEvent(int, String) on the calling thread. */
static void report_event(JNIEnv *env, jobject target, int event, jstring msg) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID on_event = (*env)->GetMethodID(env, cls, "onEvent", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, target, on_event, event, msg);
    (*env)->DeleteLocalRef(env, cls);
}

/* A plain mid-grey picture (binary PPM) of width x height at path; JNI_FALSE when it can't be written. */
static jboolean write_picture(JNIEnv *env, jstring path, int width, int height) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL) return JNI_FALSE;
    fprintf(f, "P6\n%d %d\n255\n", width, height);
    for (long i = 0; i < 3L * width * height; i++) fputc(128, f);
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}
