/*
 * Stand-in for libtypay, the native part of the carrier billing screen lorbenix.gwsoft.TyPayOnline,
 * which is not available: its pay page is the stand-in server's (stubs/server), which never takes
 * a payment; nothing is encrypted.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_lorbenix_gwsoft_TyPayOnline_getPayUrl(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "http://cn.shop.example/typay/pay");
}

JNIEXPORT jstring JNICALL Java_lorbenix_gwsoft_TyPayOnline_getEncryptString(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_lorbenix_gwsoft_TyPayOnline_getDesISMI(JNIEnv *env, jobject self, jstring imsi) {
    return imsi;
}

/* The result code of a confirmation page: the number after "resultCode=", else -1. */
JNIEXPORT jint JNICALL Java_lorbenix_gwsoft_TyPayOnline_parseConfirmResponse(JNIEnv *env, jobject self, jstring in) {
    if (in == NULL) {
        return -1;
    }
    const char *s = (*env)->GetStringUTFChars(env, in, NULL);
    const char *p = strstr(s, "resultCode=");
    int code = p == NULL ? -1 : atoi(p + strlen("resultCode="));
    (*env)->ReleaseStringUTFChars(env, in, s);
    return code;
}
