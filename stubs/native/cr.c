/*
 * Stand-in for libcr, the device's call-audio hook (not to be had here). It keeps the five entry points that
 * codec/Native calls and does nothing with the call audio: each answers 0, "done", so that the recorders read
 * from the AudioRecord they were handed as they would on a phone without the hook.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_polis_app_callrecorder_codec_Native_start3(JNIEnv *env, jclass cls, jobject context, jobject recorder)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_polis_app_callrecorder_codec_Native_start7(JNIEnv *env, jclass cls, jobject context, jobject recorder)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_polis_app_callrecorder_codec_Native_start8(JNIEnv *env, jclass cls, jobject context, jobject recorder)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_polis_app_callrecorder_codec_Native_stop7(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_polis_app_callrecorder_codec_Native_stop8(JNIEnv *env, jclass cls)
{
    return 0;
}
