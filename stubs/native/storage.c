/*
 * Stand-in for libstorage, the native library of AccountStorage's three password methods
 * (com.midavel.android.accounts.AccountStorage). The passwords are this stand-in's own strings:
 * the key of the encrypted account list, the password of the trusted-certificates keystores and
 * the key of the log storage.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_midavel_android_accounts_AccountStorage_getAccountStoragePassword(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in account list key");
}

JNIEXPORT jstring JNICALL
Java_com_midavel_android_accounts_AccountStorage_getKeystorePassword(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in keystore password");
}

JNIEXPORT jstring JNICALL
Java_com_midavel_android_accounts_AccountStorage_getLogStoragePassword(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in log storage key");
}
