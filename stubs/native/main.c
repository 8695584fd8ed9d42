/*
 * Stand-in for the game's native library (libmain.so): the engine and renderer are not rebuilt.
 * It implements every native method that the app declares and prints one line to stderr with
 * what each received; stdout is left alone, since the test runner reads it.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static jobject toast_activity;

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(
        JNIEnv *env, jclass cls, jobjectArray arguments) {
    jsize n = (*env)->GetArrayLength(env, arguments);
    fprintf(stderr, "[native] main with %d argument(s)\n", (int) n);
    for (jsize i = 0; i < n; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, arguments, i);
        const char *s = (*env)->GetStringUTFChars(env, arg, NULL);
        fprintf(stderr, "[native]   %s\n", s);
        (*env)->ReleaseStringUTFChars(env, arg, s);
        (*env)->DeleteLocalRef(env, arg);
    }
}

JNIEXPORT void JNICALL Java_com_galrador_recomp_GalradorActivity_pgoChdir(
        JNIEnv *env, jclass cls, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int rc = chdir(s);
    fprintf(stderr, "[native] pgoChdir %s -> %d\n", s, rc);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void JNICALL
Java_com_galrador_recomp_GalradorActivity_rex_1sdl_1register_1shader_1toast_1activity(
        JNIEnv *env, jobject activity) {
    if (toast_activity != NULL) (*env)->DeleteGlobalRef(env, toast_activity);
    toast_activity = (*env)->NewGlobalRef(env, activity);
    fprintf(stderr, "[native] shader toast activity registered\n");
}

JNIEXPORT void JNICALL
Java_com_galrador_recomp_GalradorActivity_rex_1sdl_1unregister_1shader_1toast_1activity(
        JNIEnv *env, jobject activity) {
    if (toast_activity != NULL) (*env)->DeleteGlobalRef(env, toast_activity);
    toast_activity = NULL;
    fprintf(stderr, "[native] shader toast activity unregistered\n");
}

JNIEXPORT void JNICALL Java_com_galrador_recomp_GalradorActivity_rex_1sdl_1set_1touch_1gamepad_1state(
        JNIEnv *env, jclass cls, jshort buttons, jshort lx, jshort ly, jshort rx, jshort ry,
        jbyte lt, jbyte rt) {
    fprintf(stderr, "[native] gamepad buttons=0x%04x lx=%d ly=%d rx=%d ry=%d lt=%d rt=%d\n",
            (unsigned short) buttons, lx, ly, rx, ry, (unsigned char) lt, (unsigned char) rt);
}

JNIEXPORT void JNICALL Java_com_galrador_recomp_GalradorActivity_rex_1sdl_1note_1input_1event(
        JNIEnv *env, jclass cls) {
    fprintf(stderr, "[native] input event\n");
}

JNIEXPORT void JNICALL Java_com_galrador_recomp_TouchControlsView_nativeSetTouchState(
        JNIEnv *env, jclass cls, jint buttons, jint lx, jint ly, jint rx, jint ry,
        jint lt, jint rt) {
    fprintf(stderr, "[native] touch buttons=0x%04x lx=%d ly=%d rx=%d ry=%d lt=%d rt=%d\n",
            buttons, lx, ly, rx, ry, lt, rt);
}
