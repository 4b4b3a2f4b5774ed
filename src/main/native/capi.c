/*
 * Natives of com.ibm.security.capi.Key and RSAPrivateKey, over Windows CryptoAPI.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "wincrypt.h"

static void fail(JNIEnv *env, const char *what) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/security/KeyException"), what);
}

JNIEXPORT jint JNICALL Java_com_ibm_security_capi_Key_getKeyType(JNIEnv *env, jobject self, jlong hKey) {
    ALG_ID alg = 0;
    DWORD len = sizeof alg;
    if (!CryptGetKeyParam((HCRYPTKEY) hKey, KP_ALGID, (BYTE *) &alg, &len, 0))
        fail(env, "CryptGetKeyParam failed");
    return alg;
}

JNIEXPORT jstring JNICALL Java_com_ibm_security_capi_Key_getContainerName(JNIEnv *env, jobject self,
                                                                          jlong hProv) {
    DWORD len = 0;
    BYTE *name = NULL;
    jstring r = NULL;
    if (CryptGetProvParam((HCRYPTPROV) hProv, PP_CONTAINER, NULL, &len, 0)
            && CryptGetProvParam((HCRYPTPROV) hProv, PP_CONTAINER, name = malloc(len), &len, 0))
        r = (*env)->NewStringUTF(env, (char *) name);
    else
        fail(env, "CryptGetProvParam failed");
    free(name);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_security_capi_RSAPrivateKey_getNativePrivateKeyBlob(
        JNIEnv *env, jobject self, jlong hKey) {
    DWORD len = 0;
    BYTE *blob = NULL;
    jbyteArray r = NULL;
    if (CryptExportKey((HCRYPTKEY) hKey, 0, PRIVATEKEYBLOB, 0, NULL, &len)
            && CryptExportKey((HCRYPTKEY) hKey, 0, PRIVATEKEYBLOB, 0, blob = malloc(len), &len)) {
        r = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, r, 0, len, (jbyte *) blob);
    } else
        fail(env, "CryptExportKey failed");
    free(blob);
    return r;
}

/*
 * Part i of an RSA PRIVATEKEYBLOB, big-endian. After the BLOBHEADER and RSAPUBKEY come, little-endian:
 * 1 modulus (bitlen/8 bytes), 2 prime1, 3 prime2, 4 exponent1, 5 exponent2, 6 coefficient
 * (bitlen/16 each), 7 privateExponent (bitlen/8); part 0 is RSAPUBKEY's pubexp.
 */
static jbyteArray part(JNIEnv *env, jbyteArray blob, int i) {
    DWORD n = (*env)->GetArrayLength(env, blob);
    BYTE *b = (BYTE *) (*env)->GetByteArrayElements(env, blob, NULL);
    jbyteArray r = NULL;
    if (n >= sizeof(BLOBHEADER) + sizeof(RSAPUBKEY) && !memcmp(b + sizeof(BLOBHEADER), "RSA2", 4)) {
        DWORD full = ((RSAPUBKEY *) (b + sizeof(BLOBHEADER)))->bitlen / 8, off = 16, len = 4;
        for (int j = 0; j < i; j++) {
            off += len;
            len = j == 0 || j == 6 ? full : full / 2;
        }
        if (off + len <= n) {
            jbyte *o = (*env)->GetByteArrayElements(env, r = (*env)->NewByteArray(env, len), NULL);
            for (DWORD j = 0; j < len; j++)
                o[j] = b[off + len - 1 - j];
            (*env)->ReleaseByteArrayElements(env, r, o, 0);
        }
    }
    (*env)->ReleaseByteArrayElements(env, blob, (jbyte *) b, JNI_ABORT);
    if (!r)
        fail(env, "not an RSA private key blob");
    return r;
}

#define PART(name, i) JNIEXPORT jbyteArray JNICALL Java_com_ibm_security_capi_RSAPrivateKey_getNative##name( \
        JNIEnv *env, jobject self, jbyteArray blob) { return part(env, blob, i); }

PART(PublicExponent, 0)
PART(Modulus, 1)
PART(PrimeP, 2)
PART(PrimeQ, 3)
PART(PrimeExponentP, 4)
PART(PrimeExponentQ, 5)
PART(CrtCoefficient, 6)
PART(PrivateExponent, 7)
