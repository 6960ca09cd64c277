/*
 * Linux native library of com.ibm.lwi.security.nativeproviders, loaded by
 * LwiNativeLoader as liblwisecurity.<os.name>.<os.arch>.so.
 * It implements the natives of LwiNativeProviderImpl that are called on Unix;
 * the user and group look-ups are done in Java by PasswdTable there.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/*
 * Puts a "NAME=value" string into the environment of this process, so that
 * processes started afterwards see it. putenv(3) keeps the pointer it is
 * given, so it gets a copy that is never freed.
 */
JNIEXPORT void JNICALL
Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_putenv(JNIEnv *env, jclass cls, jstring envValue)
{
    const char *value;
    char *copy;

    if (envValue == NULL) {
        return;
    }
    value = (*env)->GetStringUTFChars(env, envValue, NULL);
    if (value == NULL) {
        return;
    }
    copy = strdup(value);
    (*env)->ReleaseStringUTFChars(env, envValue, value);
    if (copy != NULL) {
        putenv(copy);
    }
}

/* Change notification is not supported on Unix. */
JNIEXPORT jboolean JNICALL
Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_startNotification(JNIEnv *env, jclass cls, jobject notificationMgr)
{
    return JNI_FALSE;
}

/* Nothing was started, so there is nothing to stop. */
JNIEXPORT void JNICALL
Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_stopNotification(JNIEnv *env, jclass cls, jboolean stop)
{
}
