/*
 * Stand-in for the game's native library "app" (the cocos2d-x game, libapp.so),
 * which nativerpg loads with System.loadLibrary("app"). It is not rebuilt here:
 * this file only implements the game's side of the bridge, the two natives of
 * com.norratro.androidndk.GgeeJNI, by printing each call on standard output.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, jstring s)
{
    const char *c;
    if (s == NULL) {
        printf("null");
        return;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    printf("\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_norratro_androidndk_GgeeJNI_js_1callback(
        JNIEnv *env, jclass cls, jint requestId, jstring ret, jstring data, jbyteArray bin)
{
    printf("[game] js_callback(%d, ", (int) requestId);
    print_string(env, ret);
    printf(", ");
    print_string(env, data);
    printf(", %d bytes)\n", bin == NULL ? -1 : (int) (*env)->GetArrayLength(env, bin));
    fflush(stdout);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norratro_androidndk_GgeeJNI_nativeCall(
        JNIEnv *env, jclass cls, jint callType, jint value)
{
    printf("[game] nativeCall(%d, %d)\n", (int) callType, (int) value);
    fflush(stdout);
    return 0;
}
