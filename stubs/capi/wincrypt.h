/* Stand-in for Windows' <wincrypt.h>: the CryptoAPI types, constants and functions the natives use. */
#ifndef WINCRYPT_H
#define WINCRYPT_H
#include <stdint.h>

typedef unsigned char BYTE;
typedef uint16_t WORD;
typedef uint32_t DWORD;
typedef int BOOL;
typedef DWORD ALG_ID;
typedef uintptr_t ULONG_PTR, HCRYPTPROV, HCRYPTKEY;
#define TRUE 1
#define FALSE 0

#define PRIVATEKEYBLOB 0x7
#define KP_ALGID 7
#define PP_CONTAINER 6
#define CALG_RSA_KEYX 0x0000a400

typedef struct {
    BYTE bType;
    BYTE bVersion;
    WORD reserved;
    ALG_ID aiKeyAlg;
} BLOBHEADER;

typedef struct {
    DWORD magic;
    DWORD bitlen;
    DWORD pubexp;
} RSAPUBKEY;

BOOL CryptExportKey(HCRYPTKEY hKey, HCRYPTKEY hExpKey, DWORD dwBlobType, DWORD dwFlags,
                    BYTE *pbData, DWORD *pdwDataLen);
BOOL CryptGetKeyParam(HCRYPTKEY hKey, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags);
BOOL CryptGetProvParam(HCRYPTPROV hProv, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags);
#endif
