/*
 * Stand-in for the native game library (libgame.so), not the game itself: each call the Java side
 * makes into the game is written with its arguments to Android's log under the tag "game".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

static void reportString(JNIEnv *env, const char *name, jstring value, const char *more) {
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
	char text[8192];
	snprintf(text, sizeof text, "%s %s%s", name, chars, more);
	if (value) (*env)->ReleaseStringUTFChars(env, value, chars);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_zalvavex_ram2_BattleAlert2_initApp(JNIEnv *env, jobject self, jstring data) {
	reportString(env, "initApp", data, "");
}

JNIEXPORT void JNICALL Java_com_zalvavex_ram2_GameMainActivity_onBaiduStatus(JNIEnv *env, jclass cls, jstring tag, jstring msg) {
	const char *chars = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : "null";
	char more[1024];
	snprintf(more, sizeof more, "=%s", chars);
	if (msg) (*env)->ReleaseStringUTFChars(env, msg, chars);
	reportString(env, "onBaiduStatus", tag, more);
}

JNIEXPORT void JNICALL Java_com_zalvavex_ext_DeviceHelper_invokeC(JNIEnv *env, jclass cls, jint code) {
	char text[64];
	snprintf(text, sizeof text, "invokeC %d", (int) code);
	report(env, text);
}
