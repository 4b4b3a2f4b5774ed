package com.ibm.crypto.pkcs11impl.provider;

/** A public key on the token. */
interface PKCS11PublicKey extends java.security.PublicKey {
}
