/*
 * Linux native library of com.ibm.lwi.security.nativeproviders, loaded by
 * LwiNativeLoader as liblwisecurity.<os.name>.<os.arch>.so.
 * It implements the natives of LwiNativeProviderImpl that are called on Unix;
 * the user and group look-ups are done in Java by PasswdTable there, and
 * the password checks here use getpwnam, getspnam, crypt(3) and PAM.
 */
#include <jni.h>
#include <crypt.h>
#include <pwd.h>
#include <shadow.h>
#include <stdlib.h>
#include <string.h>
#include <security/pam_appl.h>

/* Result codes of isValid, as in LwiNativeProvider. */
#define LWI_SUCCESS 0
#define LWI_FAILURE -1

/*
 * Checks userPass against the user's password hash: the passwd entry's, or
 * the shadow entry's where passwd holds the marker "x". The hash is the
 * setting that crypt(3) is given, so equal results mean the password matches.
 * An unknown user or a locked or unreadable hash does not match.
 * @return 1 when the password matches, 0 otherwise
 */
static int lwi_check_password(const char *userName, const char *userPass)
{
    struct passwd *pw;
    struct spwd *sp;
    const char *hash;
    const char *result;
    struct crypt_data data;

    pw = getpwnam(userName);
    if (pw == NULL || pw->pw_passwd == NULL) {
        return 0;
    }
    hash = pw->pw_passwd;
    if (strcmp(hash, "x") == 0) {
        sp = getspnam(userName);
        if (sp == NULL || sp->sp_pwdp == NULL) {
            return 0;
        }
        hash = sp->sp_pwdp;
    }
    memset(&data, 0, sizeof(data));
    result = crypt_r(userPass, hash, &data);
    return result != NULL && strcmp(result, hash) == 0;
}

/*
 * Gets both Java strings as UTF-8 and checks the password.
 * @return 1 when the password matches, 0 otherwise or when either is null
 */
static int lwi_check_user(JNIEnv *env, jstring userName, jstring userPass)
{
    const char *name;
    const char *pass;
    int valid = 0;

    if (userName == NULL || userPass == NULL) {
        return 0;
    }
    name = (*env)->GetStringUTFChars(env, userName, NULL);
    if (name == NULL) {
        return 0;
    }
    pass = (*env)->GetStringUTFChars(env, userPass, NULL);
    if (pass != NULL) {
        valid = lwi_check_password(name, pass);
        (*env)->ReleaseStringUTFChars(env, userPass, pass);
    }
    (*env)->ReleaseStringUTFChars(env, userName, name);
    return valid;
}

/*
 * PAM conversation function: answers each prompt that hides its input with
 * the password handed in as appdata_ptr, and every other message with no text.
 */
static int lwi_pam_conv(int num_msg, const struct pam_message **msg,
                        struct pam_response **resp, void *appdata_ptr)
{
    struct pam_response *reply;
    int i;

    reply = calloc(num_msg, sizeof(struct pam_response));
    if (reply == NULL) {
        return PAM_BUF_ERR;
    }
    for (i = 0; i < num_msg; i++) {
        if (msg[i]->msg_style == PAM_PROMPT_ECHO_OFF) {
            reply[i].resp = strdup((const char *)appdata_ptr);
            if (reply[i].resp == NULL) {
                while (--i >= 0) {
                    free(reply[i].resp);
                }
                free(reply);
                return PAM_BUF_ERR;
            }
        }
    }
    *resp = reply;
    return PAM_SUCCESS;
}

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

/* Validates userName's password by direct calls to the OS API. */
JNIEXPORT jboolean JNICALL
Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_checkUser(JNIEnv *env, jclass cls, jstring userName, jstring userPass)
{
    return lwi_check_user(env, userName, userPass) ? JNI_TRUE : JNI_FALSE;
}

/* The check of checkUser, answered as SUCCESS or FAILURE. */
JNIEXPORT jint JNICALL
Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_isValid(JNIEnv *env, jclass cls, jstring userName, jstring userPass)
{
    return lwi_check_user(env, userName, userPass) ? LWI_SUCCESS : LWI_FAILURE;
}

/*
 * Validates userName's password through the PAM stack of serviceName:
 * authentication, then account management.
 * @return userName on success, null otherwise
 */
JNIEXPORT jstring JNICALL
Java_com_ibm_lwi_security_nativeproviders_LwiNativeProviderImpl_checkUserPAM(JNIEnv *env, jclass cls, jstring serviceName, jstring userName, jstring userPass)
{
    const char *service;
    const char *name;
    const char *pass;
    struct pam_conv conv;
    pam_handle_t *pamh = NULL;
    int rc = PAM_SYSTEM_ERR;

    if (serviceName == NULL || userName == NULL || userPass == NULL) {
        return NULL;
    }
    /* a failed call leaves an exception pending, so no further call is made */
    service = (*env)->GetStringUTFChars(env, serviceName, NULL);
    name = service != NULL ? (*env)->GetStringUTFChars(env, userName, NULL) : NULL;
    pass = name != NULL ? (*env)->GetStringUTFChars(env, userPass, NULL) : NULL;
    if (pass != NULL) {
        conv.conv = lwi_pam_conv;
        conv.appdata_ptr = (void *)pass;
        rc = pam_start(service, name, &conv, &pamh);
        if (rc == PAM_SUCCESS) {
            rc = pam_authenticate(pamh, 0);
        }
        if (rc == PAM_SUCCESS) {
            rc = pam_acct_mgmt(pamh, 0);
        }
        if (pamh != NULL) {
            pam_end(pamh, rc);
        }
        (*env)->ReleaseStringUTFChars(env, userPass, pass);
    }
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, userName, name);
    }
    if (service != NULL) {
        (*env)->ReleaseStringUTFChars(env, serviceName, service);
    }
    return rc == PAM_SUCCESS ? userName : NULL;
}
