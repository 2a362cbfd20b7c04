/*
 * Stand-in for libpge, the native script engine of com.jalvedex.game.GameEngine, which is not
 * available: each native method of GameEngine is handed on to com.jalvedex.game.ScriptEngineStandIn
 * (stubs/java), which runs a trivial script through GameEngine's own built-ins. The GL and input
 * natives do nothing and return their defaults.
 */
#include <jni.h>

#define STANDIN "com/jalvedex/game/ScriptEngineStandIn"

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, STANDIN);
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_init(JNIEnv *env, jobject self, jbyteArray data, jint w, jint h) {
    jclass c = standin(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "init", "(Lcom/jalvedex/game/GameEngine;[B)V"), self, data);
}

JNIEXPORT jobject JNICALL Java_com_jalvedex_game_GameEngine_call2(JNIEnv *env, jobject self, jstring name, jobjectArray args) {
    jclass c = standin(env);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "call",
            "(Lcom/jalvedex/game/GameEngine;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;"), self, name, args);
}

JNIEXPORT jobject JNICALL Java_com_jalvedex_game_GameEngine_callfunc2(JNIEnv *env, jobject self, jobject function, jobjectArray args) {
    jclass c = standin(env);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "callfunc",
            "(Lcom/jalvedex/game/GameEngine;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"), self, function, args);
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_putrestable(JNIEnv *env, jobject self, jobject key, jobject value) {
    jclass c = standin(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "putrestable",
            "(Lcom/jalvedex/game/GameEngine;Ljava/lang/Object;Ljava/lang/Object;)V"), self, key, value);
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_done(JNIEnv *env, jobject self) {
    jclass c = standin(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "done", "(Lcom/jalvedex/game/GameEngine;)V"), self);
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_touchobj(JNIEnv *env, jobject self, jobject o) {}
JNIEXPORT jint JNICALL Java_com_jalvedex_game_GameEngine_getActionLength(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_jalvedex_game_GameEngine_getNodeLength(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_jalvedex_game_GameEngine_getPC(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_jalvedex_game_GameEngine_glTouchEvent(JNIEnv *env, jobject self, jobject e) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_jalvedex_game_GameEngine_glKeyEvent(JNIEnv *env, jobject self, jint t, jint c, jint x) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_glResize(JNIEnv *env, jobject self, jint w, jint h) {}
JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_glInit(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_glRender(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_glScaleTo(JNIEnv *env, jobject self, jfloat sx, jfloat sy) {}
