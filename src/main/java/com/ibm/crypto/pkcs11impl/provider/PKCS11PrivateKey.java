package com.ibm.crypto.pkcs11impl.provider;

/** A private key on the token. */
interface PKCS11PrivateKey extends java.security.PrivateKey {
}
