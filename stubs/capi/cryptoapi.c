/*
 * Stand-in for Windows CryptoAPI and its key store: key containers kept in the process, each
 * holding one RSA key as a PRIVATEKEYBLOB. Container i has provider handle 2i+1 and key handle
 * 2i+2; any other handle names nothing and the call fails.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "wincrypt.h"

typedef struct {
    char *name;
    BYTE *blob;
    DWORD len;
} Container;

static Container *store;
static size_t count;

/* The container a handle names (key: 0 for a provider handle, 1 for a key handle), or NULL */
static Container *find(ULONG_PTR h, int key) {
    return h && (h - 1) / 2 < count && (h - 1) % 2 == key ? &store[(h - 1) / 2] : NULL;
}

/* Gives a value by the CryptoAPI rule: its length alone when pbData is NULL */
static BOOL give(const void *v, DWORD n, BYTE *pbData, DWORD *pdwDataLen) {
    if (pbData && *pdwDataLen < n)
        return FALSE;
    if (pbData)
        memcpy(pbData, v, n);
    *pdwDataLen = n;
    return TRUE;
}

BOOL CryptExportKey(HCRYPTKEY hKey, HCRYPTKEY hExpKey, DWORD dwBlobType, DWORD dwFlags,
                    BYTE *pbData, DWORD *pdwDataLen) {
    Container *c = find(hKey, 1);
    return c && !hExpKey && dwBlobType == PRIVATEKEYBLOB && give(c->blob, c->len, pbData, pdwDataLen);
}

BOOL CryptGetKeyParam(HCRYPTKEY hKey, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags) {
    Container *c = find(hKey, 1);
    return c && dwParam == KP_ALGID
        && give(&((BLOBHEADER *) c->blob)->aiKeyAlg, sizeof(ALG_ID), pbData, pdwDataLen);
}

BOOL CryptGetProvParam(HCRYPTPROV hProv, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags) {
    Container *c = find(hProv, 0);
    return c && dwParam == PP_CONTAINER && give(c->name, strlen(c->name) + 1, pbData, pdwDataLen);
}

/* KeyContainers.importKey: a new container holding the blob (as CryptImportKey); {hProv, hKey} */
JNIEXPORT jlongArray JNICALL Java_com_ibm_security_capi_KeyContainers_importKey(
        JNIEnv *env, jclass cls, jstring name, jbyteArray blob) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    Container *c = (store = realloc(store, ++count * sizeof(Container))) + count - 1;
    c->name = strdup(s);
    c->len = (*env)->GetArrayLength(env, blob);
    c->blob = malloc(c->len);
    (*env)->GetByteArrayRegion(env, blob, 0, c->len, (jbyte *) c->blob);
    (*env)->ReleaseStringUTFChars(env, name, s);
    jlong h[] = {2 * count - 1, 2 * count};
    jlongArray r = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, r, 0, 2, h);
    return r;
}
