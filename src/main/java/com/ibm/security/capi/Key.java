package com.ibm.security.capi;

/**
 * A key held by Windows CryptoAPI: the handles of its key container and of the key itself,
 * read through the natives of the "capi" library.
 */
public abstract class Key {

  static {
    // Runs before any Key is created, so the natives below are linked. A missing library throws
    // UnsatisfiedLinkError.
    System.loadLibrary("capi");
  }

  /** Handle of the key container (HCRYPTPROV) */
  long hCryptProv;
  /** Handle of the key (HCRYPTKEY) */
  long hCryptKey;
  /** Key size in bits */
  int keyLength;

  /**
   * Stores the handles as given. Nothing opens or checks them.
   */
  Key(long hCryptProv, long hCryptKey, int keyLength) {
    this.hCryptProv = hCryptProv;
    this.hCryptKey = hCryptKey;
    this.keyLength = keyLength;
  }

  public String getFormat() {
    // The same value for every key.
    return "PKCS#8";
  }

  /** The key's ALG_ID (KP_ALGID), e.g. CALG_RSA_KEYX = 0xa400; KeyException on failure */
  native int getKeyType(long hCryptKey);

  /** The name of the key container (PP_CONTAINER); KeyException on failure */
  native String getContainerName(long hCryptProv);
}
