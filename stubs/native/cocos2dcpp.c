/*
 * Stand-in for the game's native library cocos2dcpp (the C++ game on cocos2d-x): one function for
 * each native method of the Java side, each printing its name and arguments on stderr (through
 * System.err, so that the JVM's own stderr carries it).
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[2048];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* Strings are printed as they are (a null one as "null"); their buffers are released at once. */
#define STR(name) const char *name##_c = name ? (*env)->GetStringUTFChars(env, name, NULL) : "null"
#define FREE(name) if (name) (*env)->ReleaseStringUTFChars(env, name, name##_c)

JNIEXPORT void JNICALL Java_com_cyledex_rnd_RunAndDish_onPressPowerPauseGame(JNIEnv *env, jobject self) {
    say(env, "native onPressPowerPauseGame()");
}

JNIEXPORT void JNICALL Java_com_cyledex_rnd_RunAndDish_onPressPowerResumeGame(JNIEnv *env, jobject self) {
    say(env, "native onPressPowerResumeGame()");
}

JNIEXPORT void JNICALL Java_com_cyledex_android_mmauth_SimpleAuthSessionJNICallback_onLogin(JNIEnv *env, jobject self,
        jstring user, jstring id, jstring email, jstring pic, jstring gender, jstring birthday) {
    STR(user); STR(id); STR(email); STR(pic); STR(gender); STR(birthday);
    say(env, "native onLogin(%s, %s, %s, %s, %s, %s)", user_c, id_c, email_c, pic_c, gender_c, birthday_c);
    FREE(user); FREE(id); FREE(email); FREE(pic); FREE(gender); FREE(birthday);
}

JNIEXPORT void JNICALL Java_com_cyledex_android_mmauth_SimpleAuthSessionJNICallback_onInvite(JNIEnv *env, jobject self, jint count) {
    say(env, "native onInvite(%d)", (int) count);
}

JNIEXPORT void JNICALL Java_com_cyledex_android_mmauth_SimpleAuthSessionJNICallback_onFriendBegin(JNIEnv *env, jobject self, jint count) {
    say(env, "native onFriendBegin(%d)", (int) count);
}

JNIEXPORT void JNICALL Java_com_cyledex_android_mmauth_SimpleAuthSessionJNICallback_onFriend(JNIEnv *env, jobject self,
        jstring user, jstring id, jstring pic) {
    STR(user); STR(id); STR(pic);
    say(env, "native onFriend(%s, %s, %s)", user_c, id_c, pic_c);
    FREE(user); FREE(id); FREE(pic);
}

JNIEXPORT void JNICALL Java_com_cyledex_android_mmauth_SimpleAuthSessionJNICallback_onFriendEnd(JNIEnv *env, jobject self) {
    say(env, "native onFriendEnd()");
}

JNIEXPORT void JNICALL Java_com_cyledex_android_mmiap_SimpleInAppBillingSession_onCompletedPurchase(JNIEnv *env, jclass cls) {
    say(env, "native onCompletedPurchase()");
}
