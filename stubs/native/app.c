/*
 * Stand-in for the game's native library "app" (the cocos2d-x game, libapp.so),
 * which nativerpg loads with System.loadLibrary("app"). It is not rebuilt here:
 * this file only implements the game's side of the bridge, the two natives of
 * com.norratro.androidndk.GgeeJNI, by printing each call on standard output
 * (through Java's System.out, so that the output stays in order with the app's).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print_line(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, s);
}

/* the string quoted, or null; the caller frees it */
static char *quote(JNIEnv *env, jstring s)
{
    const char *c;
    char *q;
    if (s == NULL) {
        return strdup("null");
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    q = malloc(strlen(c) + 3);
    sprintf(q, "\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return q;
}

JNIEXPORT jint JNICALL Java_com_norratro_androidndk_GgeeJNI_js_1callback(
        JNIEnv *env, jclass cls, jint requestId, jstring ret, jstring data, jbyteArray bin)
{
    char *r = quote(env, ret);
    char *d = quote(env, data);
    char *line = malloc(strlen(r) + strlen(d) + 64);
    sprintf(line, "[game] js_callback(%d, %s, %s, %d bytes)", (int) requestId, r, d,
            bin == NULL ? -1 : (int) (*env)->GetArrayLength(env, bin));
    print_line(env, line);
    free(line);
    free(d);
    free(r);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norratro_androidndk_GgeeJNI_nativeCall(
        JNIEnv *env, jclass cls, jint callType, jint value)
{
    char line[64];
    sprintf(line, "[game] nativeCall(%d, %d)", (int) callType, (int) value);
    print_line(env, line);
    return 0;
}
