/*
 * Stand-in for the game's native library "main": the second screen's JNI side of Fe8Activity.
 * The game's frame is 240x160 ARGB pixels of one plain colour; touches paint single pixels.
 * The second-screen mode is read on every call from the Java system property
 * fe8.secondScreenMode (an integer, default 0).
 */
#include <jni.h>
#include <stdlib.h>

#define FRAME_W 240
#define FRAME_H 160
#define FRAME_COLOR 0xFF204080u
#define TOUCH_COLOR 0xFFFFFFFFu

static jint frame[FRAME_W * FRAME_H] = { [0 ... FRAME_W * FRAME_H - 1] = (jint) FRAME_COLOR };
static int frame_changed;
/* The array of the last copy: a new second screen brings a new one and gets the frame. */
static jweak last_out;

JNIEXPORT jint JNICALL
Java_dev_fe8_android_Fe8Activity_nativeSecondScreenMode(JNIEnv *env, jclass cls) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "fe8.secondScreenMode"));
    if (value == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jint mode = atoi(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return mode;
}

JNIEXPORT jint JNICALL
Java_dev_fe8_android_Fe8Activity_nativeSecondScreenCanvas(JNIEnv *env, jclass cls, jint w, jint h) {
    return Java_dev_fe8_android_Fe8Activity_nativeSecondScreenMode(env, cls) != 0
            ? (FRAME_W << 16) | FRAME_H : 0;
}

JNIEXPORT jboolean JNICALL
Java_dev_fe8_android_Fe8Activity_nativeSecondScreenPixels(JNIEnv *env, jclass cls, jintArray out) {
    if (!(*env)->IsSameObject(env, out, last_out)) {
        if (last_out != NULL) {
            (*env)->DeleteWeakGlobalRef(env, last_out);
        }
        last_out = (*env)->NewWeakGlobalRef(env, out);
        frame_changed = 1;
    }
    if (!frame_changed) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, FRAME_W * FRAME_H, frame);
    frame_changed = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_dev_fe8_android_Fe8Activity_nativeSecondScreenTouch(JNIEnv *env, jclass cls,
        jint x, jint y, jint action) {
    /* 0 is down and 1 is move; 2 (up or cancel) paints nothing. */
    if (action > 1 || x < 0 || y < 0 || x >= FRAME_W || y >= FRAME_H) {
        return;
    }
    frame[y * FRAME_W + x] = (jint) TOUCH_COLOR;
    frame_changed = 1;
}
